package com.melsanex.platform.ui.console;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.ui.dock.DockFactory;
import com.melsanex.common.ui.dock.DockPanel;
import com.melsanex.platform.common.AccountState;
import com.melsanex.platform.common.InstrumentViews;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.StrategyAnalysis;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.srvc.ConnectionService;
import com.melsanex.platform.ui.console.dock.AccountsPanel;
import com.melsanex.platform.ui.console.dock.ConsolePanel;
import com.melsanex.platform.ui.console.dock.DockableTradeHistoryPanel;
import com.melsanex.platform.ui.console.dock.JournalPanel;
import com.melsanex.platform.ui.console.dock.OrderBookPanel;
import com.melsanex.platform.ui.console.dock.OrdersPanel;
import com.melsanex.platform.ui.console.dock.TimeAndSalesPanel;
import com.melsanex.platform.ui.console.dock.TradeReportPanel;
import com.melsanex.platform.ui.console.dock.WatchListPanel;
import com.melsanex.platform.ui.strategy_analysis.BTSettingsWizard;
import com.melsanex.platform.ui.strategy_analysis.RenameStrategyAnalysisDialog;

import app.history.SymbolSearchPanel;

import frame.ChartWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

import org.json.JSONObject;

/**
 * The console, the program's main window: a menu that opens each console panel, the panels as
 * tabs, and a chart of the instrument the panels point at. The panels and their state are saved
 * into the workspace (console.json) when the window closes and made again when it opens.
 */
public class ConsoleWindow extends ChartWindow
{
  /** The factories of the console panels, by the factory name each panel saves. */
  private static final Map<String, DockFactory> factories = new LinkedHashMap<>();
  /** The menu entries: message key, factory name, and whether the panel is available now. */
  private static final List<Object[]> entries = new ArrayList<>();

  static
  {
    register("LBL_ACCOUNTS", "accountPanelFactory", AccountsPanel.createDockFactory(), () -> true);
    register("LBL_ORDERS", "orderPanelFactory", OrdersPanel.createFactory(), AccountState::isTradingEnabled);
    register("LBL_TRADE_HISTORY", "tradeHistoryFactory", DockableTradeHistoryPanel.createDockFactory(), AccountState::isTradeHistoryEnabled);
    register("LBL_JOURNAL", "journalPanelFactory", JournalPanel.journalDockFactory(), AccountState::isJournalEnabled);
    register("LBL_TRADE_REPORT", "tradeReportFactory", TradeReportPanel.createDockFactory(), AccountState::isTradeReportEnabled);
    register("LBL_TIME_AND_SALES", "timeAndSalesFactory", TimeAndSalesPanel.createDockFactory(), AccountState::isTimeSalesEnabled);
    register("LBL_ORDER_BOOK", "orderBook2Factory", OrderBookPanel.createDockFactory(), AccountState::isOrderBookEnabled);
    register("LBL_DOM", "domFactory", ladder.DomDockPanel.createDockFactory(), AccountState::isDomEnabled);
    register("LBL_WATCH_LIST", "watchListFactory", WatchListPanel.createDockFactory(), () -> true);
  }

  /** Makes a console panel kind known: its menu entry (by message key) and its factory. */
  public static void register(String labelKey, String factoryName, DockFactory factory, BooleanSupplier available)
  {
    factories.put(factoryName, factory);
    entries.add(new Object[] { labelKey, factoryName, available });
  }

  public static DockFactory getFactory(String factoryName) { return factories.get(factoryName); }

  /** The console's link settings: an ALL link joins every open window of the console. */
  public ConsoleWindow getLinkSettings() { return this; }

  public List getLinkedWindows() { return new ArrayList<>(frame.ChartRegistry.OPEN); }

  public ConsoleWindow()
  {
    super(1100, 700);
    setTitle(defaults.AppDefaults.getAppName());
    getContent().getChildren().add(0, createMenuBar());
    UIUtil.setMainFrame(this);
    ConsoleManager.getInstance().setConsole(this);
    setOnCloseRequest(e -> saveLayout());
  }

  private MenuBar createMenuBar()
  {
    Menu file = new Menu(ThemeManager.translate("MENU_FILE"));
    MenuItem exit = new MenuItem(ThemeManager.translate("MENU_EXIT"));
    exit.setOnAction(e -> {
      saveLayout();
      close();
    });
    file.getItems().add(exit);

    Menu panels = new Menu(ThemeManager.translate("MENU_PANELS"));
    for (Object[] entry : entries)
    {
      MenuItem item = new MenuItem(ThemeManager.translate((String) entry[0]));
      String factoryName = (String) entry[1];
      item.setId(factoryName);
      item.setOnAction(e -> {
        // A panel of an instrument starts with the instrument the console points at (the order
        // book and DOM factories read it as "instrKey", time & sales and trade report as "instr").
        MWInstrument i = ConsoleManager.getInstance().getDefaultInstrument();
        openPanel(factoryName, i == null ? new JSONObject() : JSONObject.of("instr", i.getKey(), "instrKey", i.getKey()));
      });
      panels.getItems().add(item);
    }
    MenuItem search = new MenuItem(ThemeManager.translate("MENU_SYMBOL_SEARCH"));
    search.setOnAction(e -> openSymbolSearch());
    panels.setOnShowing(e -> {
      search.setDisable(searchConnection() == null);
      for (MenuItem item : panels.getItems())
        for (Object[] entry : entries)
          if (entry[1].equals(item.getId())) item.setDisable(!((BooleanSupplier) entry[2]).getAsBoolean());
    });
    panels.getItems().add(new SeparatorMenuItem());
    MenuItem chart = new MenuItem(ThemeManager.translate("OPEN_CHART"));
    chart.setOnAction(e -> {
      MWInstrument i = ConsoleManager.getInstance().getDefaultInstrument();
      if (i != null) InstrumentViews.openChart(i);
    });
    panels.getItems().add(chart);
    panels.getItems().add(search);
    Menu analyses = new Menu(ThemeManager.translate("MENU_STRATEGY_ANALYSES"));
    listAnalyses(analyses);
    analyses.setOnShowing(e -> listAnalyses(analyses));
    return new MenuBar(file, panels, analyses);
  }

