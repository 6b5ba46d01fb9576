/*
 * Builds a login form for one connection service, showing only the inputs that the service's
 * settings enable and pre-filling them from the stored connection info, with saved secrets
 * decrypted first. The connect button hands the work to a Scheduler thread, where connect()
 * gathers the trimmed inputs into LoginCredentials and calls the service's login. It then writes
 * the non-secret choices back to the connection info, and re-encrypts secrets only after a
 * successful login with the matching save box ticked. Changes to controls from that thread go
 * through UIUtil.runLater. After the dialog closes, callers read isConnected, isCancelled and
 * isSuccess to learn how it ended.
 */
package com.melsanex.platform.service;

import com.melsanex.common.ComboItem;
import com.melsanex.common.Enums;
import com.melsanex.common.MWException;
import com.melsanex.common.Scheduler;
import com.melsanex.common.Util;
import com.melsanex.common.ui.ImageLoader;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.ConnectionErrorCode;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.service.srvc.ConnectionService;
import com.melsanex.platform.ui.component.MessagePane;
import com.melsanex.platform.ui.component.WarningPane;
import com.melsanex.platform.ui.startup.StartupScreen;

import defaults.AppDefaults;
import crypto.CredentialCipher;
import controls.BaseDialog;
import controls.ColumnMenuItemSource;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

public class LoginDialog extends BaseDialog
{
  private TextField usernameField;
  private TextField apiKeyField;
  private TextField apiSecretField;
  private TextField firmField;
  private PasswordField passwordField;
  private PasswordField apiSecretPasswordField;
  private ComboBox serverCombo;
  private ComboBox connectionTypeCombo;
  private ComboBox systemCombo;
  private ComboBox locationCombo;
  private CheckBox savePasswordCheck;
  private CheckBox saveConnectionInfoCheck;
  private CheckBox showApiSecretCheck;
  private Button connectButton, cancelButton, skipButton, quitButton;
  private ConnectionService service;
  /**
   * Chooses which of the two API secret controls layoutFields puts in the grid: the plain text
   * field when true, the masked field when false.
   */
  private BooleanProperty showApiSecret = new SimpleBooleanProperty(false);
  /**
   * When true, the stored connection info keeps its saved password and API credentials, and the
   * save checkboxes are left out of the layout.
   */
  private boolean existingConnection = false;
  /**
   * Set only by the cancel button when this is a new connection, which also switches
   * AccountService to offline.
   */
  private boolean connected = false;
  /**
   * Set true by the close() override, which is reached by quit and by any caller of close();
   * connect, cancel and skip call super.close() after resetting it to false.
   */
  private boolean cancelled = false;
  private boolean success = false;
  /**
   * Time at which the last error pane was dismissed; the key handler uses it to ignore key
   * releases for 500 ms afterwards.
   */
  private long lastErrorTime = 0;

