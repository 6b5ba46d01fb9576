package com.melsanex.platform.ui.component;

import com.melsanex.platform.common.MessageBundle;

import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;

/** A warning the user can ask not to be shown again. */
public class WarningPane extends MessagePane
{
  private final CheckBox doNotShow = new CheckBox(MessageBundle.format("LBL_DO_NOT_SHOW_AGAIN"));

  public WarningPane(Type type, String title, String message)
  {
    super(type, title, message, 450);
    setCenter(new VBox(10, getCenter(), doNotShow));
  }

  public boolean isDoNotShowAgain() { return doNotShow.isSelected(); }
}
