package com.melsanex.common.util;

/**
 * Values the program reads from the Windows registry. A system property "registry.&lt;name&gt;" gives
 * the value where there is no registry to read (or to set it for a run); else the default is used.
 */
public class RegistryUtil
{
  public static int getInt(String key, String name, int defaultValue) { return Integer.getInteger("registry." + name, defaultValue); }
}