  public LoginDialog(Stage stg, ConnectionService svc, boolean existingConnection)
  {
    super(stg, false);
    this.existingConnection = existingConnection;
    this.service = svc;
    var connInfo = service.getConnectionInfo();
    var ss = service.getSettings();

    setTitle(getString("TITLE_LOGIN", ss.getDisplayName()));
    setIcon(Enums.Icon.KEY);
    setMessage(getString(ss.getLoginMessageKey(), XmlUtil.escape(ss.getDisplayName())), 500);
    // The work-offline, skip and quit choices are only offered when the dialog is owned by the
    // startup screen.
    boolean showSkip = getOwnerWindow() instanceof StartupScreen;

    connectButton = createButton("BTN_CONNECT", e -> {
      Scheduler.execute(() -> {
        // Runs on the scheduler thread so that the blocking login call does not freeze the FX
        // thread.
        boolean connect = connect();
        if (!connect) {
          UIUtil.runLater(() -> {
            // setFieldsDisabled treats its argument inverted, so true here re-enables the inputs
            // after a failed or refused login.
            setFieldsDisabled(true);
            connectButton.setDisable(false);
            cancelButton.setDisable(false);
            skipButton.setDisable(false);
          });
          return;
        }

        // A successful login leaves offline mode and closes through super.close(), so cancelled
        // stays false.
        AccountService.setOffline(false);
        this.cancelled = false;
        setSkipped(false);
        UIUtil.runLater(() -> super.close());
      });
    });

    // Labelled as work-offline on the startup screen for a new connection, and as a plain cancel
    // otherwise.
    cancelButton = createButton(!this.existingConnection && showSkip ? "BTN_WORK_OFFLINE" : "BTN_CANCEL", e -> {
      // Unless the user chose to save them, stored credentials are cleared even though no login
      // was attempted.
      if (!isSavePassword() && !existingConnection)
        connInfo.setPassword(null);
      if (!isSaveConnectionInfo() && !existingConnection) {
        connInfo.setApiKey(null);
        connInfo.setApiSecret(null);
      }

      if (!existingConnection) {
        this.connected = true;
        AccountService.setOffline(true);
      }
      this.cancelled = false;
      setSkipped(false);
      super.close();
    });

    skipButton = createButton("BTN_SKIP", e -> {
      this.cancelled = false;
      setSkipped(true);
      super.close();
    });

    // Goes through the overridden close(), so quitting leaves cancelled set to true.
    quitButton = createButton("BTN_QUIT", e -> {
      setSkipped(false);
      close();
    });

    // Setup the buttons
    if (showSkip && !this.existingConnection && AccountService.getServices().size() > 1)
      setButtons(connectButton, cancelButton, skipButton, quitButton);
    else if (showSkip && !this.existingConnection)
      setButtons(connectButton, cancelButton, quitButton);
    else
      setButtons(connectButton, cancelButton);

    var gridPane = new GridPane();
    gridPane.setVgap(scale(4));
    BorderPane.setMargin(gridPane, insets(10, 0, 15, 20));
    setContent(gridPane);

    // Ignores keys shortly after an error was dismissed; ENTER triggers the connect button
    EventHandler<KeyEvent> ev = e -> {
      // Swallows the ENTER release that dismissed an error pane, so it cannot fire connect again
      // at once.
      if (System.currentTimeMillis() - lastErrorTime < 500) return;

      // Enable state is rechecked on every key release as well as on text changes, which covers
      // the combo boxes that have no text listener.
      updateConnectEnabled();
      if (e.getCode() == KeyCode.ENTER && !connectButton.isDisable()) {
        e.consume();
        // Cancel and skip are disabled before firing so they cannot be pressed while the login
        // runs.
        cancelButton.setDisable(true);
        skipButton.setDisable(true);
        connectButton.requestFocus();
        connectButton.fire();
      }
    };

    if (ss.hasApiKey()) {
      String apiKey = CredentialCipher.decrypt(connInfo.getApiKey());
      // Whether the key counts as required comes from the settings and also decides how
      // updateConnectEnabled gates the button.
      apiKeyField = createTextField(apiKey, 300, ss.isApiKeyRequired());
      apiKeyField.setOnKeyReleased(ev);
      apiKeyField.textProperty().addListener((v, o, n) -> updateConnectEnabled());
    }

    if (ss.hasApiSecret()) {
      String apiSecret = CredentialCipher.decrypt(connInfo.getApiSecret());
      apiSecretField = createTextField(apiSecret, 300, true);
      apiSecretField.setOnKeyReleased(ev);
      apiSecretField.textProperty().addListener((v, o, n) -> updateConnectEnabled());
      // The secret is kept in both a plain and a masked control holding the same decrypted value;
      // only one is shown at a time, and the showApiSecret listener copies text between them on
      // each toggle.
      apiSecretPasswordField = new PasswordField();
      apiSecretPasswordField.setText(CredentialCipher.decrypt(connInfo.getApiSecret()));
      apiSecretPasswordField.setOnKeyReleased(ev);
      apiSecretPasswordField.textProperty().addListener((v, o, n) -> updateConnectEnabled());
      registerSecretField(apiSecretPasswordField);
      registerSecretField(apiSecretField);
      showApiSecretCheck = createCheckBox("LBL_SHOW_API_SECRET", showApiSecret.get());
      showApiSecretCheck.selectedProperty().addListener((v, o, n) -> showApiSecret.set(n));
    }

    if (ss.hasUsername()) {
      usernameField = createInputField(connInfo.getUsername(), true);
      usernameField.setOnKeyReleased(ev);
      usernameField.textProperty().addListener((v, o, n) -> updateConnectEnabled());
    }

    if (ss.hasPassword()) {
      passwordField = new PasswordField();
      // Decryption is skipped when no password is stored, so the field starts empty.
      if (!Util.isEmpty(connInfo.getPassword()))
        passwordField.setText(CredentialCipher.decrypt(connInfo.getPassword()));

      passwordField.setOnKeyReleased(ev);
      passwordField.textProperty().addListener((v, o, n) -> updateConnectEnabled());
      registerSecretField(passwordField);
    }

    if (ss.hasServer()) {
      serverCombo = createComboBox(ss.getServers());
      UIUtil.selectItem(serverCombo, ss.getServers(), connInfo.getServer());
      serverCombo.setOnKeyReleased(ev);
    }

    if (ss.hasFirm()) {
      firmField = createInputField(Util.toString(connInfo.getFirm()), true);
      firmField.setOnKeyReleased(ev);
      firmField.textProperty().addListener((v, o, n) -> updateConnectEnabled());
    }

    if (ss.hasLocation()) {
      var locations = ss.getLocations();
      locationCombo = createComboBox(locations);
      String loc = connInfo.getLocation();
      // Location falls back from the stored value to the settings default, and then to the first
      // listed location if that is empty or not offered. For example, with stored "", default "Q"
      // and list [A, B], the result is A.
      if (Util.isEmpty(loc))
        loc = ss.getDefaultLocation();
      if (Util.isEmpty(loc) || !locations.contains(loc))
        loc = locations.get(0);
      locationCombo.getSelectionModel().select(loc);
      locationCombo.setOnKeyReleased(ev);

      // The system list depends on the chosen location and uses the same stored, default,
      // first-entry fallback.
      var systems = ss.getSystems(loc);
      systemCombo = createComboBox(systems);
      String sys = connInfo.getSystem();
      if (Util.isEmpty(sys))
        sys = ss.getDefaultSystem();
      if (Util.isEmpty(sys) || !systems.contains(sys))
        sys = systems.get(0);
      systemCombo.getSelectionModel().select(sys);

      systemCombo.setOnKeyReleased(ev);

      // When the location changes, the current system is kept if the new location offers it;
      // otherwise the first system of the new list is selected.
      locationCombo.valueProperty().addListener((v, o, n) -> {
        var val = Util.toString(systemCombo.getValue());
        var newSystems = ss.getSystems(Util.toString(n));

        if (!newSystems.contains(val))
          val = newSystems.get(0);

        systemCombo.getItems().clear();
        systemCombo.getItems().setAll(newSystems);
        systemCombo.getSelectionModel().select(val);
      });
    }

    if (ss.hasConnectionType()) {
      connectionTypeCombo = createComboBox(ss.getConnectionTypes());
      UIUtil.selectItem(connectionTypeCombo, ss.getConnectionTypes(), connInfo.getConnectionType());
      connectionTypeCombo.setOnKeyReleased(ev);
    }

    // The save boxes start ticked only when a password or API key is already stored.
    if (ss.hasPassword())
      savePasswordCheck = createCheckBox("LBL_SAVE_PASSWORD", !Util.isEmpty(connInfo.getPassword()));

    if (ss.hasApiKey())
      saveConnectionInfoCheck = createCheckBox("LBL_SAVE_CONN_INFO", !Util.isEmpty(connInfo.getApiKey()));

    // Layout must run after every enabled control exists, because layoutFields adds them to the
    // grid without null checks.
    layoutFields();

    // Before relayout, text is copied from the control being hidden into the one being shown, so
    // edits made in either survive the toggle.
    showApiSecret.addListener((v, o, n) -> {
      if (n)
        apiSecretField.setText(apiSecretPasswordField.getText());
      else
        apiSecretPasswordField.setText(apiSecretField.getText());
      layoutFields();
    });

    // Sets the connect button's state once before any key event, using the pre-filled values.
    updateConnectEnabled();

    // Select a field if isn't already populated
    if (usernameField != null && Util.isEmpty(getUsernameInput()))
      setInitialFocus(usernameField);
    else if (passwordField != null && Util.isEmpty(getPasswordInput()))
      setInitialFocus(passwordField);
    else if (apiKeyField != null && Util.isEmpty(getApiKeyInput()))
      setInitialFocus(apiKeyField);
    else if (apiSecretPasswordField != null && Util.isEmpty(getApiSecretInput()))
      setInitialFocus(apiSecretPasswordField);

    // The deprecation notice applies only to these two service types, and only when the settings
    // supply a message.
    if (!Util.in(service.getServiceType(), ServiceType.ESIGNAL, ServiceType.OEC))
      return;

    if (Util.isEmpty(ss.getDeprecatedMessage()))
      return;
    // If there is a deprecated message, then display it in a pop-up window
    UIUtil.runLater(() -> {
      var notes = ((ColumnMenuItemSource) this).createMessageNode(ss.getDeprecatedMessage(), 450);
      ScrollPane scroll = new ScrollPane(notes);
      scroll.setHbarPolicy(ScrollBarPolicy.NEVER);
      scroll.setVbarPolicy(ScrollBarPolicy.AS_NEEDED);
      scroll.setFitToWidth(true);
      scroll.setPrefHeight(scale(110));
      BorderPane.setMargin(scroll, insets(5, 0, 10, 0));
      var okBtn = createButton("BTN_OK", e -> ((ColumnMenuItemSource) this).getOverlay().hidePane());
      boolean esignal = service.getServiceType() == ServiceType.ESIGNAL;
      var warning = new MessagePane(MessagePane.Type.GENERIC, esignal ? "TITLE_ESIGNAL_DEPRECATED" : "TITLE_OEC_DEPRECATED", getString(esignal ? "MSG_ESIGNAL_DEPRECATED" : "MSG_OEC_DEPRECATED"), 450);
      warning.addButtons(okBtn);
      warning.setCenter(scroll);
      ((ColumnMenuItemSource) this).getOverlay().showPane(warning);
    });
  }

