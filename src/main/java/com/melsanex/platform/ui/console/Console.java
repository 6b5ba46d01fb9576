package com.melsanex.platform.ui.console;

import com.melsanex.common.Util;

/** The console as the services reach it from their own threads: to tell the user of an error. */
public class Console
{
  private static final Console instance = new Console();

  public static Console getInstance() { return instance; }

  /** The program's main window, the console, or null before it opens. */
  public static frame.ConsoleFrame getDefault() { return com.melsanex.common.ui.UIUtil.getMainFrame() instanceof frame.ConsoleFrame f ? f : null; }

  /** Logs the warning (message keys of the program's messages) and, while the user interface runs, shows it in a dialog. */
  public void showWarning(String titleKey, String messageKey)
  {
    Util.log.warning(titleKey + ": " + messageKey);
    show(javafx.scene.control.Alert.AlertType.WARNING, com.melsanex.platform.common.MessageBundle.format(titleKey), com.melsanex.platform.common.MessageBundle.format(messageKey));
  }

  /** Logs the error and, while the user interface runs, shows it in a dialog. */
  public void showError(String title, String message)
  {
    Util.log.severe(title + ": " + message);
    show(javafx.scene.control.Alert.AlertType.ERROR, title, message);
  }

  private void show(javafx.scene.control.Alert.AlertType type, String title, String message)
  {
    try
    {
      javafx.application.Platform.runLater(() -> {
        javafx.scene.control.Alert a = new javafx.scene.control.Alert(type, message);
        a.setTitle(title);
        a.setHeaderText(title);
        a.show();
      });
    }
    catch (IllegalStateException e)
    {
      // the user interface does not run: the log has it
    }
  }
}