  /** A menu for each saved strategy analysis: rename it, or set up its optimizer. */
  private static void listAnalyses(Menu menu)
  {
    menu.getItems().clear();
    for (String name : (List<String>) StrategyAnalysis.getNames())
    {
      MenuItem rename = new MenuItem(ThemeManager.translate("MENU_RENAME"));
      rename.setOnAction(e -> new RenameStrategyAnalysisDialog(name).show());
      MenuItem optimizer = new MenuItem(ThemeManager.translate("MENU_OPTIMIZER_SETTINGS"));
      optimizer.setOnAction(e -> new BTSettingsWizard(StrategyAnalysis.load(name)).show());
      menu.getItems().add(new Menu(name, null, rename, optimizer));
    }
  }

  /** The first logged in connection whose settings offer a symbol search, or null. */
  private static ConnectionService searchConnection()
  {
    for (ConnectionService c : AccountService.getConnectedServices()) if (c.getSettings().supportsSymbolSearch()) return c;
    return null;
  }

  /** Opens the symbol search of the logged in service; the instrument picked there is registered and becomes the console's. */
  public void openSymbolSearch()
  {
    ConnectionService c = searchConnection();
    if (c == null) return;
    SymbolSearchPanel panel = new SymbolSearchPanel(c);
    Dialog<MWInstrument> d = new Dialog<>();
    d.initOwner(this);
    d.setTitle(c + ": " + ThemeManager.translate("MENU_SYMBOL_SEARCH"));
    d.getDialogPane().setContent(panel);
    d.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
    d.setResultConverter(b -> b == ButtonType.OK ? panel.getSelected() : null);
    d.setOnHidden(e -> {
      MWInstrument picked = d.getResult(), known = picked == null ? null : MWInstrument.getByKey(picked.getKey());
      if (picked != null) loadChart(known != null ? known : MWInstrument.create(picked));
    });
    d.show();
  }

  /** Makes the panel from the saved state by its factory and shows it; null when not available. */
  public DockPanel openPanel(String factoryName, JSONObject state)
  {
    DockFactory f = factories.get(factoryName);
    if (f == null)
    {
      Util.log.warning("ConsoleWindow: no panel factory " + factoryName);
      return null;
    }
    DockPanel panel = f.fromJson(state);
    if (panel == null) return null;
    getDockStation().addPanel(panel);
    getDockStation().selectPanel(panel);
    return panel;
  }

  @Override
  protected void onChartLoaded(MWInstrument instr) { setTitle(defaults.AppDefaults.getAppName() + " - " + instr.getSymbolDisplay()); }

  private static File layoutFile() { return new File(Workspace.findDir("config"), "console.json"); }

  /** Writes the panels, each as its factory name and its state, and the instrument of the chart. */
  public void saveLayout()
  {
    List<Object> panels = new ArrayList<>();
    for (DockPanel p : getDockStation().getPanels())
    {
      if (!(p instanceof ConsolePanel cp) || factories.get(cp.getFactoryName()) == null) continue;
      try
      {
        String state = factories.get(cp.getFactoryName()).serialize(p);
        panels.add(JSONObject.of("factory", cp.getFactoryName(), "state", new JSONObject(state)));
      }
      catch (Exception ex)
      {
        Util.log.warning("ConsoleWindow: unable to save " + cp.getFactoryName() + ": " + ex);
      }
    }
    JSONObject json = JSONObject.of("panels", panels);
    if (getInstrument() != null) json.put("instrument", getInstrument().getKey());
    Util.writeFile(layoutFile(), json.toString());
  }

  /** Opens the panels the last layout held; a panel not available now is left out. */
  public void restoreLayout()
  {
    File f = layoutFile();
    if (!f.exists()) return;
    try
    {
      JSONObject json = new JSONObject(Util.readFile(f));
      MWInstrument instr = MWInstrument.getByKey(json.str("instrument"));
      if (instr != null) loadChart(instr);
      for (JSONObject p : json.getObjList("panels")) openPanel(p.str("factory"), p.obj("state"));
    }
    catch (Exception ex)
    {
      Util.log.warning("ConsoleWindow: unable to restore the layout: " + ex);
    }
  }
}