  /**
   * Clears and rebuilds the grid from scratch; the row counter advances only for enabled fields,
   * so there are no empty rows. Called at construction and on each secret-visibility toggle.
   */
  private void layoutFields()
  {
    var ss = service.getSettings();
    int row = 0;
    var gridPane = (GridPane) getContent();
    gridPane.getChildren().clear();
    if (ss.hasUsername()) {
      gridPane.add(alignLabelRight(createLabel(ss.getUsernameLabel())), 0, row);
      gridPane.add(usernameField, 1, row++);
    }

    if (ss.hasPassword()) {
      gridPane.add(alignLabelRight(createLabel(ss.getPasswordLabel())), 0, row);
      gridPane.add(passwordField, 1, row++);
    }

    if (ss.hasApiKey()) {
      gridPane.add(alignLabelRight(createLabel(ss.getApiKeyLabel())), 0, row);
      gridPane.add(apiKeyField, 1, row++);
    }

    if (ss.hasApiSecret()) {
      gridPane.add(alignLabelRight(createLabel(ss.getApiSecretLabel())), 0, row);
      gridPane.add(showApiSecret.get() ? apiSecretField : apiSecretPasswordField, 1, row++);
    }

    if (ss.hasServer()) {
      gridPane.add(alignLabelRight(createLabel(ss.getServerLabel())), 0, row);
      gridPane.add(serverCombo, 1, row++);
    }

    if (ss.hasFirm()) {
      gridPane.add(alignLabelRight(createLabel(ss.getFirmLabel())), 0, row);
      gridPane.add(firmField, 1, row++);
    }

    if (ss.hasLocation()) {
      gridPane.add(alignLabelRight(createLabel(ss.getLocationLabel())), 0, row);
      gridPane.add(locationCombo, 1, row++);
      gridPane.add(alignLabelRight(createLabel(ss.getSystemLabel())), 0, row);
      gridPane.add(systemCombo, 1, row++);
    }

    if (ss.hasConnectionType()) {
      gridPane.add(alignLabelRight(createLabel(ss.getConnectionTypeLabel())), 0, row);
      gridPane.add(connectionTypeCombo, 1, row++);
    }

    // The save checkboxes are omitted for an existing connection, whose saved credentials this
    // dialog never changes.
    if (ss.hasPassword() && !existingConnection) gridPane.add(savePasswordCheck, 1, row++);
    if (ss.hasApiKey() && !existingConnection) gridPane.add(saveConnectionInfoCheck, 1, row++);
    if (ss.hasApiSecret()) gridPane.add(showApiSecretCheck, 1, row++);

    // Add the service's link, if it has one
    if (!Util.isEmpty(ss.getLinkUrl())) {
      var link = new Hyperlink(getString(ss.getLinkLabel(), new Object[0]));
      link.setOnAction(e -> UIUtil.openUrl(ss.getLinkUrl()));
      gridPane.add(link, 1, row++);
    }
    else if (!Util.isEmpty(ss.getAltLinkUrl())) {
      var link = new Hyperlink(getString(ss.getAltLinkLabel(), new Object[0]));
      link.setOnAction(e -> UIUtil.openUrl(ss.getAltLinkUrl()));
      gridPane.add(link, 1, row++);
    }

    if (ss.getType() == ServiceType.DXFEED) {
      var img = new ImageView(ImageLoader.getImage("images/logos/dxfeed.png"));
      img.setPreserveRatio(true);
      img.setFitHeight(75);
      GridPane.setValignment(img, VPos.TOP);
      GridPane.setMargin(img, insets(0, 0, 0, 15));
      // The logo sits in column 2 and spans rows 0 to 2, beside the first three fields.
      gridPane.add(img, 2, 0, 1, 3);
    }

    decorator.redecorate();
  }

