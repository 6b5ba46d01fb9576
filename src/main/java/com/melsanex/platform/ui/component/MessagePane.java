package com.melsanex.platform.ui.component;

import com.melsanex.platform.common.MessageBundle;

import controls.BaseDialog;
import controls.Overlay;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

/**
 * A message shown over a dialog: a title (a message key or text), the message, and buttons. Shown
 * with show, it waits until it is dismissed.
 */
public class MessagePane extends BorderPane
{
  public enum Type { GENERIC, WARNING, ERROR }

  private final HBox buttons = new HBox(8);

  public MessagePane(Type type, String title, String message, double width)
  {
    Label t = new Label(MessageBundle.format(title));
    t.setStyle("-fx-font-weight: bold; -fx-font-size: 1.1em;" + (type == Type.ERROR ? " -fx-text-fill: #b00020;" : type == Type.WARNING ? " -fx-text-fill: #8a5a00;" : ""));
    Label m = new Label(message);
    m.setWrapText(true);
    m.setMaxWidth(width);
    setTop(t);
    setCenter(m);
    buttons.setAlignment(Pos.CENTER_RIGHT);
    setBottom(buttons);
    BorderPane.setMargin(m, new Insets(10, 0, 10, 0));
    setPadding(new Insets(14));
    setMaxSize(width + 28, USE_PREF_SIZE);
    setStyle("-fx-background-color: -fx-background; -fx-border-color: #888; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.4), 10, 0, 0, 2);");
  }

  public void addButtons(Button... b) { buttons.getChildren().addAll(b); }

  /** Shows the message over the dialog (with an OK button when it has none) and returns once it is dismissed. */
  public void show(BaseDialog owner)
  {
    Overlay overlay = owner.getOverlay();
    if (buttons.getChildren().isEmpty())
    {
      Button ok = new Button(MessageBundle.format("BTN_OK"));
      ok.setDefaultButton(true);
      ok.setOnAction(e -> overlay.hidePane());
      addButtons(ok);
    }
    Overlay.onHidden(this, () -> Platform.exitNestedEventLoop(this, null));
    overlay.showPane(this);
    Platform.enterNestedEventLoop(this);
  }
}
