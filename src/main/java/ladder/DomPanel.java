/*
 * Shows a price ladder in a JavaFX BorderPane, with a configurable toolbar above it and a bottom
 * bar of position, P&L, spread, account and order buttons below it. It runs in two modes. Attached
 * to a chart, it binds its instrument, ticker, contract and account to the chart's properties.
 * Standalone, it picks its own instrument and derives the ticker and the contract from it. Data
 * flows through JavaFX properties from instrument to ticker to contract, and their listeners
 * refresh the ladder, the P&L subscription and the button states. Position, order-directory and
 * settings events schedule refreshes on the FX thread, and destroy() removes every listener
 * registered in the shared registries.
 */
package ladder;

import app.drawing.GuideSettings;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.Scheduler;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.ui.fx.CursorProvider;
import com.melsanex.common.util.JsonUtil;
import com.melsanex.platform.common.AccountState;
import com.melsanex.platform.common.ConfigSource;
import com.melsanex.platform.common.DomRegistry;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.Enums.ExitAttach;
import com.melsanex.platform.common.Enums.OrderExpiry;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.Enums.TPWidget;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.common.OrderActions;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.DOMHighlight;
import com.melsanex.platform.databean.DOMSettings;
import com.melsanex.platform.databean.ExitStrategy;
import com.melsanex.platform.databean.InstrumentImpl;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.Positions;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.databean.UpdateListener;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.SymbolUtil;
import com.melsanex.platform.ui.draw.DrawListener;
import com.melsanex.platform.ui.draw.DrawingPanel;
import com.melsanex.platform.ui.draw.component.graph.LabelSource;
import com.melsanex.platform.ui.table.ColumnMenuButton;
import com.melsanex.platform.ui.table.TableEventListener;
import com.melsanex.platform.ui.table.TablePane;

import app.trading.AccountSelector;
import app.trading.BidAskPanel;
import app.trading.DisableAction;
import app.trading.PlBar;
import app.trading.QuantitySelector;
import app.trading.SpreadBar;
import app.trading.TradeContext;

import chart.Chart;
import chart.EscapeToggle;
import chart.ExitStrategyPanel;

import chart.ChartContext;

import controls.ActionBar;
import controls.ColumnMenuItemSource;
import controls.InstrumentSelector;
import controls.QuantityPanel;

import bottompanel.BottomPanelSettings;
import bottompanel.BottomPanelWidget;

import positions.PlUpdateListener;
import positions.PositionListener;

import prefs.ExtendedInfo;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

public class DomPanel extends BorderPane implements ConfigSource, TradeContext, ColumnMenuItemSource, PositionListener {

  /**
   * Re-evaluates button enablement on the FX thread; registered with OrderDirectory so that any
   * order change updates the Cancel/Flatten buttons.
   */
  private Runnable refreshLater = () -> UIUtil.runLater(() -> updateButtonStates());
  /**
   * Pulls position size, average price and P&L into the properties, then updates the buttons; run
   * from Positions events and, after a 100 ms delay, by scheduleRelayout.
   */
  private Runnable refreshPositions = () -> UIUtil.runLater(() -> {
    refreshPosition();
    updateButtonStates();
  });

  /**
   * Ladder table model that receives the ticker, holds the per-price order map and repaints rows;
   * package-visible so other ladder classes can reach it.
   */
  LadderTable domHandler;
  private TablePane domTable;

  private AccountSelector accountBox;
  private Button flattenButton, flattenAllButton;
  private Button buyMktButton, sellMktButton, buyBidButton, sellAskButton, cancelAllButton, reverseButton;
  private Button prefsButton, breakEvenButton;
  private SpreadBar spreadBar;
  private PlBar plBar;
  private BidAskPanel positionBar;
  private Label positionLabel = createLabel(translate("LBL_POS"));
  private Label pnlLabel = createLabel(translate("LBL_PNL"));
  private QuantityPanel quantityBox;
  private QuantitySelector quickSizeBar;
  private ToolBar toolBar = new ToolBar();
  private InstrumentSelector instrumentBox;
  private ExitStrategyPanel exitStrategyPanel;
  private EscapeToggle escapeToggle;

  /**
   * Shared DOM preferences; this panel writes keys such as "tb", "qs", "quantity", "scalePrice"
   * and "exitStrategy" into it and reacts to its updates through settingsRefresh.
   */
  private DomPreferences settings = GlobalSettings.getDomSettings();

  /**
   * Nodes registered through addDisableNode; updateButtonStates sets their disabled state, and
   * they are released in destroy and again before a classic-layout bottom panel is rebuilt.
   */
  private List disableNodes = new ArrayList();
  /**
   * When true and a chart is attached, ladder scrolling and scene changes redraw the chart quote;
   * the flag is saved only in chart mode.
   */
  private BooleanProperty scaleToPrice = new SimpleBooleanProperty(false);
  /**
   * Starts true but is overwritten from settings.isLockedByDefault() in the constructor and on
   * every settings change.
   */
  private BooleanProperty locked = new SimpleBooleanProperty(true);
  private BooleanProperty toolBarVisible = new SimpleBooleanProperty(true);
  private BooleanProperty quickSizeVisible = new SimpleBooleanProperty(true);
  /**
   * While false the ladder holds no ticker and DOM labels are removed from the chart; the listener
   * does nothing until an instrument exists.
   */
  private BooleanProperty subscribed = new SimpleBooleanProperty(false);
  /**
   * Standalone only: when set and the current contract is expiring, resolveContract switches
   * contractProperty to the next contract.
   */
  private BooleanProperty crossTradeEnabled = new SimpleBooleanProperty(false);

  /**
   * Set once by destroy; getAccount, refreshPosition, updateButtonStates and isRelevantPosition
   * check it so late callbacks become no-ops.
   */
  private boolean destroyed = false;
  private Chart chartPanel = null; // will be null in global DOM

  /**
   * Holds a CursorProvider whose cursor is copied onto the ladder table; null resets the table
   * cursor.
   */
  private ObjectProperty cursorProperty = new SimpleObjectProperty();
  private ObjectProperty instrumentProperty = new SimpleObjectProperty();
  private ObjectProperty contractProperty = new SimpleObjectProperty();
  private ObjectProperty accountProperty = new SimpleObjectProperty();
  private ObjectProperty tickerProperty = new SimpleObjectProperty();
  /**
   * Mirrors tickerProperty through its listener, so getTicker and getInstrument read it without a
   * cast.
   */
  private Ticker ticker;
  private ObjectProperty exitStrategyProperty = new SimpleObjectProperty();
  private ObjectProperty tifProperty = new SimpleObjectProperty();
  private BooleanProperty exitsEnabled = new SimpleBooleanProperty(false);
  private FloatProperty quantityProperty = new SimpleFloatProperty();
  private FloatProperty positionSizeProperty = new SimpleFloatProperty();
  private FloatProperty avgPriceProperty = new SimpleFloatProperty();
  private DoubleProperty plProperty = new SimpleDoubleProperty();
  private FloatProperty priceMovementProperty = new SimpleFloatProperty();
  private ObjectProperty orderProperty = new SimpleObjectProperty();
  private BooleanProperty scaleEnabled = new SimpleBooleanProperty(true);

