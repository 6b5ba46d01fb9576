/*
 * Tests loading and saving GlobalSettings in the workspace folder. It covers a JSON round trip, a
 * legacy XML config, a broken file, and the contract defaults for futures roll rules and bar
 * sizes. Each test gets a new temporary workspace through the workspace.dir property and
 * Workspace.open, and config writes a file straight into it for loadConfig to read. The settings
 * are static and shared across tests, so each test calls loadConfig before reading them, and the
 * XML test puts the default themes back at its end.
 */
package com.melsanex.platform.common;

import com.melsanex.common.Enums.DayOfWeek;
import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.RollMethod;
import com.melsanex.platform.common.Enums.RollWeekOfMonth;
import com.melsanex.platform.common.themes.BarTheme;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.RollSettings;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.sdk.common.BarSize;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javafx.geometry.Dimension2D;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GlobalSettingsTest
{
  /**
   * Catching IllegalStateException lets a toolkit already started by another test class count as
   * started.
   */
  @org.junit.jupiter.api.BeforeAll
  static void startToolkit()
  {
    // the preferences hold JavaFX controls' state (recent colours), as in the running program
    try { javafx.application.Platform.startup(() -> { }); } catch (IllegalStateException alreadyStarted) { }
  }

  /**
   * The current test's workspace folder, replaced before each test.
   */
  File dir;

  @BeforeEach
  void newWorkspace() throws Exception
  {
    dir = Files.createTempDirectory("gs").toFile();
    System.setProperty("workspace.dir", dir.getPath());
    Workspace.open();
  }

  void config(String name, String text) throws Exception { Files.writeString(new File(dir, name).toPath(), text); }

  @Test
  void preferencesSavedAreThereAfterTheNextStart() throws Exception
  {
    GlobalSettings.loadConfig();
    assertEquals(30, GlobalSettings.getAlertSettings().getHistoryDays());
    // A fresh workspace has no config file, so these are the defaults: 30 history days and
    // auto-save off.
    assertFalse(GlobalSettings.isAutoSave(), "auto-save is off at first");

    // A real file is created in the workspace so that the recent-file entry names something on
    // disk.
    File recent = File.createTempFile("page", ".xml", dir);
    GlobalSettings.getAlertSettings().set("historyDays", 7);
    GlobalSettings.setAutoSave(true);
    GlobalSettings.addRecentFile(recent);
    // The password must not appear as plain text in config.json, yet it must come back after the
    // reload.
    GlobalSettings.setEmailPassword("s3cret");
    // one setting of each group whose fields the writer and the reader name differently
    GlobalSettings.setClock24(false);
    GlobalSettings.setTradeHistoryQuantity(false);
    GlobalSettings.setInvertWheel(true);
    GlobalSettings.setDeleteExistingBackup(true);
    GlobalSettings.setRightToolbarEnabled(true);
    GlobalSettings.setEnableLinking(false);
    GlobalSettings.setIqFilterNTRF(true);
    GlobalSettings.setMaxTicksBuffer(1234);
    GlobalSettings.setCompactTabs(true);
    GlobalSettings.setWatermarkEnabled(true);
    GlobalSettings.setDockSize(new Dimension2D(1024, 768));
    // An empty column list is saved as well, so the JSON comparison below also covers that key.
    GlobalSettings.setTableColumns(List.of());
    GlobalSettings.saveConfig();
    String saved = Files.readString(new File(dir, "config.json").toPath());
    assertFalse(saved.contains("s3cret"));

    GlobalSettings.loadConfig();
    assertEquals(7, GlobalSettings.getAlertSettings().getHistoryDays());
    assertTrue(GlobalSettings.isAutoSave());
    assertEquals(List.of(recent), GlobalSettings.getRecentFiles());
    assertEquals("s3cret", GlobalSettings.getEmailPassword());
    assertEquals(new Dimension2D(1024, 768), GlobalSettings.getDockSize());
    // A new GlobalSettings serialises the static state, so equal text shows that every saved key
    // was read back.
    assertEquals(saved, new GlobalSettings().toJSON(), "everything saved is loaded back");
  }

  @Test
  void aLegacyXmlConfigIsRead() throws Exception
  {
    // Legacy quirks under test: recent_emails holds one address per line and only the well-formed
    // one is kept, an unknown toolbar action is dropped, and port 587 selects TLS.
    config("config.xml", """
        <config>
          <misc confirmExit="false" autoSave="true" autoSaveInterval="120"/>
          <alert historyDays="5"/>
          <recent_emails>a@b.example
        not-an-address</recent_emails>
          <smtp server="smtp.b.example" port="587"/>
          <toolbars><toolbar name="TOP" enabled="false">SAVE,UNDO,NO_SUCH_ACTION</toolbar></toolbars>
          <chart><verticalAxisFont name="Serif" style="BOLD" size="15"/></chart>
          <bar_themes><bar_theme name="Mine"><UP_FILL>#102030</UP_FILL></bar_theme></bar_themes>
          <chart_themes><chart_theme name="Mine"><BACKGROUND>#000000</BACKGROUND></chart_theme></chart_themes>
          <theme chart="Mine" bar="Mine"/>
        </config>""");
    GlobalSettings.loadConfig();
    assertFalse(GlobalSettings.isConfirmExit(), "confirmExit");
    assertTrue(GlobalSettings.isAutoSave(), "autoSave");
    assertEquals(120, GlobalSettings.getAutoSaveInterval());
    assertEquals(5, GlobalSettings.getAlertSettings().getHistoryDays());
    assertEquals(List.of("a@b.example"), GlobalSettings.getRecentEmails());
    assertEquals(Enums.EmailProtocol.TLS, GlobalSettings.getEmailProtocol(), "port 587 means TLS");
    assertEquals(Enums.EmailMethod.SMTP, GlobalSettings.getEmailMethod());
    assertEquals(List.of(Enums.Action.SAVE, Enums.Action.UNDO), GlobalSettings.getTopToolbarActions());
    assertFalse(GlobalSettings.isTopToolbarEnabled(), "TOP toolbar enabled");
    // The chart's verticalAxisFont element becomes the default axis font.
    assertEquals(new java.awt.Font("Serif", java.awt.Font.BOLD, 15), defaults.AppDefaults.getAxisFont(), "the chart axes' font");
    assertEquals(new java.awt.Color(0x102030), BarTheme.getTheme().UP_FILL, "the custom bar theme's colour");
    assertEquals(java.awt.Color.BLACK, ChartTheme.getTheme().BACKGROUND, "the custom chart theme's colour");
    // Puts default themes back so later tests do not see the custom "Mine" themes.
    ThemeManager.setTheme(new ChartTheme(), new BarTheme());
  }

  @Test
  void aBrokenConfigIsReportedAndTheDefaultsStand() throws Exception
  {
    // The JSON breaks off after historyDays 3. The test expects one SEVERE log record, and even
    // that earlier value must not be applied.
    config("config.json", "{\"alert\": {\"historyDays\": 3}, \"autoSave\": tr");
    List<LogRecord> severe = new ArrayList<>();
    Handler h = new Handler() {
      public void publish(LogRecord r) { if (r.getLevel() == Level.SEVERE) severe.add(r); }
      public void flush() {}
      public void close() {}
    };
    // The handler is removed in finally so it does not collect records from other tests.
    Util.log.addHandler(h);
    try { GlobalSettings.loadConfig(); }
    finally { Util.log.removeHandler(h); }
    assertEquals(1, severe.size());
    assertEquals(30, GlobalSettings.getAlertSettings().getHistoryDays());
    assertFalse(GlobalSettings.isAutoSave());
  }

  /**
   * Builds a CME future with the given root symbol. The intraday flag decides which bar sizes are
   * offered.
   */
  static MWInstrument future(String symbol, String root, boolean intraday)
  {
    MWInstrument i = new MWInstrument(symbol, InstrumentType.FUTURE, "CME", "USD");
    i.setBaseSymbol(root);
    i.setIntradayData(intraday);
    return i;
  }

  @Test
  void defaultRollRulesFollowTheContractUnlessTurnedOff()
  {
    GlobalSettings.loadConfig();
    // ES, CL and ZC each have their own contract rule, given as the arguments RollSettings.of
    // takes.
    assertEquals(RollSettings.of(RollMethod.BEFORE_DOW, RollWeekOfMonth.THIRD, DayOfWeek.FRI, 4, false), GlobalSettings.getRollSettings(future("ESZ5", "ES", true)));
    assertEquals(RollSettings.of(RollMethod.BEFORE_DOM, 26, 7, true), GlobalSettings.getRollSettings(future("CLF6", "CL", true)));
    assertEquals(RollSettings.of(RollMethod.BEFORE_SOM, 3, true), GlobalSettings.getRollSettings(future("ZCH6", "ZC", true)));

    RollSettings global = GlobalSettings.getHistDataSettings().getRollSettings();
    // A root with no rule gets the global roll settings object itself, and so does every root once
    // contractDefaults is off.
    assertSame(global, GlobalSettings.getRollSettings(future("XYZH6", "XYZ", true)), "a root with no rule");
    GlobalSettings.getHistDataSettings().set("contractDefaults", false);
    assertSame(global, GlobalSettings.getRollSettings(future("ESZ5", "ES", true)));
  }

  @Test
  void barSizesOfferedFollowTheInstrumentsData()
  {
    GlobalSettings.loadConfig();
    assertEquals(GlobalSettings.getBarSizes(), GlobalSettings.getAvailableBarSizes(future("ESZ5", "ES", true)));
    List<BarSize> daily = new ArrayList<>();
    // Without intraday data only six sizes are offered: 1440, 2880, 4320, 10080, 20160 and 43200
    // minutes, that is 1, 2, 3, 7, 14 and 30 days. All use the type of the 1-minute bar size.
    for (int minutes : new int[] { 1440, 2880, 4320, 10080, 20160, 43200 }) daily.add(BarSize.getBarSize(BarSize.getBarSize(1).getType(), minutes));
    assertEquals(daily, GlobalSettings.getAvailableBarSizes(future("ESZ5", "ES", false)));

    List<BarSize> custom = List.of(BarSize.getBarSize(3), BarSize.getBarSize(7));
    // Custom bar sizes become the defaults offered for an intraday instrument.
    GlobalSettings.setCustomBarSizes(custom);
    assertEquals(custom, GlobalSettings.getDefaultBarSizes(future("ESZ5", "ES", true)));
  }
}
