package com.melsanex.platform.common;

/** The auto-save: saves the preferences, then schedules the next save. */
public class RefreshTask implements Runnable
{
  @Override
  public void run()
  {
    GlobalSettings.saveConfig();
    GlobalSettings.scheduleRefresh();
  }
}
