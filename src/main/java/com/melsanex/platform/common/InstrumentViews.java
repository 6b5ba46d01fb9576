package com.melsanex.platform.common;

import com.melsanex.common.Util;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.databean.WatchListDirectory;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.ui.console.ConsoleManager;
import com.melsanex.platform.ui.console.ConsoleWindow;
import com.melsanex.platform.ui.watchlist.WatchListSettings;

import frame.ChartWindow;
import instrument.InstrumentDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TextInputDialog;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.json.JSONObject;

/** Opens the views of an instrument (chart, DOM, order book), and watch list files. */
public class InstrumentViews
{
  private static volatile boolean shuttingDown;

  /** True once the program is closing. */
  public static boolean isShuttingDown() { return shuttingDown; }

  public static void setShuttingDown(boolean b) { shuttingDown = b; }

  public static void openChart(MWInstrument instr) { if (instr != null) ChartWindow.open(instr); }

  /** Takes the bar out of the chart (and out of the stored bars unless replaying, persist false) and shows the chart again. */
  public static void removeBar(com.melsanex.platform.ui.draw.DrawingPanel panel, bars.Bar2 bar, MWInstrument instr, boolean persist)
  {
    panel.getDataManager().getBars().remove(bar);
    if (persist) com.melsanex.platform.service.DataStartLookup.removeBar(instr, bar);
    panel.refresh();
  }

  /** Opens the DOM of the instrument in the console (panel factory "domFactory"). */
  public static void openDom(MWInstrument instr) { openInConsole("domFactory", instr); }

  /** Opens the order book of the instrument in a window of its own (the console's menu opens it as a panel). */
  public static void openOrderBook(MWInstrument instr)
  {
    if (instr == null || !AccountState.isOrderBookEnabled()) return;
    new app.orderbook.OrderBookPanel2(instr).show();
  }

  /** Opens the time and sales of the instrument in the console. */
  public static void openTimeAndSales(MWInstrument instr) { openInConsole("timeAndSalesFactory", instr); }

  /** The links a window can be tied to, as check items of the menu. */
  public static void addChartLinkItems(javafx.collections.ObservableList items, ChartWindow window)
  {
    for (Enums.ChartLink link : Enums.ChartLink.values()) {
      javafx.scene.control.CheckMenuItem item = new javafx.scene.control.CheckMenuItem(ThemeManager.translate("LINK_" + link.name()));
      item.setSelected(window.getChartLink() == link);
      item.setOnAction(e -> window.setChartLink(item.isSelected() ? link : null));
      items.add(item);
    }
  }

  private static void openInConsole(String factoryName, MWInstrument instr)
  {
    ConsoleWindow console = ConsoleManager.getInstance().getConsole();
    if (console == null || instr == null) return;
    if (ConsoleWindow.getFactory(factoryName) == null) Util.log.warning("InstrumentViews: " + factoryName + " is not available");
    else console.openPanel(factoryName, JSONObject.of("instrKey", instr.getKey()));
  }

  public static void editInstrument(MWInstrument instr) { if (instr != null) new InstrumentDialog(instr).show(); }

  /** Asks for a symbol and adds its instrument to the watch list. */
  public static void openSearch(WatchListSettings settings, Window owner)
  {
    TextInputDialog d = new TextInputDialog();
    if (owner != null) d.initOwner(owner);
    d.setTitle(ThemeManager.translate("SEARCH_ADD_INSTRUMENT"));
    d.setHeaderText(ThemeManager.translate("LBL_SYMBOL"));
    d.showAndWait().ifPresent(symbol -> {
      MWInstrument instr = MWInstrument.get(symbol.trim());
      if (instr == null) return;
      List<LiveTicker> l = new ArrayList<>();
      l.add(LiveTicker.get(instr));
      settings.getWatchList().addTickers(l);
      WatchListDirectory.update(settings.getWatchList());
    });
  }

  /** Reads a watch list from a file of symbols (one a line); it is named after the file. */
  public static WatchList importWatchList(Window owner)
  {
    File f = new FileChooser().showOpenDialog(owner);
    if (f == null) return null;
    WatchList wl = WatchListDirectory.create(f.getName().replaceFirst("\\.[^.]*$", ""));
    List<LiveTicker> tickers = new ArrayList<>();
    for (String line : Util.readFile(f).split("\\R"))
    {
      MWInstrument instr = Util.isEmpty(line) ? null : MWInstrument.get(line.trim());
      if (instr != null) tickers.add(LiveTicker.get(instr));
    }
    wl.addTickers(tickers);
    WatchListDirectory.update(wl);
    return wl;
  }

  /** Writes the symbols of the watch list to a file, one a line. */
  public static void exportWatchList(Window owner, WatchList wl)
  {
    FileChooser fc = new FileChooser();
    fc.setInitialFileName(wl.getName() + ".txt");
    File f = fc.showSaveDialog(owner);
    if (f == null) return;
    StringBuilder sb = new StringBuilder();
    for (LiveTicker t : wl.getActiveTickers()) sb.append(t.getInstrument().getSymbol()).append('\n');
    Util.writeFile(f, sb.toString());
  }

  /** Loads the accounts of the logged in services again. */
  public static void reloadAccounts(Object context) { AccountService.reloadAccounts(); }
}