  /**
   * Runs after the ladder scrolls; it only acts with scale-to-price on and a chart drawing
   * present, and it redraws the quote so chart and ladder stay aligned.
   */
  private TableEventListener scrollListener = table -> {
    if (!scaleToPrice.get()) {
      return;
    }
    DrawingPanel drawing = chartPanel == null ? null : chartPanel.getDrawing();
    if (drawing == null) {
      return;
    }
    redrawQuote(drawing);
  };
  /**
   * Alignment last applied; settingsRefresh compares the new setting against it to decide whether
   * the chart needs a relayout.
   */
  private Align alignment;

  // execute on FX thread
  private Runnable settingsRefresh = () -> UIUtil.runOnFxThread(() -> {
    locked.set(settings.isLockedByDefault());
    // The alignment comparison below must run before alignment is reassigned, otherwise a changed
    // alignment would never trigger chart.relayout().
    refreshBars();
    if (chartPanel != null) {
      if (alignment != settings.getAlignment()) {
        chartPanel.relayout(); // restore margins
      }
    }
    alignment = settings.getAlignment();
    tifProperty.set(settings.getDefaultTif());
  });

  /**
   * True only while clearDomNotes removes labels, and reset in a finally block; package-visible so
   * other classes in the package can read it.
   */
  boolean updatingNotes = false;

  /**
   * Receives P&L pushes for the subscribed instrument and account, and recomputes price movement
   * for the active ticker each time.
   */
  private PlUpdateListener plListener = (instr, accountId, pl) -> {
    plProperty.set(pl);
    priceMovementProperty.set(Positions.getPriceMovement(getActiveTicker(), getAccount()));
  };

  /**
   * On account change, re-registers the P&L listener under the new lead account's id and refreshes
   * the data state.
   */
  private ChangeListener accountListener = (v, old, val) -> {
    resubscribePl();
    refreshDataState();
  };
  /**
   * Attached to contractProperty, not instrumentProperty; the first value is the previous
   * contract, so the quantity resets to the instrument default only when a contract was already
   * set, and the first contract keeps the quantity restored from settings.
   */
  private ChangeListener instrumentListener = (v, instr1, instr2) -> {
    MWInstrument instr = (MWInstrument) instr1;
    resubscribePl();
    // only set if we already have an instrument. Otherwise we will set it when it is set to something
    if (instr != null) {
      quantityProperty.set(getDefaultQuantity());
    }
    refreshDataState();
  };

  /**
   * Registered with ExitStrategy so that changes to the strategy list refresh this panel's data
   * state.
   */
  private UpdateListener updateListener = () -> refreshDataState();

  /**
   * Added to each chart context by updateNotes and removed from each one in destroy.
   */
  private DrawListener noteListener = new DomDrawListener(this);

  /** Redraws the quote when the chart's drawing changes; added in the constructor, removed in destroy. */
  private ChangeListener contextListener = (v, old, newVal) -> onDrawChanged(v, (DrawingPanel) old, (DrawingPanel) newVal);


  /**
   * Standalone DOM: no chart, so the instrument selector is shown and the instrument is set
   * directly.
   */
  public DomPanel(MWInstrument instr) {
    this((Chart) null, instr);
  }

