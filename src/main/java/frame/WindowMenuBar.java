/*
 * Supplies menu items for a window's menus on behalf of the owning ChartWindow. A subclass calls
 * the add methods to fill each menu. The helpers translate label keys, attach handlers and bind
 * check items to properties. addWindowMenu lists the open windows from ChartRegistry. addActions
 * maps platform actions to items that open views of the owner's instrument or toggle its bars.
 * Items act on the owner passed to the constructor.
 */
package frame;

import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.InstrumentViews;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.databean.MWInstrument;

import command.MenuAction;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

/** The menu bar of a window; its menus (File, Options, Window, Help) are filled by the add methods when they open. */
public class WindowMenuBar extends MenuBar
{
  /**
   * The window the items act on. Its properties back the bar check items, and its instrument feeds
   * the new-window actions.
   */
  protected final ChartWindow owner;

  /** The subclass makes the menus (DynamicMenu) from the add methods. */
  public WindowMenuBar(ChartWindow owner, Object unused) { this.owner = owner; }

  protected String label(String key) { return ThemeManager.translate(key); }

  /**
   * EXIT closes the owner window only.
   */
  protected void addFileMenu(ObservableList items) { addItem(items, "EXIT", e -> owner.close()); }
  protected void addOptionsMenu(ObservableList items) { }

  /** The open windows (this one first while it is not registered yet), each shown when picked. */
  protected void addWindowMenu(ObservableList items)
  {
    // Copied so the owner can be inserted without changing the shared registry. Entries that are
    // not ChartWindows are skipped below.
    List<Object> windows = new java.util.ArrayList<>(ChartRegistry.OPEN);
    if (owner != null && !windows.contains(owner)) windows.add(0, owner);
    for (Object r : windows)
      if (r instanceof ChartWindow w)
      {
        MenuItem item = new MenuItem(w.getTitle());
        // Shows the window in case it is hidden, then raises it.
        item.setOnAction(e -> { w.show(); w.toFront(); });
        items.add(item);
      }
  }

  /**
   * About reuses the owner's error alert to show the application name.
   */
  protected void addHelpMenu(ObservableList items) { addItem(items, "LBL_ABOUT", e -> owner.showError("LBL_ABOUT", defaults.AppDefaults.getAppName())); }

  public MenuItem addItem(ObservableList items, String key, EventHandler<ActionEvent> handler) { return addItem(items, key, null, handler); }

  /**
   * Appends an item with the translated label and the handler to items, and returns it so the
   * caller can adjust it.
   */
  public MenuItem addItem(ObservableList items, String key, Icon icon, EventHandler<ActionEvent> handler)
  {
    MenuItem item = new MenuItem(label(key));
    item.setOnAction(handler);
    items.add(item);
    return item;
  }

  public CheckMenuItem addCheckItem(ObservableList items, String key, BooleanProperty selected)
  {
    CheckMenuItem item = new CheckMenuItem(label(key));
    // Bidirectional binding keeps the item and the property in step, so toggling either one
    // updates the other.
    item.selectedProperty().bindBidirectional(selected);
    items.add(item);
    return item;
  }

  public void addSeparator(List items) { items.add(new SeparatorMenuItem()); }

  /**
   * Returns the new submenu's item list so the caller can fill it with the same add methods.
   */
  public ObservableList addSubMenu(ObservableList items, String key)
  {
    javafx.scene.control.Menu menu = new javafx.scene.control.Menu(label(key));
    items.add(menu);
    return menu.getItems();
  }

  /** Adds the actions: the new-window actions open a window of the owner's instrument, the bar actions show or hide its bars. */
  public void addActions(ObservableList items, MenuAction... actions)
  {
    for (MenuAction a : actions) {
      // Only MenuActions that are platform Action values are handled. Any other MenuAction, and
      // any Action not listed below, adds nothing.
      if (!(a instanceof Action action)) continue;
      // The instrument is read when the items are built, and the handlers capture it. A later
      // instrument change does not reach items already made.
      MWInstrument instr = owner.getInstrument();
      switch (action) {
        case SHOW_MENU_BAR -> addCheckItem(items, a.getLabelKey(), owner.menuBarVisibleProperty());
        case SHOW_STATUS_BAR -> addCheckItem(items, a.getLabelKey(), owner.statusBarVisibleProperty());
        case NEW_CHART_WINDOW -> addItem(items, a.getLabelKey(), e -> InstrumentViews.openChart(instr));
        case NEW_DOM_WINDOW -> addItem(items, a.getLabelKey(), e -> InstrumentViews.openDom(instr));
        case NEW_ORDER_BOOK_WINDOW -> addItem(items, a.getLabelKey(), e -> new app.orderbook.OrderBookPanel2(instr).show());
        case NEW_TS_WINDOW -> addItem(items, a.getLabelKey(), e -> InstrumentViews.openTimeAndSales(instr));
        default -> { }
      }
    }
  }
}