  /**
   * Any close that does not reset the flag, including quit, is reported as cancelled.
   */
  @Override
  public void close()
  {
    cancelled = true;
    super.close();
  }

  String getApiKeyInput()
  {
    return apiKeyField == null ? null : Util.trim(apiKeyField.getText());
  }

  String getApiSecretInput()
  {
    // Reads whichever secret control is currently shown, which holds the user's latest edits.
    if (showApiSecret.get())
      return apiSecretField == null ? null : Util.trim(apiSecretField.getText());
    else
      return apiSecretPasswordField == null ? null : Util.trim(apiSecretPasswordField.getText());
  }

  String getUsernameInput()
  {
    return usernameField == null ? null : Util.trim(usernameField.getText());
  }

  public String getPasswordInput()
  {
    return passwordField == null ? null : Util.trim(passwordField.getText());
  }

  String getServerInput()
  {
    // Returns the underlying value of the selected ComboItem as a string, not its display text.
    return serverCombo == null ? null : Util.toString(((ComboItem) serverCombo.getValue()).getValue());
  }

  String getFirmInput()
  {
    return firmField == null ? null : Util.trim(firmField.getText());
  }

  String getSystemInput()
  {
    return systemCombo == null ? null : Util.toString(systemCombo.getValue());
  }

  String getLocationInput()
  {
    return locationCombo == null ? null : Util.toString(locationCombo.getValue());
  }

