package frame;

import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.databean.MWInstrument;

import app.trading.AccountEditRequest;
import copytrade.CopyTradeAccount;

import java.util.function.Function;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * A window that shows a chart of an instrument above its dock station. What the chart is, is made
 * by the chart part of the program (chartFactory); until it is there a window shows the
 * instrument's name.
 */
public class ChartWindow extends ConsoleFrame implements com.melsanex.platform.common.ConfigSource
{
  /** Makes the chart node of an instrument. */
  public static Function<MWInstrument, Node> chartFactory = instrument -> new Label(instrument.getSymbolDisplay());

  private final ObjectProperty<MWInstrument> instrument = new SimpleObjectProperty<>();
  private Node chart;
  private SplitPane split;

  public ChartWindow(double width, double height) { super(width, height); }

  public ObjectProperty<MWInstrument> instrumentProperty() { return instrument; }

  public MWInstrument getInstrument() { return instrument.get(); }

  // ---- windows of one panel (the order book window): link, bars, layout, saved state ----

  /** The window's instrument, as windows of one panel bind it. */
  protected final ObjectProperty<MWInstrument> settings = instrument;
  private final ObjectProperty<com.melsanex.platform.common.Enums.ChartLink> chartLink = new SimpleObjectProperty<>();
  private final javafx.beans.property.BooleanProperty menuBarVisible = new javafx.beans.property.SimpleBooleanProperty(true);
  private final javafx.beans.property.BooleanProperty statusBarVisible = new javafx.beans.property.SimpleBooleanProperty(true);
  /** The panel of the licensed trading features, shown in the status bar when they are (FeatureGate). */
  protected Node featurePanel = new javafx.scene.layout.Region();

  protected ChartWindow() { this(800, 600); }

  public void setInstrument(MWInstrument instr) { instrument.set(instr); }

  /** Windows carry no icon images here; the title names them. */
  public void setIcon(com.melsanex.common.Enums.Icon icon) { }

  public ObjectProperty<com.melsanex.platform.common.Enums.ChartLink> chartLinkProperty() { return chartLink; }
  public com.melsanex.platform.common.Enums.ChartLink getChartLink() { return chartLink.get(); }
  public void setChartLink(com.melsanex.platform.common.Enums.ChartLink link) { chartLink.set(link); }

  public javafx.beans.property.BooleanProperty menuBarVisibleProperty() { return menuBarVisible; }
  public boolean isMenuBarVisible() { return menuBarVisible.get(); }
  public javafx.beans.property.BooleanProperty statusBarVisibleProperty() { return statusBarVisible; }
  public boolean isStatusBarVisible() { return statusBarVisible.get(); }

  public void setDefaultSize(double width, double height) { setWidth(width); setHeight(height); }
  public void setMinimumSize(double width, double height) { setMinWidth(width); setMinHeight(height); }

  /** Lays the window out and has it destroyed when it closes. */
  public void initWindow()
  {
    rebuildLayout();
    setOnHidden(e -> destroy());
    setOnShown(e -> requestInitialFocus());
  }

  /** Puts the window's parts (menu bar, content, status bar) in its column. */
  protected void rebuildLayout() { }
  public void requestInitialFocus() { }
  public void updateTitle() { }
  /** The kind of window, as its saved state names it. */
  protected String getTypeId() { return "chart"; }
  /** The trading panel of the window, or null. */
  public app.trading.TradeContext getTradeContext() { return null; }
  public Node getContentNode() { return getContent(); }
  public java.util.List getTradePanels() { return new java.util.ArrayList(); }
  public void destroy() { }

  public javafx.scene.layout.Region createSpacer(double width)
  {
    javafx.scene.layout.Region r = new javafx.scene.layout.Region();
    r.setMinWidth(width);
    return r;
  }

  /** A gap that takes the room left in a row. */
  public javafx.scene.layout.Region createFiller()
  {
    javafx.scene.layout.Region r = new javafx.scene.layout.Region();
    javafx.scene.layout.HBox.setHgrow(r, Priority.ALWAYS);
    return r;
  }

  public String getText(String key, Object... args) { return ThemeManager.getString(key, args); }

