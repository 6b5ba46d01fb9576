package controls;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.Scheduler;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.ThemeManager;

import javafx.beans.property.BooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

/**
 * The helpers a panel uses to build its controls and menus: translated buttons, icon buttons and
 * toggles, spacers, rows and menu items. Panels get them by implementing this interface.
 */
public interface ColumnMenuItemSource
{
  /** The node menus of the panel are shown on. */
  default Node getAnchorNode() { return (Node)this; }

  /** The window of the program the panel shows in, or null. */
  default frame.ConsoleFrame getConsole()
  {
    Node n = getAnchorNode();
    return n != null && n.getScene() != null && n.getScene().getWindow() instanceof frame.ConsoleFrame f ? f : null;
  }

  default frame.ConsoleFrame getConsoleFrame() { return getConsole(); }

  /** What holds the panel; it sizes the panel's node. */
  default PanelHost getHostNode()
  {
    Node node = getAnchorNode();
    return width -> { if (node instanceof javafx.scene.layout.Region r) r.setPrefWidth(width); };
  }

  default String translate(String key) { return ThemeManager.translate(key); }

  default double scale(double size) { return size; }
  default double scaled(double size) { return scale(size); }

  default Insets insets(double top, double right, double bottom, double left) { return new Insets(top, right, bottom, left); }

  default Button createButton(String key, EventHandler<ActionEvent> handler)
  {
    Button b = new Button(translate(key));
    b.setOnAction(handler);
    b.setFocusTraversable(false);
    return b;
  }

  default Button createBuyButton(String key, EventHandler<ActionEvent> handler)
  {
    Button b = createButton(key, handler);
    b.getStyleClass().add("buy-button");
    b.setStyle("-fx-base: #2d6cc0;");
    return b;
  }

  default Button createSellButton(String key, EventHandler<ActionEvent> handler)
  {
    Button b = createButton(key, handler);
    b.getStyleClass().add("sell-button");
    b.setStyle("-fx-base: #c0392b;");
    return b;
  }

  /** A button whose action reaches beyond the panel's own instrument (cancel all, flatten all). */
  default Button createGlobalButton(String key, EventHandler<ActionEvent> handler)
  {
    Button b = createButton(key, handler);
    b.getStyleClass().add("global-button");
    return b;
  }

  default Button createStyledButton(String key, EventHandler<ActionEvent> handler) { return createGlobalButton(key, handler); }

  default Button createIconButton(Icon icon, String tooltipKey, EventHandler<ActionEvent> handler)
  {
    Button b = new Button(iconText(icon));
    b.setTooltip(new Tooltip(translate(tooltipKey)));
    b.setOnAction(handler);
    b.setFocusTraversable(false);
    return b;
  }

  default ToggleButton createIconToggle(Icon icon, String tooltipKey, BooleanProperty selected)
  {
    ToggleButton b = new ToggleButton(iconText(icon));
    b.setTooltip(new Tooltip(translate(tooltipKey)));
    b.selectedProperty().bindBidirectional(selected);
    b.setFocusTraversable(false);
    return b;
  }

  /** A toggle showing the first icon while selected and the second otherwise. */
  default ToggleButton createIconPairToggle(Icon on, Icon off, String tooltipKey, BooleanProperty selected)
  {
    ToggleButton b = createIconToggle(on, tooltipKey, selected);
    b.textProperty().bind(javafx.beans.binding.Bindings.when(selected).then(iconText(on)).otherwise(iconText(off)));
    return b;
  }

  /** The glyph shown for an icon. */
  default String iconText(Icon icon)
  {
    switch (icon) {
      case PREFERENCES: return "\u2699";
      case CLOSE: return "\u2715";
      case CENTER: return "\u25CE";
      case LOCK: return "\u25A3";
      case UNLOCK: return "\u25A1";
      case ERASER_TOOL: return "\u232B";
      case REFRESH_DATA: return "\u21BB";
      case LINK_DOCK: return "\u21C5";
      case POPOUT: return "\u2197";
      default: return icon.name().substring(0, 1);
    }
  }

  default Spinner createSpinner(int value, int min, int max, int step)
  {
    Spinner<Integer> s = new Spinner<>(min, max, Math.max(min, Math.min(max, value)), step);
    s.setEditable(true);
    s.setPrefWidth(scale(80));
    return s;
  }

  default Region createSpacer(double width)
  {
    Region r = new Region();
    r.setMinWidth(width);
    r.setPrefWidth(width);
    return r;
  }

  default Separator createSeparator() { return new Separator(javafx.geometry.Orientation.VERTICAL); }

  default HBox createHBox(Node... nodes)
  {
    HBox box = new HBox(5);
    for (Node n : nodes) if (n != null) box.getChildren().add(n);
    return box;
  }

  default HBox createRow(Node... nodes) { return createHBox(nodes); }

  default Label createLabel(String text) { return new Label(text); }

  /** A message wrapped at the width. */
  default Node createMessageNode(String text, double width)
  {
    Label l = new Label(text);
    l.setWrapText(true);
    l.setMaxWidth(width);
    return l;
  }

  /** The layer messages are shown on over the panel; null for panels that have none. */
  default Overlay getOverlay() { return null; }

  /** Runs a trading action off the UI thread; a failure is reported to the user. */
  default void runAction(Runnable action)
  {
    Scheduler.execute(() -> {
      try {
        action.run();
      }
      catch (Exception e) {
        Util.log.warning("action failed: " + Util.getMessage(e));
        showError(e);
      }
    });
  }

  default void run(Runnable action) { runAction(action); }

  /** Tells the user why an action failed, in a dialog over the panel. */
  default void showError(Exception e)
  {
    UIUtil.runOnFxThread(() -> {
      javafx.scene.control.Alert alert = new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.ERROR, Util.getMessage(e));
      alert.setHeaderText(null);
      javafx.scene.Scene scene = getAnchorNode().getScene();
      if (scene != null && scene.getWindow() != null) alert.initOwner(scene.getWindow());
      alert.show();
    });
  }

  default MenuItem addMenuItem(ContextMenu menu, String key, EventHandler<ActionEvent> handler) { return addMenuItem(menu, key, null, handler); }

  default MenuItem addMenuItem(ContextMenu menu, String key, Icon icon, EventHandler<ActionEvent> handler)
  {
    MenuItem item = new MenuItem(translate(key));
    if (icon != null) item.setGraphic(new Label(iconText(icon)));
    item.setOnAction(handler);
    menu.getItems().add(item);
    return item;
  }

  default MenuItem addContextMenuItem(ContextMenu menu, String key, EventHandler<ActionEvent> handler) { return addMenuItem(menu, key, handler); }

  default CheckMenuItem addCheckItem(ContextMenu menu, String key, boolean selected, EventHandler<ActionEvent> handler)
  {
    CheckMenuItem item = new CheckMenuItem(translate(key));
    item.setSelected(selected);
    item.setOnAction(handler);
    menu.getItems().add(item);
    return item;
  }

  /** Right-clicking the table's header lists its columns to show or hide. */
  default void installColumnMenu(TableView table)
  {
    ContextMenu menu = new ContextMenu();
    for (Object o : table.getColumns()) {
      javafx.scene.control.TableColumn c = (javafx.scene.control.TableColumn)o;
      CheckMenuItem item = new CheckMenuItem(c.getText());
      item.selectedProperty().bindBidirectional(c.visibleProperty());
      menu.getItems().add(item);
    }
    table.setTableMenuButtonVisible(false);
    table.setOnContextMenuRequested(e -> menu.show(table, e.getScreenX(), e.getScreenY()));
  }
}