  Object getConnectionTypeInput()
  {
    return connectionTypeCombo == null ? null : ((ComboItem) connectionTypeCombo.getValue()).getValue();
  }

  public boolean isConnected()
  {
    return connected;
  }

  public boolean isCancelled()
  {
    return cancelled;
  }

  public boolean isSuccess()
  {
    return success;
  }

  /**
   * A missing checkbox, because the service has no password, counts as not saving.
   */
  private boolean isSavePassword()
  {
    return savePasswordCheck != null && savePasswordCheck.isSelected();
  }

  private boolean isSaveConnectionInfo()
  {
    return saveConnectionInfoCheck != null && saveConnectionInfoCheck.isSelected();
  }

  /**
   * Right-aligns a label in its grid cell with 8-unit side margins, and returns the same node for
   * inline use.
   */
  private Node alignLabelRight(Node node)
  {
    GridPane.setHalignment(node, HPos.RIGHT);
    GridPane.setMargin(node, insets(0, 8, 0, 8));
    return node;
  }

  /**
   * Runs on the scheduler thread and returns the service's login result. It returns false both
   * when login returns false and when it throws; in the throwing case an error pane is shown.
   */
  private boolean connect()
  {
    try
    {
      var connInfo = service.getConnectionInfo();
      // Locks the form and shows a wait cursor while the login is in progress; the finally block
      // restores the cursor.
      UIUtil.runLater(() -> {
        getScene().setCursor(Cursor.WAIT);
        connectButton.setDisable(true);
        cancelButton.setDisable(true);
        skipButton.setDisable(true);
        setFieldsDisabled(false);
      });

      // Stored credentials are cleared before the login unless saving is chosen, so they stay
      // cleared even if the login fails.
      if (!isSavePassword() && !existingConnection) connInfo.setPassword(null);
      if (!isSaveConnectionInfo() && !existingConnection) { connInfo.setApiKey(null); connInfo.setApiSecret(null); }

      var info = new LoginCredentials();
      info.setApiKey(getApiKeyInput());
      info.setApiSecret(getApiSecretInput());
      info.setUsername(getUsernameInput());
      info.setPassword(getPasswordInput());
      info.setServer(getServerInput());
      info.setFirm(getFirmInput());
      info.setSystem(getSystemInput());
      info.setLocation(getLocationInput());
      info.setConnectionType(getConnectionTypeInput());

      // The existingConnection flag is passed through so the service can tell a re-login from a
      // first login.
      success = service.login(info, existingConnection);
      // Non-secret choices are written back whatever the login result, so they are pre-filled next
      // time.
      connInfo.setUsername(getUsernameInput());
      connInfo.setConnectionType(getConnectionTypeInput());
      connInfo.setServer(getServerInput());
      connInfo.setFirm(getFirmInput());
      connInfo.setSystem(getSystemInput());
      connInfo.setLocation(getLocationInput());
      // Secrets are stored encrypted, and only after a successful login with the matching save box
      // ticked.
      if (success && isSavePassword() && !existingConnection) connInfo.setPassword(CredentialCipher.encrypt(getPasswordInput()));
      if (success && isSaveConnectionInfo() && !existingConnection) {
        connInfo.setApiKey(CredentialCipher.encrypt(getApiKeyInput()));
        connInfo.setApiSecret(CredentialCipher.encrypt(getApiSecretInput()));
      }
    }
    catch(Throwable t) {
      // The generic login-error title is used with the exception's message, unless the
      // API-access-fee code replaces both with app-defined text.
      String msg = getString("TITLE_LOGIN_ERROR", new Object[]{});
      String detail = t.getMessage();

      if (t instanceof MWException) {
        MWException me = (MWException)t;
        if (me.isError(ConnectionErrorCode.E_CQG_API_ACCESS_FEE)) {
          msg = AppDefaults.getApiAccessFeeTitle();
          detail = AppDefaults.getApiAccessFeeMessage();
        }
      } else {
        // Stack traces are printed only for exceptions other than MWException.
        t.printStackTrace();
      }

      // The callback runs when the error pane is dismissed: it stamps lastErrorTime for the key
      // filter, unlocks the form and moves focus to the password for a retry.
      showError(msg, detail, e -> {
        lastErrorTime = System.currentTimeMillis();
        e.consume();
        this.setFieldsDisabled(true);
        this.updateConnectEnabled();
        this.cancelButton.setDisable(false);
        this.skipButton.setDisable(false);
        if (this.passwordField != null) this.passwordField.requestFocus();
      });
      return false;
    }
    finally {
      UIUtil.runLater(() -> getScene().setCursor(Cursor.DEFAULT));
    }

    // Reached whenever login did not throw, even if it returned false. The login notice needs the
    // app default, the global flag and a message, and it records "do not show again". Otherwise a
    // plain warning is shown if one is defined. runAndWait holds this thread until the pane call
    // returns.
    if (service.getSettings().hasLoginNotices()) {
      if (AppDefaults.isLoginNoticeEnabled() && GlobalSettings.isShowLoginNotice() && !Util.isEmpty(AppDefaults.getLoginNoticeMessage())) {
        UIUtil.runAndWait(() -> {
          var msgPane = new WarningPane(MessagePane.Type.WARNING, AppDefaults.getLoginNoticeTitle(), AppDefaults.getLoginNoticeMessage());
          msgPane.show(this);
          GlobalSettings.setShowLoginNotice(!msgPane.isDoNotShowAgain());
        });
      }
      else if (!Util.isEmpty(AppDefaults.getLoginWarningMessage())) {
        UIUtil.runAndWait(() -> {
          var msgPane = new MessagePane(MessagePane.Type.WARNING, AppDefaults.getLoginWarningTitle(), AppDefaults.getLoginWarningMessage(), 450);
          msgPane.show(this);
        });
      }
    }
    return success;
  }