  /**
   * Step order matters: the table and model come first, account binding precedes the buttons, and
   * the ticker and instrument listeners are added before the chart binding or setInstrument so
   * that the first values reach them. The contract listener is added after those, so the initial
   * contract does not reset the quantity.
   */
  public DomPanel(Chart panel, MWInstrument instr) {
    setMinWidth(scaled(300));
    // The preferred width applies only in chart mode and is not scaled, unlike the minimum width.
    if (panel != null) setPrefWidth(478);
    this.chartPanel = panel;

    domTable = new TablePane();
    domHandler = new LadderTable(settings, domTable);
    domTable.setTable(domHandler);

    // Escape only turns the escape toggle off when it is on; consuming the event keeps the key
    // from reaching parent nodes in that case.
    setOnKeyPressed(e -> {
      if (e.getCode() == KeyCode.ESCAPE && escapeToggle.enabledProperty().get()) {
        escapeToggle.enabledProperty().set(false);
        e.consume();
      }
    });

    // Create accounts node/selector/bindings
    accountBox = new AccountSelector();
    accountBox.instrumentProperty().bind(instrumentProperty);

    // Set account from parent chart
    if (panel != null) {
      // Replaces the field with the chart's own property object so that account selection is
      // shared with the chart; this must precede bindBidirectional below, or the selector would
      // bind to the discarded property.
      accountProperty = panel.accountProperty();
    }
    else { // if global dom then set the account to the first on the list if available
      // Global DOM defaults to the first listed account; with an empty list the account stays
      // null.
      ObservableList items = accountBox.getItems();
      if (items.size() > 0) {
        accountProperty.set((Account) items.get(0));
      }
    }
    accountBox.valueProperty().bindBidirectional(accountProperty);
    // select the current account
    if (accountProperty.get() != null) {
      accountBox.selectAccount((Account) accountProperty.get());
    }
    // Added after the initial selection so that setting up the first account does not trigger a
    // P&L resubscription.
    accountBox.valueProperty().addListener(accountListener);

    quantityBox = new QuantityPanel(instrumentProperty, quantityProperty, exitsEnabled);
    quickSizeBar = new QuantitySelector(instrumentProperty, quantityProperty, exitsEnabled);
    exitStrategyPanel = new ExitStrategyPanel(this);

    // Shared padding style for every bottom-bar action button.
    String PAD = "-fx-padding: 0.333333em;";
    cancelAllButton = createStyledButton("BTN_CANCEL_ALL", e -> OrderActions.cancelAll(getTradingInstrument(), getAccount(), this));
    cancelAllButton.setMinWidth(scaled(80));
    cancelAllButton.setStyle(PAD);

    flattenButton = createButton("BTN_FLATTEN", e -> run(() ->
        AccountService.flattenPosition(getAccount(), getTradingInstrument(), true, this)));
    flattenButton.setMinWidth(scaled(65));
    flattenButton.setStyle(PAD);

    flattenAllButton = createStyledButton("BTN_FLATTEN_ALL", e -> OrderActions.flattenAll(getTradingInstrument(), getAccount(), this));
    flattenAllButton.setMinWidth(scaled(75));
    flattenAllButton.setStyle(PAD);

    reverseButton = createButton("BTN_REVERSE", e -> run(() ->
        AccountService.reversePosition(getAccount(), getTradingInstrument(), this)));
    reverseButton.setMinWidth(scaled(70));
    reverseButton.setStyle(PAD);

    // Entry buttons read quantity, TIF and exit strategy at click time and send orders against the
    // active ticker, which may be the next contract, while cancel/flatten use the trading
    // instrument.
    buyMktButton = createBuyButton("BTN_BUY_MKT", e ->
        AccountService.buyMarket(getActiveTicker(), getAccount(), quantityBox.getQuantityValue(), getTif(), getExitStrategy(), this));
    buyMktButton.setMinWidth(scaled(75));
    buyMktButton.setStyle(PAD);

    sellMktButton = createSellButton("BTN_SELL_MKT", e ->
        AccountService.sellMarket(getActiveTicker(), getAccount(), quantityBox.getQuantityValue(), getTif(), getExitStrategy(), this));
    sellMktButton.setMinWidth(scaled(70));
    sellMktButton.setStyle(PAD);

    buyBidButton = createBuyButton("BTN_BUY_BID", e ->
        AccountService.buyAtBid(getActiveTicker(), getAccount(), quantityBox.getQuantityValue(), getTif(), 0, getExitStrategy(), this));
    buyBidButton.setMinWidth(scaled(75));
    buyBidButton.setStyle(PAD);

    sellAskButton = createSellButton("BTN_SELL_ASK", e ->
        AccountService.sellAtAsk(getActiveTicker(), getAccount(), quantityBox.getQuantityValue(), getTif(), 0, getExitStrategy(), this));
    sellAskButton.setMinWidth(scaled(70));
    sellAskButton.setStyle(PAD);

    breakEvenButton = createButton("BTN_BREAK_EVEN", e -> run(() ->
        AccountService.breakEven(getAccount(), getTradingInstrument(), 0, this)));
    breakEvenButton.setMinWidth(scaled(65));
    breakEvenButton.setStyle(PAD);

    escapeToggle = new EscapeToggle();

    // Not placed in the toolbar; updateBottomBar shows it when the toolbar is hidden (settings
    // "tb" false) so that preferences stay reachable.
    prefsButton = createIconButton(Icon.PREFERENCES, "DOM_PREFERENCES", e -> openSettings());

    // Toolbar contents differ by mode: the instrument selector appears only standalone, and the
    // scale-to-price toggle and close button only with a chart.
    ArrayList objs = new ArrayList();
    objs.add(createSpacer(2));
    if (panel == null) {
      instrumentBox = new InstrumentSelector(instrumentProperty);
      instrumentBox.setMinWidth(scaled(80));
      instrumentBox.setPrefWidth(scaled(100));
      objs.add(instrumentBox);
      objs.add(createSpacer(2));
    }
    objs.add(quantityBox);
    if (panel != null) {
      objs.add(createIconToggle(Icon.LINK_DOCK, "SCALE_PRICE_DOM", scaleToPrice));
    }
    objs.add(createSeparator());
    objs.add(escapeToggle);
    objs.add(createIconButton(Icon.ERASER_TOOL, "CLEAR_NOTES", e -> getHostNode().showConfirm("TITLE_CLEAR_NOTES", "MSG_CLEAR_NOTES", r -> resetNotes())));
    objs.add(createIconButton(Icon.REFRESH_DATA, "RESET_AT_BID_ASK_COLUMNS", e -> domHandler.clearBidMaps()));
    // With apply-to-all, repaints every DOM returned by the registry for a null instrument;
    // otherwise only this one.
    objs.add(createIconButton(Icon.CENTER, "CENTER_DOM", e -> {
      if (settings.isApplyToAll()) {
        for (DomPanel dom : (List<DomPanel>) DomRegistry.getDomPanels((MWInstrument) null)) {
          dom.refreshTable();
        }
      } else {
        refreshTable();
      }
    }));
    objs.add(createIconPairToggle(Icon.LOCK, Icon.UNLOCK, "LOCK_DOM", locked));
    objs.add(new ActionBar(this));
    objs.add(createIconButton(Icon.PREFERENCES, "DOM_PREFERENCES", e -> openSettings()));
    objs.add(new ColumnMenuButton(domHandler, null));
    if (panel != null) {
      objs.add(createIconButton(Icon.CLOSE, "CLOSE_PANEL", e -> panel.setOpen(false)));
    }
    toolBar.getItems().setAll(objs);

    // Persists the flag as "tb" and rebuilds both bars, since the bottom bar hosts the preferences
    // button when the toolbar is hidden.
    toolBarVisible.addListener((v, old, val) -> {
      settings.set("tb", val);
      settings.notifyUpdated();
      updateTopBar();
      updateBottomBar();
    });

    // Standalone only: the instrument change looks up a live ticker; in chart mode tickerProperty
    // is bound to the chart instead.
    instrumentProperty.addListener((v, old, instrument) -> {
      if (panel == null) {
        tickerProperty.set(LiveTicker.get((MWInstrument) instrument));
      }
    });

    // The ticker is cached and the contract resolved even when unsubscribed, but the ladder
    // receives the ticker only while subscribed. The finally block guarantees endUpdate pairs with
    // beginUpdate even if setTicker throws.
    tickerProperty.addListener((v, old, ticker) -> {
      this.ticker = (Ticker) ticker;
      resolveContract();
      if (!isSubscribed()) return;
      try {
        AccountService.beginUpdate();
        domHandler.setTicker((Ticker) ticker);
      } finally {
        AccountService.endUpdate();
      }
      scheduleRelayout();
    });

    // Unsubscribing clears chart overlays, detaches the ladder from the ticker and removes DOM
    // labels; subscribing reattaches the cached ticker and schedules a position refresh.
    subscribed.addListener((v, old, sub) -> {
      if (getInstrument() == null) return;
      if (!sub) {
        refreshDrawings();
      }
      if (ticker != null) {
        try {
          AccountService.beginUpdate();
          if (sub) domHandler.setTicker(ticker);
          else domHandler.setTicker(null);
        } finally {
          AccountService.endUpdate();
        }
      }
      if (!sub) clearDomNotes();
      else scheduleRelayout();
    });

    if (panel != null) {
      instrumentProperty.bind(panel.instrumentProperty());
      tickerProperty.bind(panel.tickerProperty());
      contractProperty.bind(panel.contractProperty());
    } else {
      setInstrument(instr);
    }

    // Persists as "qs"; updateTopBar reads the settings key rather than this property, so the
    // write must happen before the bar is rebuilt.
    quickSizeVisible.addListener((v, old, val) -> {
      settings.set("qs", val);
      UIUtil.runOnFxThread(() -> updateTopBar());
    });

    // Only the initial P&L subscription; later account or contract changes go through
    // resubscribePl.
    if (getAccount() != null) {
      Positions.addPLListener(getTradingInstrument(), getAccountId(), plListener);
    }

    // Saves the strategy by id (null clears it) and pushes it to the chart's property so that
    // chart and DOM stay in step.
    exitStrategyProperty.addListener((v, old, strategy) -> {
      settings.set("exitStrategy", strategy == null ? null : ((ExitStrategy) strategy).getId());
      if (panel != null) {
        panel.exitStrategyProperty().set(strategy);
      }
      refreshDataState();
    });

    locked.set(settings.isLockedByDefault());

    cursorProperty.addListener((v, old, cursorProvider) -> {
      if (cursorProvider == null) domTable.setCursor(null);
      else domTable.setCursor(((CursorProvider) cursorProvider).getCursor());
    });

    // Initialised before its listener is added, so loading the default does not write it straight
    // back to settings.
    tifProperty.set(settings.getDefaultTif());
    tifProperty.addListener((v, old, tif) -> settings.setDefaultTif((TIF) tif));
    quantityProperty.addListener((v, old, val) -> settings.set("quantity", val));
    // Persists the flag; in chart mode, turning it on redraws the quote and turning it off clears
    // the overlays.
    scaleToPrice.addListener((v, old, val) -> {
      settings.set("scalePrice", val);
      if (panel == null) return;
      if (val) {
        UIUtil.runOnFxThread(() -> redrawQuote(panel.getDrawing()));
      } else {
        refreshDrawings();
      }
    });
    if (panel != null) {
      panel.contextProperty().addListener(contextListener);
    }
    contractProperty.addListener(instrumentListener);
    ExitStrategy.addListener(updateListener);

    setCenter(domTable);
    // In the modern layout the bottom bar depends on panel width, so it is rebuilt on every width
    // change; the classic layout is built once here.
    if (!AccountState.isClassicLayout()) this.widthProperty().addListener((v, old, val) -> updateBottomBar());
    else updateBottomBar();
    updateTopBar();

    settings.addListener(settingsRefresh);
    if (panel != null) {
      // Redraws the quote once the panel is placed in a scene, when the chart geometry used by
      // isInView becomes available.
      sceneProperty().addListener((o, old, scene) -> {
        if (scene != null) UIUtil.runOnFxThread(() -> redrawQuote(panel.getDrawing()));
      });
    }

    locked.addListener((v, old, val) -> settings.setLocked(val));
    domHandler.setPanel(this);
    domHandler.addTableListener(scrollListener);

    alignment = settings.getAlignment();

    crossTradeEnabled.addListener((v, old, val) -> resolveContract());
    // Each listener registered here is removed in destroy; without that the registries would keep
    // calling into a dead panel.
    Positions.addListener(this);
    Positions.addListener(refreshPositions);
    OrderDirectory.addListener(refreshLater);

    // First position refresh, 100 ms later, to fill the position, average price and P&L
    // properties.
    scheduleRelayout();
  }

