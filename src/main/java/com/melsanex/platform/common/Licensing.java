package com.melsanex.platform.common;

/**
 * Stand-in for the licence server, which this program cannot reach: it always refuses. No licence
 * key exists, so no feature, licence or pro edition is granted.
 */
public class Licensing
{
  public static boolean hasFeature(Enums.Feature feature) { return false; }
  public static boolean hasLicense() { return false; }
  public static boolean isProEdition() { return false; }
}