  /** The menu of the window's bottom bar: its bars shown or hidden. */
  protected void onContextMenu(javafx.scene.input.ContextMenuEvent e)
  {
    javafx.scene.control.ContextMenu menu = new javafx.scene.control.ContextMenu();
    javafx.scene.control.CheckMenuItem menuBar = new javafx.scene.control.CheckMenuItem(ThemeManager.translate("ACTION_SHOW_MENU_BAR"));
    menuBar.selectedProperty().bindBidirectional(menuBarVisible);
    javafx.scene.control.CheckMenuItem statusBar = new javafx.scene.control.CheckMenuItem(ThemeManager.translate("ACTION_SHOW_STATUS_BAR"));
    statusBar.selectedProperty().bindBidirectional(statusBarVisible);
    menu.getItems().addAll(menuBar, statusBar);
    menu.show((Node)e.getSource(), e.getScreenX(), e.getScreenY());
  }

  /** The window's kind and bounds, and its bars. */
  @Override
  public java.util.List getNVPs()
  {
    return new java.util.ArrayList(java.util.Arrays.asList(nvp("type", getTypeId()), nvp("x", getX()), nvp("y", getY()), nvp("width", getWidth()),
        nvp("height", getHeight()), nvp("menuBar", isMenuBarVisible()), nvp("statusBar", isStatusBarVisible())));
  }

  /** Takes back the bounds and bars that getNVPs wrote. */
  @Override
  public void fromJSON(org.json.JSONObject json)
  {
    if (json.has("width")) setWidth(json.getDouble("width"));
    if (json.has("height")) setHeight(json.getDouble("height"));
    if (json.has("x")) setX(json.getDouble("x"));
    if (json.has("y")) setY(json.getDouble("y"));
    if (json.has("menuBar")) menuBarVisible.set(json.is("menuBar"));
    if (json.has("statusBar")) statusBarVisible.set(json.is("statusBar"));
  }

  /** A pair whose value is JSON text, written as the object it is. */
  public NVP jsonNvp(String name, String json) { return json == null ? null : nvp(name, new org.json.JSONObject(json)); }

  /** The instrument saved under the key (by its key, or by its ID). */
  public MWInstrument readInstrument(org.json.JSONObject json, String key)
  {
    Object v = json.get(key);
    if (v == null) return null;
    if (v instanceof Number n) return MWInstrument.get(n.intValue());
    MWInstrument i = MWInstrument.getByKey(v.toString());
    return i != null ? i : MWInstrument.get(v.toString());
  }

  /** Shows the chart of the instrument in this window. */
  public void loadChart(MWInstrument instr)
  {
    if (instr == null) return;
    instrument.set(instr);
    VBox box = getContent();
    if (split == null)
    {
      // the chart above the dock station, with a divider the user can drag between them
      split = new SplitPane(getDockStation());
      split.setOrientation(Orientation.VERTICAL);
      VBox.setVgrow(split, Priority.ALWAYS);
      box.getChildren().remove(getDockStation());
      box.getChildren().add(split);
    }
    Node old = chart;
    chart = chartFactory.apply(instr);
    if (old != null) split.getItems().set(split.getItems().indexOf(old), chart);
    else
    {
      split.getItems().add(0, chart);
      split.setDividerPositions(0.5);
    }
    onChartLoaded(instr);
  }

  /** Called after a chart was loaded; windows set their title here. */
  protected void onChartLoaded(MWInstrument instr) { setTitle(instr.getSymbolDisplay()); }

  /** Opens a window with the chart of the instrument. */
  public static ChartWindow open(MWInstrument instr)
  {
    ChartWindow w = new ChartWindow(900, 600);
    w.loadChart(instr);
    w.split.setDividerPositions(1);
    w.show();
    return w;
  }

  /** Lets the user set how many of the lead account's units a copy-trade account trades per unit. */
  public void handleAccountEdit(AccountEditRequest request)
  {
    CopyTradeAccount account = request.getAccount();
    TextInputDialog d = new TextInputDialog(String.valueOf(account.getRatio()));
    d.initOwner(this);
    d.setTitle(ThemeManager.translate("EDIT_ACCOUNT"));
    d.setHeaderText(ThemeManager.translate("LBL_COPY_RATIO"));
    d.showAndWait().ifPresent(text -> {
      try
      {
        account.setRatio(Double.parseDouble(text.trim()));
      }
      catch (NumberFormatException e)
      {
        showError("EDIT_ACCOUNT", text);
      }
    });
  }
}
