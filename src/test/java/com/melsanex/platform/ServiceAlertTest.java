/*
 * Tests alerts on BTC/USD with the Coinbase service logged in through StandInSession and no view
 * open. A saved alert makes the service stream its ticker, and the service's ticks fire it.
 * Removing the last alert on the instrument ends the subscription. saveAndStart saves and reloads
 * the directory, as the program does after the login.
 */
package com.melsanex.platform;

import static app.trading.StandInSession.btcUsd;
import static app.trading.StandInSession.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.Alert;
import com.melsanex.platform.databean.AlertDirectory;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.service.srvc.BaseService;
import com.melsanex.platform.service.srvc.ServiceRegistry;

import app.trading.StandInSession;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Alerts saved on an instrument of the Coinbase stand-in, started after the login with no view open. */
class ServiceAlertTest
{
  @BeforeAll
  static void start() throws Exception
  {
    System.setProperty("workspace.dir", Files.createTempDirectory("ws").toString());
    PlatformApp.openDatabase(Workspace.open());
    StandInSession.start(100);
  }

  @AfterAll
  static void stop() { StandInSession.stop(); }

  /** Saves the alerts (those already started stay) and starts them as the program does after the login. */
  static void saveAndStart(Alert... added)
  {
    for (Alert a : added) AlertDirectory.register(a);
    AlertDirectory.saveAll();
    // The reload starts every saved alert, including those registered by earlier calls.
    AlertDirectory.load();
  }

  static Alert alert(String name, double level)
  {
    Alert a = new Alert(true);
    a.setInstrument(btcUsd);
    a.addCondition("LAST_PRICE", level);
    a.setName(name);
    return a;
  }

  @Test
  void aSavedAlertStreamsItsTickerFiresOnTheServicesTicksAndLetsTheTickerGo() throws Exception
  {
    BaseService service = ServiceRegistry.get(ServiceType.COINBASE).getService();
    LiveTicker ticker = LiveTicker.get(btcUsd);
    // The login alone does not stream BTC/USD.
    assertFalse(service.getSubscribedTickers().contains(ticker), "no view shows BTC/USD");

    // This alert, at level 1, is expected not to fire, so it keeps holding the ticker through the
    // rest of the test.
    saveAndStart(alert("far", 1));
    assertTrue(service.getSubscribedTickers().contains(ticker), "the alert's ticker is streamed");
    waitFor(() -> ticker.getLastPrice() > 0);

    // The level is set to the last price seen, so the service's next ticks fire this alert.
    saveAndStart(alert("at the price", ticker.getLastPrice()));
    waitFor(() -> !AlertDirectory.getHistory().isEmpty());
    assertEquals("at the price", AlertDirectory.getHistory().get(0).getName());
    // The fired single-shot alert leaves the directory, and only "far" remains.
    waitFor(() -> AlertDirectory.getAll().size() == 1);
    assertTrue(service.getSubscribedTickers().contains(ticker), "the alert left holds the ticker");

    // The check below runs without waiting, so removing the last alert drops the subscription
    // right away.
    AlertDirectory.remove(AlertDirectory.getAll().get(0));
    assertFalse(service.getSubscribedTickers().contains(ticker), "let go with the last alert");
  }
}