  /**
   * Opens a new SettingsDialog on the shared settings each time it is called.
   */
  public void openSettings() {
    new SettingsDialog(settings, this).show();
  }

  /**
   * Null guard because the model may already be gone while other DOMs iterate the registry.
   */
  public void refreshTable() {
    if (domHandler == null) return;
    domHandler.scheduleRepaint();
  }

  EscapeToggle getEscapeToggle() {
    return escapeToggle;
  }


  /**
   * If <code>true<code> then we are linked to a chart, otherwise we are a global DOM.
   */
  boolean hasChart() {
    return chartPanel != null;
  }

  /**
   * Standalone example: with cross-trade on and an expiring instrument whose next contract exists,
   * the contract becomes that next contract; otherwise it equals the instrument.
   */
  private void resolveContract() {
    // if linked to chart then the chart handles it
    if (chartPanel != null) return;
    MWInstrument instrument = getInstrument();
    if (isCrossTrade() && SymbolUtil.isExpiring(instrument)) {
      MWInstrument next = SymbolUtil.nextContract(instrument);
      if (next != null) {
        contractProperty.set(next);
        return;
      }
    }
    contractProperty.set(instrument);
  }

  @Override
  public Ticker getTicker() {
    return this.ticker;
  }

  /**
   * Returns null after destroy; with no selection it falls back to the first listed account, and
   * to null when the list is empty.
   */
  @Override
  public Account getAccount() {
    if (destroyed) return null;
    Account account = accountBox.getSelectedAccount();
    if (account != null) return account;
    ObservableList items = accountBox.getItems();
    if (items.size() > 0) {
      return (Account) items.get(0);
    }
    return null;
  }

  /**
   * Lead account of the current account, or null when there is no account; used for order and
   * cancel checks.
   */
  private Account getCurrentLeadAccount() {
    Account a = getAccount();
    return a == null ? null : a.getLeadAccount();
  }

  /**
   * A drawing that is not ready yet gets a ChartRedrawTask after 500 ms instead of an immediate
   * redraw; a null new drawing is ignored.
   */
  private void onDrawChanged(Object v, DrawingPanel old, DrawingPanel panel) {
    if (panel == null) return;
    if (panel.isReady()) {
      UIUtil.runOnFxThread(() -> redrawQuote(panel));
    } else {
      UIUtil.runDelayed(new ChartRedrawTask(this, panel), 500);
    }
  }

  /**
   * Ignores duplicates so that each node is updated once per updateButtonStates pass.
   */
  @Override
  public void addDisableNode(Node n) {
    if (!disableNodes.contains(n)) {
      disableNodes.add(n);
    }
  }

  @Override
  public Chart getChart() {
    return chartPanel;
  }

  @Override
  public float getQuantity() {
    return quantityProperty.get();
  }

  @Override
  public TIF getTif() {
    return (TIF) tifProperty.get();
  }

  @Override
  public ExitStrategy getExitStrategy() {
    return (ExitStrategy) exitStrategyProperty.get();
  }

  @Override
  public ObjectProperty exitStrategyProperty() {
    return exitStrategyProperty;
  }

  @Override
  public FloatProperty quantityProperty() {
    return quantityProperty;
  }

  @Override
  public BooleanProperty exitsEnabledProperty() {
    return exitsEnabled;
  }

  @Override
  public ObjectProperty tifProperty() {
    return tifProperty;
  }

  @Override
  public ObjectProperty orderProperty() {
    return orderProperty;
  }

  @Override
  public FloatProperty positionSizeProperty() {
    return positionSizeProperty;
  }

  @Override
  public BooleanProperty scaleEnabledProperty() {
    return scaleEnabled;
  }

  @Override
  public FloatProperty avgPriceProperty() {
    return avgPriceProperty;
  }

  @Override
  public DoubleProperty plProperty() {
    return plProperty;
  }

  @Override
  public FloatProperty priceMovementProperty() {
    return priceMovementProperty;
  }

  @Override
  public ObjectProperty tickerProperty() {
    return tickerProperty;
  }

  /**
   * Returns the chart or DOM trading instrument.
   */
  public ObjectProperty instrumentProperty() {
    return instrumentProperty;
  }

  @Override
  public ObjectProperty contractProperty() {
    return contractProperty;
  }

