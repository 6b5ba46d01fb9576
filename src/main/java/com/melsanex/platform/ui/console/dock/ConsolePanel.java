package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.dock.DockPanel;
import com.melsanex.common.ui.dock.DockStation;
import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.common.Enums.ConfigOption;
import com.melsanex.platform.common.ThemeManager;

import actions.ActionButtonSpec;
import controls.ColumnMenuItemSource;
import frame.ChartWindow;

import java.util.function.Function;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.stage.Window;

/**
 * A panel of the console: a dock panel with translated actions in its tool bar, menu helpers and
 * the name of the factory that saves it into the layout and makes it again.
 */
public class ConsolePanel extends DockPanel implements ColumnMenuItemSource
{
  private String factoryName;
  private Icon icon;
  private DockStation innerStation;

  public ConsolePanel(Node content) { this(null, content); }

  public ConsolePanel(String titleKey, Node content) { super(titleKey == null ? "" : ThemeManager.translate(titleKey), content); }

  public String getFactoryName() { return factoryName; }
  public void setFactoryName(String name) { factoryName = name; }
  public void setFactoryId(String name) { factoryName = name; }
  public void setFactory(String name) { factoryName = name; }

  public Icon getIcon() { return icon; }
  public void setIcon(Icon icon) { this.icon = icon; }

  public String getString(String key) { return ThemeManager.translate(key); }

  public Node getNode() { return getContent(); }

  /** The station the panel is docked in. */
  public DockStation getDockPanel() { return getDockStation(); }

  /** A station of panels inside this panel (tabs of its own). */
  public void setDockStation(DockStation station) { innerStation = station; }

  public Window getOwnerWindow() { return getScene() == null ? null : getScene().getWindow(); }

  /** The window the panel shows in, as the window charts are loaded in. */
  public ChartWindow getChartWindow() { return getOwnerWindow() instanceof ChartWindow w ? w : null; }

  /** The console window the panel shows in. */
  public Window getConsolePanel() { return getOwnerWindow(); }

  // ---- Tool bar ----
  public Button addAction(String key, Icon icon, EventHandler<ActionEvent> handler)
  {
    Button b = createIconButton(icon, key, handler);
    addToolBarItem(b);
    return b;
  }

  public Button addToolbarButton(String key, Icon icon, EventHandler<ActionEvent> handler) { return addAction(key, icon, handler); }

  public Button addButton(String key, Icon icon, EventHandler<ActionEvent> handler) { return addAction(key, icon, handler); }

  public ToggleButton addToggleButton(String key, Icon icon, BooleanProperty selected)
  {
    ToggleButton b = createIconToggle(icon, key, selected);
    addToolBarItem(b);
    return b;
  }

  /** A button choosing the link group (or none) the panel follows. */
  public MenuButton addLinkAction(String key, Icon icon, ObjectProperty<ChartLink> link)
  {
    MenuButton b = new MenuButton(iconText(icon));
    b.setTooltip(new Tooltip(translate(key)));
    ToggleGroup group = new ToggleGroup();
    RadioMenuItem none = new RadioMenuItem(translate("LBL_NONE"));
    none.setToggleGroup(group);
    none.setSelected(link.get() == null);
    none.setOnAction(e -> link.set(null));
    b.getItems().add(none);
    for (ChartLink l : ChartLink.values())
    {
      RadioMenuItem item = new RadioMenuItem(l.name());
      item.setToggleGroup(group);
      item.setSelected(l == link.get());
      item.setOnAction(e -> link.set(l));
      b.getItems().add(item);
    }
    addToolBarItem(b);
    return b;
  }

  /** A button showing the node the factory makes below it; onHidden runs when it closes. */
  public MenuButton addNodeAction(String key, Function<Node, Node> factory, Runnable onHidden)
  {
    MenuButton b = new MenuButton(translate(key));
    b.setOnShowing(e -> {
      CustomMenuItem item = new CustomMenuItem(factory.apply(b), false);
      b.getItems().setAll(item);
    });
    if (onHidden != null) b.setOnHidden(e -> onHidden.run());
    b.getItems().add(new MenuItem());
    addToolBarItem(b);
    return b;
  }

  public Node addButtonSpec(ActionButtonSpec spec)
  {
    Node n = spec.createButton(this);
    addToolBarItem(n);
    return n;
  }

  // ---- Menus ----
  public Menu createMenu(String key) { return new Menu(translate(key)); }

  public CheckMenuItem addCheckMenuItem(Menu menu, String key, boolean selected, EventHandler<ActionEvent> handler)
  {
    CheckMenuItem item = new CheckMenuItem(translate(key));
    item.setSelected(selected);
    item.setOnAction(handler);
    menu.getItems().add(item);
    return item;
  }

  public void addSeparator(ContextMenu menu) { menu.getItems().add(new SeparatorMenuItem()); }

  /** Shows the menu below the node. */
  public void showMenu(ContextMenu menu, Node anchor) { menu.show(anchor, Side.BOTTOM, 0, 0); }

  // ---- Tables ----
  /** Gives the table the console's table look. */
  public void applyTableStyle(TableView table)
  {
    if (table == null) return;
    table.setStyle("-fx-font-size: " + defaults.AppDefaults.getFont("tableCell").getSize() + "px;");
  }

  public void applyTableSettings(TableView table) { applyTableStyle(table); }

  public void configureTable(TableView table) { applyTableStyle(table); }

  /** Runs the task whenever the table's rows are added or removed. */
  public void onItemsChanged(TableView table, Runnable task)
  {
    ListChangeListener rows = c -> task.run();
    table.getItems().addListener(rows);
    table.itemsProperty().addListener((obs, o, n) -> {
      if (o != null) ((ObservableList) o).removeListener(rows);
      if (n != null) ((ObservableList) n).addListener(rows);
      task.run();
    });
  }

  // ---- Life ----
  /** The settings changed in the part the option names. */
  public void updated(ConfigOption option) { }

  @Override
  public void destroy()
  {
    if (innerStation != null) for (DockPanel p : innerStation.getPanels()) p.destroy();
  }
}
