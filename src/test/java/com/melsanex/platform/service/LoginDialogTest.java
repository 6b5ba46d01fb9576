/*
 * Drives the login dialog for ServiceType.COINBASE against a CoinbaseServer on a free port,
 * filling the dialog's own fields and pressing its connect button. The server's URLs reach the
 * connection code through system properties, so start sets them before any dialog is built. The
 * test first sends a secret the server refuses, then sends the right one. It checks that the
 * refusal leaves the dialog open with an error overlay and stores nothing, and that the accepted
 * login closes the dialog, enables trading and stores the key encrypted.
 */
package com.melsanex.platform.service;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.AccountState;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.service.srvc.ConnectionService;
import com.melsanex.platform.service.srvc.ServiceRegistry;

import crypto.CredentialCipher;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.coinbase.CoinbaseServer;

/** The login of a Coinbase connection against the stand-in server, as the user does it in the dialog. */
class LoginDialogTest
{
  static CoinbaseServer server;

  @BeforeAll
  static void start() throws Exception
  {
    // Port 0 lets the server pick a free port, and getUrl and getWsUrl then report the port it
    // bound.
    server = new CoinbaseServer(0, CoinbaseServer.DEFAULT_KEY, CoinbaseServer.DEFAULT_SECRET, CoinbaseServer.DEFAULT_PASSPHRASE, 100);
    server.start();
    System.setProperty("coinbase.url", server.getUrl());
    System.setProperty("coinbase.ws.url", server.getWsUrl());
    // The JavaFX toolkit must be running before a Stage or a dialog can be built.
    Platform.startup(() -> { });
  }

  @AfterAll
  static void stop()
  {
    AccountService.shutdown();
    server.stop();
  }

  /**
   * Reads a field declared in LoginDialog by its name, bypassing access checks, and casts it to
   * whatever type the caller assigns. A misspelt name throws NoSuchFieldException.
   */
  static <T> T field(LoginDialog d, String name) throws Exception
  {
    var f = LoginDialog.class.getDeclaredField(name);
    f.setAccessible(true);
    return (T) f.get(d);
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    // Polls every 50 ms for at most 200 rounds, about ten seconds, then asserts the condition once
    // more so that a timeout fails the test.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }

  static void connect(LoginDialog d, String secret, boolean saveKeys) throws Exception
  {
    TextField key = field(d, "apiKeyField"), secretField = field(d, "apiSecretPasswordField"), passphrase = field(d, "passwordField");
    CheckBox save = field(d, "saveConnectionInfoCheck");
    Button connect = field(d, "connectButton");
    // The four edits and the button press run together in one block on the FX thread, so the press
    // sees the filled fields.
    UIUtil.runAndWait(() -> {
      key.setText(CoinbaseServer.DEFAULT_KEY);
      secretField.setText(secret);
      passphrase.setText(CoinbaseServer.DEFAULT_PASSPHRASE);
      save.setSelected(saveKeys);
      connect.fire();
    });
  }

  @Test
  void wrongSecretIsRefusedAndTheDialogStaysThenTheRightOneConnects() throws Exception
  {
    ConnectionService cs = ServiceRegistry.get(ServiceType.COINBASE);
    AtomicReference<LoginDialog> ref = new AtomicReference<>();
    UIUtil.runAndWait(() -> {
      ref.set(new LoginDialog(new Stage(), cs, false));
      ref.get().show();
    });
    LoginDialog d = ref.get();

    // Dropping the first four characters and appending four others keeps the secret's length but
    // changes its value, so the server refuses it.
    connect(d, CoinbaseServer.DEFAULT_SECRET.substring(4) + "AAAA", true);
    waitFor(() -> d.getOverlay().isVisible());
    // Joins the text of every label in the overlay so the assertion can search the whole message.
    String shown = d.getOverlay().lookupAll(".label").stream().map(n -> ((Labeled) n).getText()).reduce("", String::concat);
    assertTrue(shown.contains("Invalid Credentials"), shown);
    assertTrue(d.isShowing());
    assertFalse(d.isSuccess());
    assertNull(cs.getConnectionInfo().getApiKey(), "nothing is saved on a refusal");
    // Presses the first button found in the overlay so the dialog takes the second attempt.
    UIUtil.runAndWait(() -> ((Button) d.getOverlay().lookup(".button")).fire());

    connect(d, CoinbaseServer.DEFAULT_SECRET, true);
    waitFor(() -> !d.isShowing());
    assertTrue(d.isSuccess());
    assertTrue(AccountState.isTradingEnabled());
    // The stored key is encrypted, so it must be decrypted before it can be compared with the
    // plain key.
    assertEquals(CoinbaseServer.DEFAULT_KEY, CredentialCipher.decrypt(cs.getConnectionInfo().getApiKey()));
    assertNull(cs.getConnectionInfo().getPassword(), "the pass phrase is saved only when asked");
  }
}
