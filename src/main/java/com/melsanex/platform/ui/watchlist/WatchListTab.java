package com.melsanex.platform.ui.watchlist;

import com.melsanex.common.ui.dock.DockPanel;

/** A panel on its way into a window's tabs (a panel opened in a window of its own). */
public class WatchListTab
{
  private final DockPanel panel;

  public WatchListTab(DockPanel panel) { this.panel = panel; }

  public DockPanel getPanel() { return panel; }
}