  /**
   * Standalone: if the contract's active contract has a different key from the current ticker, a
   * live ticker for that contract is returned, so orders go to the rolled contract. Returns null
   * when no ticker is set.
   */
  @Override
  public Ticker getActiveTicker() {
    // If we are part of a chart use the same ticker as the chart does.
    if (chartPanel != null) return chartPanel.getTicker();

    Ticker ticker = getTicker();
    if (ticker == null) return ticker;
    MWInstrument instr = (MWInstrument) contractProperty.get();
    if (instr != null) instr = instr.getActiveContract();
    if (instr != null && !Util.compare(ticker.getKey(), instr.getKey())) return LiveTicker.get(instr);
    return ticker;
  }

  @Override
  public ExitAttach getExitAttach() {
    return settings.getDefaultExitAttach();
  }

  @Override
  public boolean isSimulated() {
    return settings.isSimulated();
  }

  public Align getAlignment() {
    return settings.getAlignment();
  }

  @Override
  public ObjectProperty accountProperty() {
    return accountProperty;
  }

  /**
   * Zero when no trading instrument is known yet.
   */
  private float getDefaultQuantity() {
    MWInstrument instr = getTradingInstrument();
    return instr == null ? 0 : instr.getDefaultQuantity();
  }

  /**
   * Removes every label whose name starts with "DOM:" from each chart drawing; only labels created
   * by updateNotes carry that prefix.
   */
  private void clearDomNotes() {
    if (chartPanel == null) return;
    updatingNotes = true;
    try {
      for (DrawingPanel panel : (List<DrawingPanel>) chartPanel.getDrawings()) {
        ChartContext ctx = panel.getChartContext();
        if (ctx == null) continue;
        for (LabelSource ls : (List<LabelSource>) ctx.getLabels()) {
          if (ls.getName().startsWith("DOM:")) {
            ctx.removeLabel(ls.getName());
          }
        }
      }
    } finally {
      updatingNotes = false;
    }
  }

  /**
   * Rebuilds chart labels from the ladder's order map: for each integer price key, only the last
   * entry is drawn, and only if its colour picker is enabled with a colour and its style is
   * enabled. Requires a chart and a subscription.
   */
  public void updateNotes() {
    if (chartPanel == null || !isSubscribed()) return;
    clearDomNotes();
    for (DrawingPanel panel : (List<DrawingPanel>) chartPanel.getDrawings()) {
      ChartContext ctx = panel.getChartContext();
      if (ctx == null) continue;
      Map map = domHandler.getOrderMap();
      MWInstrument instr = getInstrument();
      for (Integer price : (Set<Integer>) map.keySet()) {
        // Util.last can yield null; such prices are skipped.
        OrderEntry note = (OrderEntry) Util.last((List) map.get(price));
        if (note == null) continue;
        if (note.getColorPicker().isEnabled() && note.getColorPicker().getColor() != null && note.getStyle().isEnabled()) {
          Color c = note.getColorPicker().getValue();
          // The "DOM:" prefix plus order id lets clearDomNotes find and remove exactly these
          // labels.
          LabelSource ls = new LabelSource("DOM:" + note.getOrderId(), c, note.getStyle().getWidth(), note.getStyle().getDash());
          // Map keys are integer price ticks; priceFromInt converts them back to the instrument's
          // float price.
          float p = instr.priceFromInt(price);
          ls.setPrice(p);
          GuideSettings gs = ls.getGuide();
          gs.setPrice(p);
          gs.setLabelVisible(note.isLabelVisible());
          gs.setOpacity(note.getOpacity());
          gs.setLineStyle(settings.getLineStyle());
          ExtendedInfo lbl = settings.getLabelInfo();
          if (lbl.isEnabled()) {
            // A custom font is applied only when the label info setting is enabled; otherwise the
            // guide keeps its default.
            gs.setFont(new FontInfo(lbl.getFontName(), null, null, true));
          }
          gs.setLabelPosition(settings.getLabelPosition());
          gs.setColor(c);
          gs.setExtend(note.isExtended());
          ctx.addLabel(ls);
        }
      }
      // Add note listener
      ctx.addDrawListener(noteListener);
      // Refresh makes the context repaint with the newly added labels.
      ctx.refresh();
    }
  }

  /**
   * Returns <code>true</code> if the ticker is a replay instrument
   */
  private boolean isReplayInstrument() {
    // False when no ticker is set or the ticker is not an InstrumentImpl.
    if (ticker == null || !(ticker instanceof InstrumentImpl)) return false;
    return ((InstrumentImpl) ticker).isReplay();
  }

  /**
   * Clears the ladder's order entries first, then the chart labels built from them.
   */
  public void resetNotes() {
    domHandler.clearOrders();
    clearDomNotes();
  }

  @Override
  public void destroy() {
    // Idempotent: a second call returns immediately because of the flag.
    if (destroyed) return;
    destroyed = true;
    OrderDirectory.removeListener(refreshLater);
    settings.removeListener(settingsRefresh);
    Positions.removeListener(this);
    Positions.removeListener(refreshPositions);
    // Releases nodes handed in through addDisableNode before the references are dropped.
    for (Node n : (List<Node>) disableNodes) {
      UIUtil.release(n);
    }
    ExitStrategy.removeListener(updateListener);
    if (domHandler != null) domHandler.destroy();
    detach(this);
    contractProperty.removeListener(instrumentListener);
    instrumentProperty.unbind();
    contractProperty.unbind();
    if (instrumentBox != null) {
      instrumentBox.selectedProperty().unbindBidirectional(instrumentProperty);
      instrumentBox.destroy();
    }
    accountBox.valueProperty().unbindBidirectional(accountProperty);
    accountBox.valueProperty().removeListener(accountListener);
    accountBox.destroy();
    Positions.removePLListener(plListener);
    quickSizeBar.destroy();
    quantityBox.destroy();
    cursorProperty.unbind();
    quickSizeVisible.unbind();
    tickerProperty.unbind();
    toolBarVisible.unbind();
    locked.unbind();
    scaleToPrice.unbind();
    if (chartPanel != null) {
      chartPanel.contextProperty().removeListener(contextListener);
      for (DrawingPanel panel : (List<DrawingPanel>) chartPanel.getDrawings()) {
        ChartContext ctx = panel.getChartContext();
        if (ctx == null) continue;
        ctx.removeDrawListener(noteListener);
      }
    }
    // References are nulled after the listener removals above, which still need them.
    instrumentBox = null;
    chartPanel = null;
    accountBox = null;
    quickSizeBar = null;
    quantityBox = null;
    if (plBar != null) {
      plBar.destroy();
    }
    plBar = null;
    if (positionBar != null) {
      positionBar.destroy();
    }
    positionBar = null;
    if (spreadBar != null) {
      spreadBar.destroy();
    }
    spreadBar = null;
  }

  @Override
  public OrderExpiry getOrderExpiry() {
    return (OrderExpiry) settings.getEnum("orderExpiry");
  }