  /**
   * The argument is applied inverted: true enables every existing input and false disables them.
   * Absent controls are skipped.
   */
  private void setFieldsDisabled(boolean disable)
  {
    if (apiKeyField != null) apiKeyField.setDisable(!disable);
    if (apiSecretField != null) apiSecretField.setDisable(!disable);
    if (apiSecretPasswordField != null) apiSecretPasswordField.setDisable(!disable);
    if (usernameField != null) usernameField.setDisable(!disable);
    if (passwordField != null) passwordField.setDisable(!disable);
    if (serverCombo != null) serverCombo.setDisable(!disable);
    if (firmField != null) firmField.setDisable(!disable);
    if (systemCombo != null) systemCombo.setDisable(!disable);
    if (locationCombo != null) locationCombo.setDisable(!disable);
    if (connectionTypeCombo != null) connectionTypeCombo.setDisable(!disable);
    if (savePasswordCheck != null) savePasswordCheck.setDisable(!disable);
    if (saveConnectionInfoCheck != null) saveConnectionInfoCheck.setDisable(!disable);
    if (showApiSecretCheck != null) showApiSecretCheck.setDisable(!disable);
  }

  /**
   * With both username and password present, both must be non-empty and AccountService must allow
   * connecting. For a required API key, the key is needed, plus the secret when a secret field
   * exists; canConnect is not checked in that case. For example, key "abc" with an empty secret
   * leaves the button disabled.
   */
  private void updateConnectEnabled()
  {
    if (passwordField != null && usernameField != null) {
      boolean disable = Util.isEmpty(getPasswordInput()) ||
          Util.isEmpty(getUsernameInput()) ||
          !AccountService.canConnect();
      connectButton.setDisable(disable);
    }
    else if (apiKeyField != null && service.getSettings().isApiKeyRequired()) {
      boolean enable = !Util.isEmpty(getApiKeyInput());
      if (apiSecretPasswordField != null)
        enable &= !Util.isEmpty(getApiSecretInput());
      connectButton.setDisable(!enable);
    }
    else connectButton.setDisable(!AccountService.canConnect());
  }
}
