/*
 * Drives alerts through saving and loading, ticker updates, notifications, e-mail, pop-ups and
 * parsing. The static setup opens a new workspace database, starts the JavaFX toolkit for pop-ups,
 * and starts a GreenMail SMTP server on a free port. It points the e-mail settings at that server
 * and registers the futures ES and NQ with a 0.25 tick. Tests feed LAST_PRICE values into a
 * LiveTicker, then wait on AlertDirectory's history and lists, the received mail or the open
 * windows. The directory is shared by all tests, so history is filtered by instrument or compared
 * with a size taken beforehand.
 */
package com.melsanex.platform;

import com.melsanex.platform.databean.Alert;
import com.melsanex.platform.databean.AlertDirectory;
import com.melsanex.platform.databean.AlertHistory;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Workspace;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.melsanex.platform.common.Enums.EmailMethod;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.service.TickType;

import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AlertTest
{
  /**
   * dynamicPort lets the SMTP server bind a free port. start() reads the bound port back into the
   * settings.
   */
  static GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
  static File dir;
  static MWInstrument es, nq;

  @BeforeAll
  static void start() throws Exception
  {
    System.setProperty("workspace.dir", Files.createTempDirectory("ws").toString());
    PlatformApp.openDatabase(Workspace.open());
    dir = Workspace.getWorkspacesDir();
    Platform.startup(() -> {});
    smtp.start();
    GlobalSettings.setEmailMethod(EmailMethod.SMTP);
    GlobalSettings.setEmailHost("127.0.0.1");
    GlobalSettings.setSmtpPort(smtp.getSmtp().getPort());
    es = instrument(1, "ES");
    nq = instrument(2, "NQ");
  }

  @AfterAll
  static void stop() { smtp.stop(); }

  /**
   * Registering the instrument makes lookups by symbol and exchange, such as the XML alert's,
   * return this same object.
   */
  static MWInstrument instrument(int id, String symbol)
  {
    MWInstrument i = new MWInstrument(symbol, InstrumentType.FUTURE, "CME", "USD");
    i.setId(id);
    i.setMinTick(.25);
    MWInstrument.register(i);
    return i;
  }

  /**
   * Builds a single-shot LAST_PRICE alert with e-mail on. The level is a double, so the name for
   * ES at 4000 is "ES crosses 4000.0".
   */
  static Alert alert(MWInstrument instr, double level)
  {
    Alert a = new Alert(true);
    a.setInstrument(instr);
    a.addCondition("LAST_PRICE", level);
    a.setName(instr.getSymbol() + " crosses " + level);
    a.setSendEmail(true);
    a.setEmailAddress("trader@example.test");
    return a;
  }

  /**
   * This waitFor never asserts. After about 5 s it returns, and the assertions that follow decide
   * the result.
   */
  static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException
  {
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
  }

  @Test
  void aSavedAlertIsLoadedAtStartAndFiresOnceWhenTheTickerCrosses() throws Exception
  {
    AlertDirectory.register(alert(es, 4000));
    AlertDirectory.saveAll();
    // Saving and then loading is how the program starts alerts at launch. The reload must leave
    // exactly one alert on ES.
    AlertDirectory.load();
    assertEquals(1, AlertDirectory.getByInstrument(es).size());

    LiveTicker t = LiveTicker.get(es);
    t.update(TickType.LAST_PRICE, 3999.5);
    // The price crosses 4000 upward at 4000.25, falls back at the next tick, and crosses again at
    // 4000.5. Only the first crossing may fire.
    t.update(TickType.LAST_PRICE, 4000.25);
    t.update(TickType.LAST_PRICE, 3999.75);
    t.update(TickType.LAST_PRICE, 4000.5);
    waitFor(() -> AlertDirectory.getByInstrument(es).isEmpty());

    List<AlertHistory> fired = AlertDirectory.getHistory().stream().filter(h -> h.getInstrument() == es).toList();
    assertEquals(1, fired.size(), "a single-shot alert fires once");
    // The recorded value is the price of the first crossing, not the later 4000.5.
    assertEquals("4000.25", fired.get(0).format("lastValue"));
    assertTrue(AlertDirectory.getByInstrument(es).isEmpty(), "and leaves the directory");
    assertTrue(smtp.waitForIncomingEmail(5000, 1));
    MimeMessage mail = smtp.getReceivedMessages()[0];
    assertTrue(mail.getSubject().contains("ES crosses 4000.0"));
    assertEquals("trader@example.test", mail.getAllRecipients()[0].toString());
    waitFor(() -> Window.getWindows().stream().anyMatch(Window::isShowing));
    assertTrue(Window.getWindows().stream().anyMatch(w -> w instanceof Stage s && s.isShowing()), "the pop-up shows");
  }

  @Test
  void anAlertWhoseConditionIsNotMetStaysQuietAndARefireWithinTheWindowIsDropped() throws Exception
  {
    Alert quiet = alert(nq, 20000);
    Alert repeat = alert(nq, 15000);
    repeat.setTriggerMultiple(true);
    repeat.setSendEmail(false);
    // No load runs here, so listen() starts each alert directly.
    for (Alert a : new Alert[] { quiet, repeat }) { AlertDirectory.register(a); a.listen(); }
    // Earlier tests may already have added history, so the count is compared with this size.
    int before = AlertDirectory.getHistory().size();

    LiveTicker t = LiveTicker.get(nq);
    // The price goes 14999, then 15001, then 14998, crossing 15000 twice within milliseconds. The
    // alert at 20000 is never crossed.
    t.update(TickType.LAST_PRICE, 14999);
    t.update(TickType.LAST_PRICE, 15001);
    t.update(TickType.LAST_PRICE, 14998);
    waitFor(() -> AlertDirectory.getHistory().size() > before);
    // Gives a second firing, if there were one, time to show before the count.
    Thread.sleep(300);

    assertEquals(before + 1, AlertDirectory.getHistory().size(), "crossed twice within 5 s: one activation");
    // Index 0 is expected to hold the newest entry.
    assertEquals("NQ crosses 15000.0", AlertDirectory.getHistory().get(0).getName());
    assertTrue(AlertDirectory.getByInstrument(nq).contains(repeat), "a multiple alert stays");
  }

  @Test
  void anIdenticalAlertAtTheSameTimeIsADuplicateButARepeatASecondLaterIsNot()
  {
    MWInstrument ym = instrument(3, "YM");
    Alert a = alert(ym, 40000), twin = alert(ym, 40000);
    for (Alert x : new Alert[] { a, twin }) { x.setTriggerMultiple(true); x.setSendEmail(false); }
    long t = System.currentTimeMillis();
    a.doNotification(t);
    // This identical alert fires 100 ms after the first, so its entry is dropped as a duplicate.
    twin.doNotification(t + 100);
    assertEquals(1, AlertDirectory.getHistory().stream().filter(h -> h.getInstrument() == ym).count(), "the twin is dropped");
    // The same alert firing 1500 ms after the first is recorded as a new activation.
    a.doNotification(t + 1500);
    assertEquals(2, AlertDirectory.getHistory().stream().filter(h -> h.getInstrument() == ym).count(), "the repeat is recorded");
  }

  @Test
  void legacyXmlAndJsonKeepTheAlertsSettings() throws Exception
  {
    // The legacy XML form gives input, condition and target as attributes. It names the instrument
    // by symbol and exchange, which resolve to the ES registered in start().
    Alert a = new Alert(true, "<alert input=\"BID_PRICE\" condition=\"GT\" targetValue=\"12.5\" expires=\"1700000000000\">"
        + "<name>x</name><sound enabled=\"N\"/><email enabled=\"Y\" emailAddress=\"a@b.test\"/><instrument symbol=\"ES\" exchange=\"CME\"/></alert>");
    assertSame(es, a.getInstrument());
    assertEquals(12.5, (double) a.computeTargetValue());
    assertTrue(a.isSendEmail());
    assertTrue(a.isExpired(), "expired in 2023");

    // The pop-up is switched on before the JSON round trip, so the test shows that toJSON keeps
    // it.
    a.setShowAlert(true);
    Alert back = new Alert(true, a.toJSON());
    assertEquals("BID_PRICE", back.getInput());
    assertEquals(a.getConditions(), back.getConditions());
    assertTrue(back.isShowAlert(), "a pop-up that is on stays on");
    assertEquals("a@b.test", back.getEmailAddress());
    assertSame(es, back.getInstrument());
  }

  @Test
  void sessionsLimitWhenAnAlertMayFire()
  {
    Alert a = new Alert(true);
    a.setUseDefaultTimeZone(false);
    a.setTimeZone(TimeZone.getTimeZone("UTC"));
    // The time zone is UTC and epoch milliseconds start at UTC midnight, so the remainder is the
    // time of day in milliseconds. For example, 13:00 UTC gives 46800000.
    long now = System.currentTimeMillis(), sinceMidnight = now % 86400000L;
    assertTrue(a.isValidTime(), "no session: always");
    a.setSession1Enabled(true);
    // The session runs from one minute before now to one minute after. It is clamped to 0 through
    // 86399999, the last millisecond of a day.
    a.setSession1Start((int) Math.max(0, sinceMidnight - 60000));
    a.setSession1End((int) Math.min(86399999, sinceMidnight + 60000));
    assertTrue(a.isValidTime());
    // An end 30 s before now puts the current time outside the session.
    a.setSession1End((int) Math.max(0, sinceMidnight - 30000));
    assertFalse(a.isValidTime());
    a.setSession2Enabled(true);
    a.setSession2Start(0);
    a.setSession2End(86399999);
    assertTrue(a.isValidTime(), "the second session covers the day");
  }
}