  /**
   * The account id is saved only for a global DOM with a non-replay account; "scalePrice" only in
   * chart mode when on; "crossTrade" only standalone when on.
   */
  @Override
  public String toJSON() {
    Map settingsJson = settings.toJson();
    Account account = getAccount();
    // only for global DOM with non-Replay accounts
    if (chartPanel == null) {
      if (account != null && !account.isReplay()) {
        settingsJson.put("accountID", account.getAccountID());
      }
    }

    if (chartPanel != null) {
      if (scaleToPrice.get()) {
        settingsJson.put("scalePrice", true);
      }
    } else if (isCrossTrade()) {
      settingsJson.put("crossTrade", true);
    }
    return JsonUtil.toJson(settingsJson);
  }

  @Override
  public void fromJSON(JSONObject json) {
    if (json == null) return;
    // JSON without a "version" key is read as the older DOMSettings format, copied into the
    // current settings and announced through notifyUpdated.
    if (!json.has("version")) {
      // convert
      DOMSettings domSettings = new DOMSettings();
      domSettings.fromJSON(json);
      domSettings.copyTo(settings);
      settings.notifyUpdated();
    } else {
      settings.fromJson(json.toMap());
    }

    // The account is restored only for non-replay tickers, and only if the saved id still resolves
    // to an existing account.
    if (!isReplayInstrument()) {
      String accountId = json.str("accountID");
      if (!Util.isEmpty(accountId) && AccountService.findAccount(accountId) != null) {
        accountBox.selectAccount(AccountService.findAccount(accountId));
      }

    }
    MWInstrument instrument = getInstrument();
    // TIF priority: the saved "tif" setting, else the instrument's default, else GTC when no
    // instrument is known.
    TIF tif = instrument == null ? TIF.GTC : instrument.getDefaultTIF();
    if (settings.has("tif")) tif = settings.getDefaultTif();
    tifProperty.set(tif);
    // Quantity defaults to 1; a saved 0 falls back to the instrument default and is then raised to
    // the minimum. Example: saved 0.5 with minimum 1 gives 1.
    float quantity = (float) settings.getDouble("quantity", 1);
    if (quantity == 0) {
      quantity = getDefaultQuantity();
    }
    if (instrument != null && quantity < instrument.getMinQuantity()) {
      quantity = instrument.getMinQuantity();
    }
    quantityProperty.set(quantity);

    if (settings.has("exitStrategy")) {
      String exitId = (String) settings.get("exitStrategy");
      exitStrategyProperty.set(ExitStrategy.getById(exitId));
    }

    if (json.has("scalePrice")) {
      scaleToPrice.set(json.is("scalePrice"));
    }
    if (json.has("crossTrade")) {
      crossTradeEnabled.set(json.is("crossTrade"));
    }
    // Bars and notes are rebuilt after all values are restored, and the alignment baseline is
    // reset so that settingsRefresh does not relayout needlessly.
    refreshBars();
    updateNotes();
    alignment = settings.getAlignment();
  }

  void refreshBars() {
    // Runs on the FX thread because both methods replace child nodes of this pane.
    UIUtil.runOnFxThread(() -> {
      updateTopBar();
      updateBottomBar();
    });
  }

  /**
   * Empty map when no chart or drawing is attached; otherwise the drawing's status map.
   */
  Map getNoteMap() {
    DrawingPanel panel = chartPanel == null ? null : chartPanel.getDrawing();
    if (panel == null) return Collections.emptyMap();
    return panel.getStatusMap();
  }

