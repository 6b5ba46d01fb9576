/*
 * Shows the connected services joined by commas, or a not-connected label when there are none, and
 * rebuilds the text on the FX thread whenever AccountService notifies its listeners.
 */
package com.melsanex.platform.ui.component;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.srvc.ConnectionService;

import javafx.scene.control.Label;

/** Names the services the program is logged in to, at the bottom of a window. */
public class InfoPanel extends Label
{
  private final Runnable listener = () -> UIUtil.runOnFxThread(this::refresh);

  public InfoPanel()
  {
    AccountService.addListener(listener);
    refresh();
  }

  private void refresh()
  {
    StringBuilder sb = new StringBuilder();
    for (ConnectionService c : AccountService.getConnectedServices()) sb.append(sb.length() == 0 ? "" : ", ").append(c);
    setText(sb.length() == 0 ? ThemeManager.translate("LBL_NOT_CONNECTED") : sb.toString());
  }

  /**
   * Removes the listener the constructor added; until then AccountService keeps calling refresh on
   * this label.
   */
  public void destroy() { AccountService.removeListener(listener); }
}
