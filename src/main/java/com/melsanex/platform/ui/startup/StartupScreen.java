package com.melsanex.platform.ui.startup;

import com.melsanex.platform.common.MessageBundle;
import com.melsanex.platform.service.LoginDialog;
import com.melsanex.platform.service.srvc.ConnectionService;
import com.melsanex.platform.service.srvc.ServiceRegistry;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * The first window: it lists the connections of the workspace and opens the login of the one the
 * user picks. The program goes on once a login connects, or the user works offline or skips the
 * connection; Quit ends it.
 */
public class StartupScreen extends Stage
{
  private final ListView<ConnectionService> list = new ListView<>();
  private boolean proceed;

  private StartupScreen()
  {
    setTitle(MessageBundle.format("TITLE_STARTUP"));
    list.getItems().setAll(ServiceRegistry.getConnections());
    list.getSelectionModel().selectFirst();
    list.setPrefSize(320, 160);
    list.setOnMouseClicked(e -> { if (e.getClickCount() == 2) login(); });

    Button loginButton = new Button(MessageBundle.format("BTN_LOGIN"));
    loginButton.setDefaultButton(true);
    loginButton.disableProperty().bind(list.getSelectionModel().selectedItemProperty().isNull());
    loginButton.setOnAction(e -> login());
    Button quitButton = new Button(MessageBundle.format("BTN_QUIT"));
    quitButton.setOnAction(e -> close());

    HBox buttons = new HBox(8, loginButton, quitButton);
    buttons.setAlignment(Pos.CENTER_RIGHT);
    BorderPane root = new BorderPane(list, new Label(MessageBundle.format("MSG_CHOOSE_CONNECTION")), null, buttons, null);
    BorderPane.setMargin(list, new Insets(8, 0, 8, 0));
    root.setPadding(new Insets(14));
    setScene(new Scene(root));
  }

  /** Opens the login of the chosen connection; the stored connection settings are saved whatever the outcome. */
  private void login()
  {
    ConnectionService service = list.getSelectionModel().getSelectedItem();
    if (service == null) return;
    LoginDialog dialog = new LoginDialog(this, service, false);
    dialog.showAndWait();
    ServiceRegistry.save();
    if (dialog.isSuccess() || dialog.isConnected() || dialog.isSkipped())
    {
      proceed = true;
      close();
    }
    else if (dialog.isCancelled()) close();
  }

  /** Shows the screen until the user logged in (or works offline); false when the user quit. */
  public static boolean open()
  {
    StartupScreen screen = new StartupScreen();
    screen.showAndWait();
    return screen.proceed;
  }
}
