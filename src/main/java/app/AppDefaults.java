package app;

/** Defaults of the program as built. */
public class AppDefaults
{
  /** True in a development build (-Dapp.development=true): services then use their development servers. */
  public static boolean isDevelopment() { return Boolean.getBoolean("app.development"); }
}
