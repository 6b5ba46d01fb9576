package com.melsanex.platform;

import app.db.loaders.LoadCurrencies;
import app.db.loaders.LoadInstruments;
import app.db.loaders.LoadOrderPresets;
import app.db.loaders.LoadWatchLists;
import app.db.loaders.PurgeAlertHistory;
import com.melsanex.common.Util;
import com.melsanex.platform.common.DatabaseManager;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.databean.AlertDirectory;
import com.melsanex.platform.databean.ChartTemplate;
import com.melsanex.platform.databean.Commission;
import com.melsanex.platform.databean.ComponentTemplate;
import com.melsanex.platform.databean.Currency;
import com.melsanex.platform.databean.JournalDirectory;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.ScanInfo;
import com.melsanex.platform.databean.StrategyAnalysis;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.ui.startup.StartupScreen;
import presets.ListenerRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import org.apache.derby.jdbc.EmbeddedDataSource;

/**
 * The desktop application: opens the workspace and its database, loads what the workspace holds,
 * then shows the main window.
 */
public class PlatformApp extends Application
{
  static List<Currency> currencies;
  static List<WatchList> watchLists;
  static boolean settingsLoaded;

  @Override
  public void start(Stage stage) throws Exception
  {
    // The journal keeps the messages from here on, those of the start and the login included.
    JournalDirectory.init();
    Workspace workspace = Workspace.open();
    openDatabase(workspace);
    loadWorkspace();
    loadSettings();

    // The login: the user picks a connection and logs in, works offline, or quits.
    if (!StartupScreen.open())
    {
      Platform.exit();
      return;
    }
    // The alerts start once the login registered the service's instruments.
    AlertDirectory.load();

    // Chart windows show the chart of their instrument.
    frame.ChartWindow.chartFactory = com.melsanex.platform.ui.draw.ChartView::new;

    // The console, the main window, with the panels of the last session.
    com.melsanex.platform.databean.WatchListDirectory.setAll(watchLists);
    com.melsanex.platform.ui.console.ConsoleWindow console = new com.melsanex.platform.ui.console.ConsoleWindow();
    console.restoreLayout();
    console.show();
  }

  @Override
  public void stop()
  {
    AccountService.shutdown();
    if (settingsLoaded) GlobalSettings.saveConfig();
    ChartTemplate.saveAll();
    ScanInfo.saveAll();
    AlertDirectory.saveAll();
    Commission.saveAll();
    ComponentTemplate.saveAll();
    DatabaseManager.shutdownDerbySystem();
  }

  /** Opens the workspace database, creating it with the base schema when new, and upgrades it. */
  static void openDatabase(Workspace workspace) throws SQLException, IOException
  {
    EmbeddedDataSource ds = (EmbeddedDataSource) DatabaseManager.getDataSource(workspace.getDBName());
    if (!Workspace.hasDB())
    {
      Util.log.info("Creating the workspace database in " + Workspace.getWorkspacesDir());
      ds.setCreateDatabase("create");
      try (Connection conn = ds.getConnection(); Statement stmt = conn.createStatement();
           InputStream in = PlatformApp.class.getResourceAsStream("/db/base-schema.sql"))
      {
        String sql = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
        for (String statement : sql.split(";"))
          if (!statement.isBlank()) stmt.execute(statement.trim());
      }
      finally
      {
        ds.setCreateDatabase(null);
      }
    }
    DatabaseManager.upgradeDatabase(workspace);
  }

  /** Runs the loaders and hands what they load to where the program keeps it. */
  @SuppressWarnings("unchecked")
  static void loadWorkspace()
  {
    currencies = (List<Currency>) new LoadCurrencies().execute();
    Util.log.info("Loaded " + currencies.size() + " currencies");

    List<MWInstrument> instruments = (List<MWInstrument>) new LoadInstruments().execute();
    for (MWInstrument instrument : instruments) MWInstrument.register(instrument);
    Util.log.info("Loaded " + instruments.size() + " instruments");

    new LoadOrderPresets().execute();
    Util.log.info("Loaded " + ListenerRegistry.getPresets().size() + " order presets");

    watchLists = (List<WatchList>) new LoadWatchLists().execute();
    Util.log.info("Loaded " + (watchLists == null ? 0 : watchLists.size()) + " watch lists");

    Commission.load();
    ComponentTemplate.read();
  }

  /**
   * Loads the preferences (the defaults when there are none), purges the alert history they no
   * longer keep, and reads what depends on them: templates, scans and strategy analyses.
   */
  static void loadSettings()
  {
    GlobalSettings.loadConfig();
    settingsLoaded = true;
    new PurgeAlertHistory().execute();
    ChartTemplate.read();
    ScanInfo.read();
    StrategyAnalysis.load();
  }
}