  /**
   * The width is applied before fromJSON so the host or chart relays out at the saved size; any
   * parse error is printed and the current settings are kept.
   */
  public void loadSettings(String json) {
    try {
      JSONObject settingsObj = new JSONObject(json);
      // if we have a width then update it here too
      if (settingsObj.has("width")) {
        setWidth(settingsObj.getDouble("width"));
        if (chartPanel != null) chartPanel.relayout();
        else if (getHostNode() instanceof DomDrawable) getHostNode().setWidth(settingsObj.getDouble("width"));
      }
      fromJSON(settingsObj);
      if (chartPanel != null) chartPanel.relayout();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public BooleanProperty lockedProperty() {
    return locked;
  }

  /**
   * Returns <code>true<code> if the contract is automatically transferred to the
   * next non-expired contract.
   */
  public boolean isCrossTrade() {
    return crossTradeEnabled.get();
  }

  public void setCrossTrade(boolean tb) {
    crossTradeEnabled.set(tb);
  }

  /**
   * Derived from the ticker, not from instrumentProperty, so it stays null until a ticker has
   * arrived.
   */
  public MWInstrument getInstrument() {
    return ticker == null ? null : ticker.getInstrument();
  }

  public void setInstrument(MWInstrument instr) {
    instrumentProperty.set(instr);
  }

  public Map getSettingsMap() {
    return settings.toJson();
  }

  /**
   * Falls back to the account found for the instrument, and always returns the lead account's id,
   * or null.
   */
  public String getAccountId() {
    Account a = this.getAccount();
    if (a == null) a = AccountService.findAccountFor(getInstrument());
    if (a == null) return null;
    a = a.getLeadAccount();
    return a == null ? null : a.getAccountID();
  }

  public BooleanProperty toolBarVisibleProperty() {
    return toolBarVisible;
  }

  public BooleanProperty quickSizeVisibleProperty() {
    return quickSizeVisible;
  }

  public boolean isSubscribed() {
    return subscribed.get();
  }

  public void setSubscribed(boolean sub) {
    subscribed.set(sub);
  }

  public BooleanProperty subscribedProperty() {
    return subscribed;
  }

  public void onInit() {

  }

  /**
   * isRelevantPosition returns false for this panel's own instrument and account, so the refresh
   * is scheduled only for matching, still-open positions.
   */
  @Override
  public void onPositionOpened(Position pos) {
    if (!isRelevantPosition(pos) && !pos.isClosed()) {
      scheduleRelayout();
    }
  }

  @Override
  public void onPositionChanged(Position pos) {
    // Returns early for positions of other instruments or accounts; matching ones trigger a
    // delayed refresh.
    if (isRelevantPosition(pos)) return;
    scheduleRelayout();
  }

  @Override
  public void onPositionClosed(Position pos) {
    if (isRelevantPosition(pos)) return;
    scheduleRelayout();
  }

  @Override
  public void onPositionUpdated(Position pos) {
    if (isRelevantPosition(pos)) return;
    scheduleRelayout();
  }

  /**
   * Delays refreshPositions by 100 ms through the scheduler instead of refreshing inline.
   */
  private void scheduleRelayout() {
    Scheduler.schedule(refreshPositions, 100);
  }

  public void refreshOrders() {
    domHandler.refreshRows();
  }

  public void redrawOrders() {
    domHandler.refreshRows();
  }

  /**
   * Clears the ladder's bid/ask maps so account-dependent rows are rebuilt.
   */
  public void updateAccountRows() {
    domHandler.clearBidMaps();
  }

  /**
   * Null when no chart or drawing is attached; otherwise the drawing's highlight at that price.
   */
  DOMHighlight getHighlightAt(float price) {
    DrawingPanel drawing = chartPanel == null ? null : chartPanel.getDrawing();
    if (drawing == null) return null;
    return drawing.findHighlight(price);
  }

  /**
   * Copies the settings of the current ticker to the given instrument.
   */
  public void transferSettings(MWInstrument instr2) {
    // Does nothing without a ticker or when no settings are stored under the ticker's key;
    // otherwise stores a copy under the target instrument's key.
    Ticker ticker = this.ticker;
    if (ticker == null) return;
    Map settingsMap = (Map) settings.getInstrumentSettings().get(ticker.getKey());
    if (Util.isEmpty(settingsMap)) return;
    settings.getInstrumentSettings().put(instr2.getKey(), Util.copy(settingsMap));
  }

  /**
   * The scene cursor changes through UIUtil.invoke and is skipped when the panel has no scene; the
   * table cursor changes later through cursorProperty.
   */
  @Override
  public void setWaiting(boolean wait) {
    UIUtil.invoke(() -> {
      if (this.getScene() == null) return;
      this.getScene().setCursor(wait ? Cursor.WAIT : null);
    });
    UIUtil.runLater(() -> cursorProperty.set(wait ? com.melsanex.common.Enums.Cursor.WAIT : null));
  }

  /**
   * Falls back to the id itself when no button matches.
   */
  String getButtonText(String id) {
    Button b = getButtonById(id);
    return b == null ? id : b.getText();
  }

  /**
   * These ids are the entries of the settings "buttons" list that updateBottomBar turns into
   * buttons.
   */
  Button getButtonById(String id) {
    switch (id) {
      case "cancelAll":
        return cancelAllButton;
      case "flatten":
        return flattenButton;
      case "flattenAll":
        return flattenAllButton;
      case "reverse":
        return reverseButton;
      case "buyMkt":
        return buyMktButton;
      case "sellMkt":
        return sellMktButton;
      case "buyBid":
        return buyBidButton;
      case "sellAsk":
        return sellAskButton;
      case "breakEven":
        return breakEvenButton;
      default:
        return null;
    }
  }

  private void updateTopBar() {
    // Four cases: toolbar only, quick-size only, both stacked in a VBox with the toolbar on top,
    // or no top node at all.
    boolean tb = settings.isShowToolBar();
    boolean qs = settings.is("qs");
    if (tb && !qs) setTop(toolBar);
    else if (qs && !tb) setTop(quickSizeBar);
    else if (tb && qs) setTop(new VBox(toolBar, quickSizeBar));
    else setTop(null);
  }

  private void updateBottomBar() {
    if (!AccountState.isClassicLayout()) {
      // Width threshold example: base 400, minus 50 without spread, 100 without P&L and 100
      // without the account choice. With spread and account shown but P&L hidden it is 300, so a
      // 280-wide panel drops the account from the row and moves it into the button flow.
      double width = getWidth();
      Node node = null;
      if (positionBar == null) positionBar = new BidAskPanel(this);
      if (plBar == null) plBar = new PlBar(this);
      if (spreadBar == null) spreadBar = new SpreadBar(this);
      HBox pos = createRow(positionLabel, positionBar);
      HBox pl = createRow(pnlLabel, plBar);
      boolean showAccount = settings.is("showAccountChoice");
      int w = 400;
      // compute the width based on the settings
      if (!settings.is("showSpread")) w -= 50;
      if (!settings.is("showPl")) w -= 100;
      if (!showAccount) w -= 100;
      HBox bar;
      if (width < w) {
        bar = createRow(pos, pl, spreadBar);
      } else {
        bar = createRow(accountBox, pos, pl, spreadBar);
      }
      // In the narrow case the account selector is not in the row, so this removal has no effect
      // there.
      if (!showAccount) {
        bar.getChildren().remove(accountBox);
      }
      if (!settings.is("showSpread")) {
        bar.getChildren().remove(spreadBar);
      }
      if (!settings.is("showPl")) {
        bar.getChildren().remove(pl);
      }
      bar.setAlignment(Pos.CENTER);
      bar.setPadding(insets(3, 0, 3, 0));
      List buttonList = new ArrayList();
      if (width < w && showAccount) buttonList.add(accountBox);
      if (settings.is("showButtons")) {
        for (String b : (List<String>) settings.get("buttons")) {
          Button button = getButtonById(b);
          if (button != null) buttonList.add(button);
        }
      }
      // With the toolbar hidden, the preferences button goes into the info row when there are no
      // action buttons, and into the button flow otherwise.
      if (!settings.is("tb")) { // show global settings button here
        if (buttonList.isEmpty()) {
          bar.getChildren().add(prefsButton);
        } else {
          buttonList.add(prefsButton);
        }
      }
      List nodes = Util.list(bar);
      // The button flow pane is added only when at least one button was collected.
      if (!Util.isEmpty(buttonList)) {
        FlowPane pane = new FlowPane(5, 5, (Node[]) buttonList.toArray(new Node[0]));
        pane.setPadding(insets(2, 5, 2, 5));
        pane.setAlignment(Pos.CENTER);
        nodes.add(pane);
      }
      if (settings.is("showExitStrategies")) {
        nodes.add(exitStrategyPanel);
      }

      setBottom(new VBox((Node[]) nodes.toArray(new Node[0])));
    } else {
      // Classic layout: when the bottom panel is enabled, earlier disable-node registrations are
      // released and cleared before each widget builds its node.
      BottomPanelSettings bs = settings.getBottomPanelSettings();
      VBox bottom = new VBox();
      boolean hasExitStrategy = false;
      if (settings.isBottomPanelEnabled()) {
        for (Node n : (List<Node>) disableNodes) {
          UIUtil.release(n);
        }
        disableNodes.clear();
        for (BottomPanelWidget widget : (List<BottomPanelWidget>) bs.getWidgets()) {
          if (widget.hasWidgetType(TPWidget.EXIT_STRATEGY)) hasExitStrategy = true;
          Node node = widget.createNode(this);
          if (node != null) bottom.getChildren().add(node);
        }
        BorderPane.setMargin(bottom, insets(0, 0, 2, 0));
      }
      // Without an exit-strategy widget, including when the bottom panel is disabled, the saved
      // strategy is cleared and exits are switched off.
      if (!hasExitStrategy) {
        settings.set("exitStrategy", null);
        exitStrategyProperty.set(null);
        exitsEnabled.set(false);
      }

      setBottom(bottom);
      updateButtonStates();
    }
  }

  /**
   * Uses the lead account for all figures; the average price is rounded to the instrument's tick
   * before being stored.
   */
  private void refreshPosition() {
    if (destroyed) return;
    MWInstrument instr = getTradingInstrument();
    Account account = getAccount();
    if (instr == null || account == null) return;
    Account lead = account.getLeadAccount();
    avgPriceProperty.set(instr.round(Positions.getAvgPrice(instr, lead)));
    positionSizeProperty.set(Positions.getPosition(instr, lead));
    plProperty.set(Positions.getPL(instr, lead));
    priceMovementProperty.set(Positions.getPriceMovement(getActiveTicker(), lead));
    domHandler.refreshDepth();
  }

  /**
   * Despite its name, returns false only when the position's instrument matches this panel and its
   * account id equals the lead account's id; null positions, a destroyed panel or no account all
   * return true.
   */
  private boolean isRelevantPosition(Position pos) {
    if (pos == null || destroyed) return true;
    Account a = getAccount();
    if (a == null) return true;
    a = a.getLeadAccount();
    if (matchesInstrument(pos.getInstrument()) && Util.compare(pos.getAccountID(), a.getAccountID())) {
      return false;
    }
    return true;
  }

  /**
   * Compares by reference against both the ticker's instrument and the trading instrument.
   */
  private boolean matchesInstrument(MWInstrument instr) {
    if (instr == getInstrument()) return true;
    if (instr == getTradingInstrument()) return true;
    return false;
  }

  @Override
  public void updateButtonStates() {
    // Market and break-even need trading enabled; Cancel All needs cancellable orders; Flatten
    // needs open positions; Flatten All needs positions or orders (&& binds tighter than ||);
    // Reverse needs a non-zero position.
    if (destroyed) return;
    boolean tradeEnabled = AccountState.isTradingEnabled();
    buyMktButton.setDisable(!tradeEnabled);
    breakEvenButton.setDisable(!tradeEnabled);
    sellMktButton.setDisable(!tradeEnabled);
    boolean noOrders = Util.isEmpty(OrderActions.getCancellable(getTradingInstrument(), getCurrentLeadAccount()));
    cancelAllButton.setDisable(!tradeEnabled || noOrders);
    float pos = Positions.getPosition(getTradingInstrument(), getAccount());
    boolean noPositions = !Positions.hasOpenPositions(getTradingInstrument(), getAccount());
    flattenButton.setDisable(!tradeEnabled || noPositions);
    flattenAllButton.setDisable(!tradeEnabled || noPositions && noOrders);
    reverseButton.setDisable(!tradeEnabled || pos == 0f);
    boolean ad = isDisable();
    MWOrder order = (MWOrder) orderProperty.get();
    boolean hasCancel = false;
    MWInstrument instr = getTradingInstrument();
    if (instr != null) {
      List orders = OrderDirectory.getCancellableOrders(instr);
      Account acct = getCurrentLeadAccount();
      if (acct != null && acct.isReplay()) {
        // Iterates a copy so that removing other accounts' orders from the original list does not
        // break the loop.
        for (MWOrder o : new ArrayList<MWOrder>(orders)) { // only for replay
          if (o.getAccount() != acct) orders.remove(o);
        }
      }
      hasCancel = !Util.isEmpty(orders);
    }

    // Registered nodes are all disabled when isDisable() is true; otherwise a DisableAction stored
    // on the node decides, and nodes without one are re-enabled, with entry buttons following
    // their trade context's scaleEnabled flag.
    for (Node n : (List<Node>) disableNodes) {
      if (ad) {
        n.setDisable(true);
        continue;
      }
      ObservableMap map = n.getProperties();
      DisableAction da = (DisableAction) map.get("DISABLE_ACTION");
      if (da != null) {
        da.onDisable(n, this, order, pos, hasCancel);
        continue;
      }
      try {
        if (n.isDisable()) {
          TPWidget wt = (TPWidget) map.get("WIDGET_TYPE");
          if (wt != null && wt.isEntryButton()) {
            n.setDisable(!((TradeContext) map.get("TRADE_CONTEXT")).scaleEnabledProperty().get());
            continue;
          }
          n.setDisable(false);
        }
      } catch (Exception e) {
        // Exceptions whose message starts with "Spinner.disable" are ignored silently; any other
        // exception prints the node class and stack trace.
        if (e.getMessage() == null || !e.getMessage().startsWith("Spinner.disable")) {
          System.err.println(n.getClass().getName());
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Removes the old P&L registration first, then subscribes again only when both an account id and
   * a trading instrument exist.
   */
  private void resubscribePl() {
    Positions.removePLListener(plListener);
    String aid = getAccountId();
    MWInstrument instr = getTradingInstrument();
    if (!Util.isEmpty(aid) && instr != null) Positions.addPLListener(instr, aid, plListener);
    scheduleRelayout();
  }

  /**
   * Clears overlays and repaints each chart drawing that has a context; does nothing without a
   * chart.
   */
  private void refreshDrawings() {
    if (chartPanel == null) return;
    for (DrawingPanel panel : (List<DrawingPanel>) chartPanel.getDrawings()) {
      if (panel.getChartContext() == null) continue;
      panel.getChartContext().clearOverlays();
      panel.repaint();
    }
  }

  /**
   * Refreshes only when isInView confirms that the chart's visible rows overlap the ladder's
   * visible price range.
   */
  private void redrawQuote(DrawingPanel panel) {
    if (panel == null) return;
    if (!isInView(panel)) {
      return;
    }
    panel.refresh();
  }

  /**
   * Converts the vertical offset between the ladder table and the chart anchor into a price and
   * scrolls the ladder there. Example: ladder top at y 40 and chart anchor at y 10 give diff 30,
   * scrolled to ctx.toPrice(30).
   */
  public void alignToChart(DrawingPanel tp) {
    if (scaleToPrice.get() && tp != null) {
      ChartContext ctx = tp.getChartContext();
      if (ctx != null && ctx.getAnchorComponent() != null) {
        double yChart = UIUtil.convertPoint(0, 0, ctx.getAnchorComponent(), chartPanel == null ? tp : chartPanel.getCenter()).getY();
        double yDom = UIUtil.convertPoint(0, 0, domTable, this).getY();
        double diff = yDom - yChart;
        domHandler.scrollToPrice(ctx.toPrice(diff));
      }
    }
  }

  /**
   * False unless scale-to-price is on, the context has an anchor and the ladder cursor has a hover
   * row; it maps the chart row's top and bottom y into ladder prices and asks the context whether
   * that range is shown.
   */
  public boolean isInView(DrawingPanel tp) {
    if (scaleToPrice.get() && tp != null) {
      ChartContext ctx = tp.getChartContext();
      if (ctx != null && ctx.getAnchorComponent() != null) {
        if (((LadderCursor) domHandler.getCursor()).getHoverRow() == null) return false;
        double y1 = UIUtil.convertPoint(0, 0, ctx.getAnchorComponent(), chartPanel == null ? tp : chartPanel.getCenter()).getY();
        double y2 = y1 + ctx.getRowBounds().getHeight();
        double domY = UIUtil.convertPoint(0, 0, domTable, this).getY();
        double top = domHandler.getPriceAtY(y1 - domY);
        double bottom = domHandler.getPriceAtY(y2 - domY);
        return ctx.containsRange(bottom, top);
      }
    }
    return false;
  }

  public void focusInstrumentBox() {
    if (instrumentBox == null) return;
    UIUtil.runLater(() -> {
      // Rechecked inside runLater because destroy may null the selector before the task runs.
      if (instrumentBox != null) instrumentBox.requestFocus();
    });
  }
}
