/*
 * Builds a JavaFX order-book trading panel with a depth ladder table in the center, a toolbar and
 * quick-send bar on top, and a bottom bar of trading buttons or configurable widgets. All of it
 * acts on one instrument and one account. The panel is also the TradeContext its children read.
 * Instrument, ticker, account, quantity, TIF, exit strategy and position figures live in JavaFX
 * properties that listeners keep in step and write into the ladder settings. When hosted in a
 * chart, the panel binds instrument, ticker, selected instrument and account to that chart;
 * standalone, it drives them itself. Position events and context changes feed a 100 ms scheduled
 * refresh of position stats and button enablement. destroy detaches the global listeners the
 * constructor registers.
 */
package app.orderbook;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.Scheduler;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.ui.fx.CursorProvider;
import com.melsanex.common.util.JsonUtil;
import com.melsanex.platform.common.AccountState;
import com.melsanex.platform.common.ConfigSource;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.Enums.ConfigOption;
import com.melsanex.platform.common.Enums.ExitAttach;
import com.melsanex.platform.common.Enums.OrderExpiry;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.Enums.TPWidget;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.common.OrderActions;
import com.melsanex.platform.common.TradingPanel;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.ExitStrategy;
import com.melsanex.platform.databean.InstrumentImpl;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderBookSettings;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.Positions;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.databean.UpdateListener;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.SymbolUtil;
import com.melsanex.platform.ui.table.ColumnMenuButton;
import com.melsanex.platform.ui.table.TablePane;

import chart.Chart;
import chart.ExitStrategyPanel;
import controls.InstrumentSelector;
import controls.QuantityPanel;
import positions.PlUpdateListener;
import positions.PositionListener;
import app.trading.AccountSelector;
import app.trading.BidAskPanel;
import app.trading.DisableAction;
import app.trading.PlBar;
import app.trading.QuantitySelector;
import app.trading.SpreadBar;
import app.trading.TradeContext;
import bottompanel.BottomPanelSettings;
import bottompanel.BottomPanelWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class OrderBookPanel extends BorderPane implements TradingPanel, ConfigSource, TradeContext, PositionListener {
  /**
   * Obtained from GlobalSettings rather than built here. Writes made through set/notifyUpdated
   * reach its listeners, including settingsListener below.
   */
  private LadderSettings settings = GlobalSettings.getOrderBookSettings();
  /**
   * Wrapped in runLater so updateButtonStates touches the buttons on the FX thread, whatever
   * thread OrderDirectory notifies from.
   */
  private Runnable orderDirectoryListener = () -> UIUtil.runLater(() -> updateButtonStates());
  /**
   * The body that scheduleUpdate runs after its delay. Both updates go to the FX thread because
   * they set control states and bound properties.
   */
  private Runnable refreshTask = () -> UIUtil.runLater(() -> { updatePositionStats(); updateButtonStates(); });

  private DepthLadderTable orderBookModel;
  private TablePane table;
  private AccountSelector accountSelector;
  private Button flattenButton;
  private Button flattenAllButton;
  private Button buyMarketButton;
  private Button sellMarketButton;
  private Button buyBidButton;
  private Button sellAskButton;
  private Button cancelAllButton;
  private Button reverseButton;
  private Button preferencesButton;
  private Button breakEvenButton;
  private SpreadBar spreadPanel;
  private PlBar plPanel;
  private BidAskPanel bidAskPanel;
  private QuantityPanel quantityPanel;
  private QuantitySelector quickSendBar;
  private ToolBar toolBar = new ToolBar();
  private InstrumentSelector instrumentSelector;
  private ExitStrategyPanel exitStrategyPanel;
  private Spinner quantitySpinner;
  /**
   * Feedback guard. While code copies a settings value into the spinner, the spinner listener sees
   * this flag and does not schedule quantityUpdateTask, which would write the same value straight
   * back into settings.
   */
  private boolean updatingSpinner = false;
  /**
   * Nodes registered through addManagedNode, with duplicates ignored. updateButtonStates sets
   * their disabled state; destroy disposes them, and so does a widget-layout rebuild of the bottom
   * bar.
   */
  private List managedNodes = new ArrayList();
  /**
   * Its listener stores the value under the "tb" key and rebuilds both bars. updateTopBar and
   * updateBottomBar read the key, not this property.
   */
  private BooleanProperty toolBarVisible = new SimpleBooleanProperty(true);
  private BooleanProperty quickSendVisible = new SimpleBooleanProperty(true);
  private BooleanProperty compactMode = new SimpleBooleanProperty(false);
  private boolean destroyed = false;

  // Properties
  private Chart parentWindow = null;
  /**
   * Holds a cursor provider; its listener applies the provider's cursor to the table, or clears it
   * on null.
   */
  private ObjectProperty cursorProperty = new SimpleObjectProperty();

  // TradeContext
  private ObjectProperty instrumentProperty  = new SimpleObjectProperty();
  /**
   * The instrument orders are sent for. Standalone, resolveInstrument sets it to the displayed
   * instrument or to its cross instrument; with a parent chart it is bound to the chart's
   * property.
   */
  private ObjectProperty selectedInstrumentProperty = new SimpleObjectProperty();
  /**
   * Cache of instrumentProperty, kept current by the instrument listener in the constructor.
   */
  private MWInstrument instrument;
  /**
   * Replaced in the constructor by the parent chart's own property when a parent exists, so
   * account changes are shared with the chart.
   */
  private ObjectProperty accountProperty = new SimpleObjectProperty();
  private ObjectProperty tickerProperty = new SimpleObjectProperty();
  private Ticker ticker;
  private ObjectProperty exitStrategyProperty = new SimpleObjectProperty();
  private ObjectProperty tifProperty = new SimpleObjectProperty();
  private BooleanProperty autoExitProperty = new SimpleBooleanProperty(false);
  private FloatProperty quantityProperty = new SimpleFloatProperty();
  private FloatProperty positionProperty = new SimpleFloatProperty();
  private FloatProperty avgPriceProperty = new SimpleFloatProperty();
  private DoubleProperty plProperty = new SimpleDoubleProperty();
  private FloatProperty priceMovementProperty = new SimpleFloatProperty();
  private ObjectProperty orderProperty = new SimpleObjectProperty();
  private BooleanProperty canTradeProperty = new SimpleBooleanProperty(true);
  private BooleanProperty crossTrade = new SimpleBooleanProperty(false);

  // Respond to PL changes
  private PlUpdateListener plListener = (instrument1, s1, d) -> { plProperty.set(d); priceMovementProperty.set(Positions.getPriceMovement(getEffectiveTicker(), getSelectedLeadAccount())); };
  /**
   * An account change moves the P/L registration to the new lead account before telling context
   * listeners.
   */
  private ChangeListener accountChangeListener = (obs, o, n) -> { updatePLListener(); fireTradeContextChanged(); };
  /**
   * Each change of the selected instrument resets the quantity to that instrument's default, or 1
   * when none is selected, before moving the P/L registration.
   */
  private ChangeListener selectedInstrumentListener = (obs, o, n) -> {
    updatePLListener();
    quantityProperty.set(getDefaultQuantity());
    fireTradeContextChanged();
  };
  private UpdateListener exitStrategyListener = () -> fireTradeContextChanged();
  /**
   * Last alignment the settings listener saw. It is compared so that parentWindow.updateLayout
   * runs only when the alignment actually changes.
   */
  private Align alignment;
  /**
   * Runs on the FX thread because it rebuilds bars and sets the spinner.
   */
  private Runnable settingsListener = () -> UIUtil.runOnFxThread(() -> {
    refreshControls();
    if (parentWindow != null && alignment != settings.getAlignment()) parentWindow.updateLayout();
    alignment = settings.getAlignment();
    updatingSpinner = true;
    quantitySpinner.getValueFactory().setValue(settings.getSpinnerValue());
    updatingSpinner = false;
  });
  /**
   * Runs 50 ms after a user spinner change. It returns early when settings already hold the value;
   * for example, spinner 5 and stored 5 fires no notification. The flag stays set during
   * notifyUpdated so the resulting settingsListener pass does not trigger this task again.
   */
  private Runnable quantityUpdateTask = () -> {
    int toInt = Util.toInt((Object)quantitySpinner.getValue());
    if (toInt == settings.getSpinnerValue()) return;
    updatingSpinner = true;
    settings.setSpinnerValue(toInt);
    settings.notifyUpdated();
    updatingSpinner = false;
  };

  /**
   * A null chart puts the panel in standalone mode, where it keeps its own instrument selector,
   * ticker and account.
   */
  public OrderBookPanel(MWInstrument instrument) { this((Chart)null, instrument); }

  /**
   * Step order matters: listeners are attached before the bindings and setInstrument, so the first
   * values pass through them. Global listeners registered here are removed only by destroy.
   */
  public OrderBookPanel(Chart parentWindow, MWInstrument instrument) {
    setMinWidth(scale(300));
    if (parentWindow != null) setPrefWidth(scale(400));

    this.parentWindow = parentWindow;

    table = new TablePane();
    // The ladder model shares the settings object and the table pane with this panel.
    orderBookModel = new DepthLadderTable(settings, table);
    table.setTable(orderBookModel);

    // Build top bar

    // Create account selector combo
    accountSelector = new AccountSelector();
    accountSelector.instrumentProperty().bind(instrumentProperty);
    if (parentWindow != null)
      accountProperty = parentWindow.accountProperty();
    else {
      // Standalone panels default to the first account in the selector's list, if there is one.
      ObservableList items = accountSelector.getItems();
      if (items.size() > 0)
        accountProperty.set((Account)items.get(0));
    }
    // The bidirectional binding keeps selector and property in step in both directions.
    // selectAccount then pushes the initial account into the selector's own selection.
    accountSelector.selectedAccountProperty().bindBidirectional(accountProperty);
    if (accountProperty.get() != null)
      accountSelector.selectAccount((Account)accountProperty.get());
    // Attached only after the binding and initial selection, so that start-up synchronization does
    // not fire it.
    accountSelector.selectedAccountProperty().addListener(accountChangeListener);

    // Quantity panel
    quantityPanel = new QuantityPanel(instrumentProperty, quantityProperty, autoExitProperty);
    quickSendBar = new QuantitySelector(instrumentProperty, quantityProperty, autoExitProperty);
    exitStrategyPanel = new ExitStrategyPanel(this);

    // Create cancel orders button
    String s = "-fx-padding: 0.333333em;";
    cancelAllButton = createGlobalButton("BTN_CANCEL_ALL", e -> OrderActions.cancelAll(getSelectedInstrument(), getAccount(), this));
    cancelAllButton.setMinWidth(scale(80));
    cancelAllButton.setStyle(s);

    // Create flatten button
    flattenButton = createButton("BTN_FLATTEN", e -> runAction(() -> AccountService.flatten(getAccount(), getSelectedInstrument(), true, this)));
    flattenButton.setMinWidth(scale(65));
    flattenButton.setStyle(s);

    // Create flatten all button
    flattenAllButton = createGlobalButton("BTN_FLATTEN_ALL", e -> OrderActions.flattenAll(getSelectedInstrument(), getAccount(), this));
    flattenAllButton.setMinWidth(scale(75));
    flattenAllButton.setStyle(s);

    // Create reverse button
    reverseButton = createButton("BTN_REVERSE", e -> runAction(() -> AccountService.reverse(getAccount(), getSelectedInstrument(), this)));
    reverseButton.setMinWidth(scale(70));
    reverseButton.setStyle(s);

    // Create buy market button
    buyMarketButton = createBuyButton("BTN_BUY_MKT", e ->
      AccountService.buyMarket(getEffectiveTicker(), getAccount(), quantityPanel.getQuantity(), getTif(), getExitStrategy(), this));
    buyMarketButton.setMinWidth(scale(75));
    buyMarketButton.setStyle(s);

    // Create sell market button
    sellMarketButton = createSellButton("BTN_SELL_MKT", e ->
      AccountService.sellMarket(getEffectiveTicker(), getAccount(), quantityPanel.getQuantity(), getTif(), getExitStrategy(), this));
    sellMarketButton.setMinWidth(scale(70));
    sellMarketButton.setStyle(s);

    // Create buy bid button
    buyBidButton = createBuyButton("BTN_BUY_BID", e ->
      AccountService.buyAtBid(getEffectiveTicker(), getAccount(), quantityPanel.getQuantity(), getTif(), 0, getExitStrategy(), this));
    buyBidButton.setMinWidth(scale(75));
    buyBidButton.setStyle(s);

    // Create sell ask button
    sellAskButton = createSellButton("BTN_SELL_ASK", e ->
      AccountService.sellAtAsk(getEffectiveTicker(), getAccount(), quantityPanel.getQuantity(), getTif(), 0, getExitStrategy(), this));
    sellAskButton.setMinWidth(scale(70));
    sellAskButton.setStyle(s);

    // Create Break-even button
    breakEvenButton = createButton("BTN_BREAK_EVEN", e -> runAction(() -> AccountService.breakEven(getAccount(), getSelectedInstrument(), 0, this)));
    breakEvenButton.setMinWidth(scale(65));
    breakEvenButton.setStyle(s);

    // Create menu button
    preferencesButton = createIconButton(Icon.PREFERENCES, "ORDER_BOOK_PREFERENCES", (EventHandler<ActionEvent>)e1 -> showSettings());

    // Quantity Spinner
    quantitySpinner = createSpinner(settings.getSpinnerValue(), 1, 99999, 1);
    // A user change is written to settings through the scheduled task, not directly. Changes made
    // by code under updatingSpinner are skipped.
    quantitySpinner.valueProperty().addListener((ChangeListener)(obs, o, o1) -> {
        if (updatingSpinner) return;
        Scheduler.schedule(quantityUpdateTask, 50);
    });

    // Build toolbar
    List<Node> items = new ArrayList<>();
    items.add(createSpacer(2));
    // The instrument selector exists only in standalone mode; a hosted panel takes its instrument
    // from the chart.
    if (parentWindow == null) {
      instrumentSelector = new InstrumentSelector(instrumentProperty);
      instrumentSelector.setMinWidth(scale(80));
      instrumentSelector.setPrefWidth(scale(100));
      items.add(instrumentSelector);
      items.add(createSpacer(2));
    }
    items.add(quantityPanel);
    items.add(createSeparator());
    items.add(quantitySpinner);
    items.add(createIconButton(Icon.PREFERENCES, "ORDER_BOOK_PREFERENCES", (EventHandler<ActionEvent>)e1 -> showSettings()));
    items.add(new ColumnMenuButton(orderBookModel, null));
    // Only a panel hosted in a chart gets a close button, and it hides the panel through the
    // chart.
    if (parentWindow != null)
      items.add(createIconButton(Icon.CLOSE, "CLOSE_PANEL", (EventHandler<ActionEvent>)e1 -> parentWindow.setOrderBookVisible(false)));

    toolBar.getItems().setAll(items);

    // Registers for position events; destroy removes the registration.
    Positions.addListener(this);

    // Respond to toolbar visibility changes
    toolBarVisible.addListener((ChangeListener<Boolean>)(obs, o, n) -> {
      settings.set("tb", n);
      updateTopBar(); updateBottomBar();
    });

    // Respond to instrument changes
    instrumentProperty.addListener((ChangeListener<MWInstrument>)(obs, o, n) -> {
      this.instrument = n;
      UIUtil.runLater(() -> { if (parentWindow == null) tickerProperty.set(LiveTicker.get(n)); });
    });

    // Respond to ticker changes
    tickerProperty.addListener((ChangeListener<Ticker>)(obs, oldTicker, newTicker) -> {
      ticker = newTicker;
      resolveInstrument();
      if (!isCompactMode()) return;
      orderBookModel.setTicker(newTicker);
      scheduleUpdate();
    });

    // Entering compact mode gives the model the current ticker, and leaving it passes null.
    // Nothing happens while no instrument is set.
    compactMode.addListener((ChangeListener<Boolean>)(obs, oldValue, newValue) -> {
        if (getInstrument() == null) return;
        orderBookModel.setTicker(newValue?ticker:null);
        scheduleUpdate();
    });

    // The listeners above are attached first, so the initial instrument and ticker set by binding
    // or setInstrument pass through them (the selected instrument's sets the default quantity).
    selectedInstrumentProperty.addListener(selectedInstrumentListener);
    // Binding here fires the instrument, ticker and selected-instrument listeners attached above
    // with the chart's current values.
    if (parentWindow != null) {
      instrumentProperty.bind(parentWindow.instrumentProperty());
      tickerProperty.bind(parentWindow.tickerProperty());
      selectedInstrumentProperty.bind(parentWindow.selectedInstrumentProperty());
    }
    else setInstrument(instrument);

    // Respond to visibility changes
    quickSendVisible.addListener((ChangeListener<Boolean>)(obs, o, n) -> {
        settings.set("qs", n);
        UIUtil.runOnFxThread(() -> updateTopBar());
    });

    // Initial P/L registration; account and instrument changes later move it through
    // updatePLListener.
    if (getAccount() != null)
      Positions.addPLListener(getSelectedInstrument(), getAccountId(), plListener);

    // Stores only the strategy id, or null, and mirrors the strategy into a parent chart before
    // notifying context listeners.
    exitStrategyProperty.addListener((ChangeListener<ExitStrategy>)(obs, oldStrategy, newStrategy) -> {
      settings.set("exitStrategy", newStrategy==null?null:newStrategy.getId());
      if (parentWindow != null)
          parentWindow.exitStrategyProperty().set(newStrategy);
      fireTradeContextChanged();
    });

    cursorProperty.addListener((ChangeListener<CursorProvider>)(obs, o, n) -> {
      if (n == null) table.setCursor(null);
      else table.setCursor(n.getCursor());
    });

    // TIF falls back to GTC without an instrument, otherwise to the instrument's default, and a
    // stored "tif" overrides both.
    TIF tif = instrument == null ? TIF.GTC : instrument.getDefaultTIF();
    if (settings.has("tif")) tif = settings.getTif();
    tifProperty.set(tif);
    quantityProperty.addListener((obs, o, n) -> settings.set("quantity", n));
    tifProperty.addListener((ChangeListener<TIF>)(obs, o, n) -> settings.set("tif", n));
    // Each of these global registrations is undone in destroy.
    settings.addListener(settingsListener);
    GlobalSettings.addSettingsListener(this);
    ExitStrategy.addListener(exitStrategyListener);
    OrderDirectory.addListener(orderDirectoryListener);

    setCenter(table);
    orderBookModel.setContext(this);

    // The classic bottom bar depends on the panel width
    if (!AccountState.useWidgetLayout())
      widthProperty().addListener((ChangeListener<Number>)(obs, o, n) -> updateBottomBar());
    else updateBottomBar();
    updateTopBar();

    // Toggling cross trading re-resolves which instrument orders go to.
    crossTrade.addListener((ChangeListener<Boolean>)(obs, o, n) -> resolveInstrument());
    // Initial fill of position stats and button states once construction is done.
    scheduleUpdate();
  }

  boolean hasParentWindow() { return parentWindow != null; }

  /**
   * Does nothing when hosted, because the selected instrument is then bound to the chart. Example:
   * with cross trading on and a cross instrument found, orders target the cross instrument;
   * otherwise, or when the lookup yields null, they target the displayed instrument.
   */
  private void resolveInstrument() {
    if (parentWindow != null) return;
    MWInstrument instrument = getInstrument();
    if (isCrossTrade() && SymbolUtil.hasCrossInstrument(instrument)) {
      MWInstrument crossInstrument = SymbolUtil.getCrossInstrument(instrument);
      if (crossInstrument != null) {
        selectedInstrumentProperty.set(crossInstrument);
        return;
      }
    }
    selectedInstrumentProperty.set(instrument);
  }

  @Override public Ticker getTicker() { return ticker; }

  /**
   * Returns null after destroy, when the selector may already be gone. It falls back to the
   * selector's first account when nothing is selected, and to null when the list is empty.
   */
  @Override
  public Account getAccount() {
    if (destroyed) return null;
    Account account = accountSelector.getSelectedAccount();
    if (account != null) return account;
    ObservableList items = accountSelector.getItems();
    if (items.size() > 0) return (Account)items.get(0);
    return null;
  }

  /**
   * Position, P/L and open-order lookups use the lead account of the selected account, not the
   * selected account itself.
   */
  private Account getSelectedLeadAccount() {
    Account account = getAccount();
    return account == null ? null : account.getLeadAccount();
  }

  @Override
  public void addManagedNode(Node node) {
    if (!managedNodes.contains(node)) managedNodes.add(node);
  }

  @Override public Chart getParentWindow() { return parentWindow; }
  @Override public float getQuantity() { return quantityProperty.get(); }
  @Override public TIF getTif() { return (TIF)tifProperty.get(); }
  @Override public ExitStrategy getExitStrategy() { return (ExitStrategy)exitStrategyProperty.get(); }
  @Override public ObjectProperty exitStrategyProperty() { return exitStrategyProperty; }
  @Override public FloatProperty quantityProperty() { return quantityProperty; }
  @Override public BooleanProperty autoExitProperty() { return autoExitProperty; }
  @Override public ObjectProperty tifProperty() { return tifProperty; }
  @Override public ObjectProperty orderProperty() { return orderProperty; }
  @Override public FloatProperty positionProperty() { return positionProperty; }
  @Override public BooleanProperty canTradeProperty() { return canTradeProperty; }
  @Override public FloatProperty avgPriceProperty() { return avgPriceProperty; }
  @Override public DoubleProperty plProperty() { return plProperty; }
  @Override public FloatProperty priceMovementProperty() { return priceMovementProperty; }
  @Override public ObjectProperty tickerProperty() { return tickerProperty; }
  public ObjectProperty instrumentProperty() { return instrumentProperty; }
  @Override public ObjectProperty selectedInstrumentProperty() { return selectedInstrumentProperty; }

  /**
   * Delegates to the parent chart when hosted. Standalone, when the selected instrument's key
   * differs from the displayed ticker's key, as under cross trading, it returns that instrument's
   * live ticker so orders price against it.
   */
  @Override
  public Ticker getEffectiveTicker() {
    if (parentWindow != null) return parentWindow.getEffectiveTicker();
    Ticker ticker = getTicker();
    if (ticker == null) return ticker;
    // Use the ticker of the selected instrument when it differs (e.g. cross trading)
    MWInstrument instrument = (MWInstrument)selectedInstrumentProperty.get();
    if (instrument != null && !Util.compare(ticker.getKey(), instrument.getKey())) return LiveTicker.get(instrument);
    return ticker;
  }

  @Override public ExitAttach getExitAttach() { return settings.getExitAttach(); }
  @Override public boolean isAutoSubmit() { return settings.isAutoSubmit(); }
  public Align getAlignment() { return settings.getAlignment(); }
  @Override public ObjectProperty accountProperty() { return accountProperty; }

  /**
   * Used when the selected instrument changes and when a restored quantity is 0.
   */
  private float getDefaultQuantity() {
    MWInstrument instrument = getSelectedInstrument();
    return instrument == null ? 1.0F : instrument.getDefaultQuantity();
  }

  public boolean isCrossTrade() { return crossTrade.get(); }
  public void setCrossTrade(boolean b) { crossTrade.set(b); }

  public void showSettings() { new OrderBookPreferencesDialog(settings, this).show(); }

  /**
   * Only a ticker that is an InstrumentImpl can report replay; any other ticker counts as live.
   */
  private boolean isReplay() {
    if (ticker != null && ticker instanceof InstrumentImpl) return ((InstrumentImpl)ticker).isReplay();
    return false;
  }

  /**
   * Idempotent through the destroyed flag, which getAccount, updateButtonStates,
   * updatePositionStats and isIgnored also check. Scheduled refreshes that arrive after the fields
   * below are nulled therefore return early.
   */
  @Override
  public void destroy() {
    if (destroyed) return;
    destroyed = true;
    for (Node node : (List<Node>)managedNodes) UIUtil.dispose(node);
    GlobalSettings.removeSettingsListener(this);
    ExitStrategy.removeListener(exitStrategyListener);
    OrderDirectory.removeListener(orderDirectoryListener);
    Positions.removeListener(this);
    settings.removeListener(settingsListener);
    orderBookModel.destroy();
    disposePanel(this);
    instrumentProperty.unbind();
    selectedInstrumentProperty.removeListener(selectedInstrumentListener);
    selectedInstrumentProperty.unbind();
    if (instrumentSelector != null) {
      instrumentSelector.instrumentProperty().unbindBidirectional(instrumentProperty);
      instrumentSelector.destroy();
    }
    accountSelector.selectedAccountProperty().unbindBidirectional(accountProperty);
    accountSelector.selectedAccountProperty().removeListener(accountChangeListener);
    accountSelector.destroy();
    Positions.removePLListener(plListener);
    quickSendBar.destroy();
    quantityPanel.destroy();
    cursorProperty.unbind();
    quickSendVisible.unbind();
    tickerProperty.unbind();
    toolBarVisible.unbind();
    instrumentSelector = null;
    parentWindow = null;
    accountSelector = null;
    quickSendBar = null;
    quantityPanel = null;
    if (plPanel != null) plPanel.destroy();
    plPanel = null;
    if (bidAskPanel != null) bidAskPanel.destroy();
    bidAskPanel = null;
    if (spreadPanel != null) spreadPanel.destroy();
    spreadPanel = null;
  }

  @Override public OrderExpiry getOrderExpiry() { return (OrderExpiry)settings.getEnum("orderExpiry"); }

  /**
   * Account and cross-trade flag are saved only for standalone panels, and a replay account is
   * never saved.
   */
  @Override
  public String toJSON() {
    Map map = settings.toJson();
    Account account = getAccount();
    if (parentWindow == null && account != null && !account.isReplay()) map.put("accountID", account.getAccountID());
    if (parentWindow == null && isCrossTrade()) map.put("crossTrade", true);
    return JsonUtil.toJsonString(map);
  }

  /**
   * A JSON object without a "version" key is read as the older OrderBookSettings format and copied
   * into the current settings. Example: a stored quantity of 0 becomes the instrument default, and
   * 0.5 on an instrument whose minimum is 1 becomes 1.
   */
  @Override
  public void fromJSON(JSONObject object) {
    if (object == null) return;
    // Without a version the settings are stored in the OrderBookSettings format
    if (!object.has("version")) {
      OrderBookSettings obSettings = new OrderBookSettings();
      obSettings.fromJSON(object);
      obSettings.copyTo(settings);
      settings.notifyUpdated();
    }
    else settings.fromJson(object.toMap());
    // Account restore is skipped in replay, and also when the stored id no longer matches a known
    // account.
    if (!isReplay()) {
      String s = object.str("accountID");
      if (!Util.isEmpty(s) && AccountService.findAccount(s) != null) accountSelector.selectAccount(AccountService.findAccount(s));
    }
    MWInstrument instrument = getInstrument();
    TIF tif = instrument == null ? TIF.GTC : instrument.getDefaultTIF();
    if (settings.has("tif")) tif = settings.getTif();
    tifProperty.set(tif);
    float quantity = (float)settings.getDouble("quantity", 1.0);
    if (quantity == 0.0F) quantity = getDefaultQuantity();
    if (instrument != null && quantity < instrument.getMinQuantity()) quantity = instrument.getMinQuantity();
    quantityProperty.set(quantity);
    // The cross-trade flag is read from the JSON object itself, not from the settings.
    if (object.has("crossTrade")) crossTrade.set(object.is("crossTrade"));
    if (settings.has("exitStrategy")) exitStrategyProperty.set(ExitStrategy.getById((String)settings.get("exitStrategy")));
    // Guarded so that restoring the spinner value does not schedule a write back to settings.
    updatingSpinner = true;
    quantitySpinner.getValueFactory().setValue(settings.getSpinnerValue());
    updatingSpinner = false;
    refreshControls();
    // Records the restored alignment so the next settings notification does not treat it as a
    // change and relayout the chart.
    alignment = settings.getAlignment();
  }

  /**
   * Rebuilds both bars on the FX thread; safe to call from any thread.
   */
  void refreshControls() {
    UIUtil.runOnFxThread(() -> { updateTopBar(); updateBottomBar(); });
  }

  public Map getSettingsMap() { return settings.toJson(); }

  public MWInstrument getInstrument() { return instrument; }

  public void setInstrument(MWInstrument instrument) { instrumentProperty.set(instrument); }

  /**
   * Falls back to the instrument's default account when none is selected, then takes the lead
   * account's id; null when neither exists.
   */
  private String getAccountId() {
    Account account = getAccount();
    if (account == null) account = AccountService.getDefaultAccount(getInstrument());
    if (account != null) account = account.getLeadAccount();
    return account == null ? null : account.getAccountID();
  }

  public BooleanProperty toolBarVisibleProperty() { return toolBarVisible; }
  public BooleanProperty quickSendVisibleProperty() { return quickSendVisible; }
  public boolean isCompactMode() { return compactMode.get(); }
  public void setCompactMode(boolean b) { compactMode.set(b); }
  public BooleanProperty compactModeProperty() { return compactMode; }

  /**
   * Unlike the other position callbacks, an add also ignores positions that are already closed.
   */
  @Override
  public void positionAdded(Position position) {
    if (!isIgnored(position) && !position.isClosed()) scheduleUpdate();
  }

  @Override
  public void positionUpdated(Position position) {
    if (isIgnored(position)) return;
    scheduleUpdate();
  }

  @Override
  public void positionClosed(Position position) {
    if (isIgnored(position)) return;
    scheduleUpdate();
  }

  @Override
  public void positionRemoved(Position position) {
    if (isIgnored(position)) return;
    scheduleUpdate();
  }

  /**
   * Maps the keys stored in the "buttons" setting to the trading buttons; null for any other key.
   */
  Button getButton(String s) {
    switch (s) {
      case "cancelAll": return cancelAllButton;
      case "flatten": return flattenButton;
      case "flattenAll": return flattenAllButton;
      case "reverse": return reverseButton;
      case "buyMkt": return buyMarketButton;
      case "sellMkt": return sellMarketButton;
      case "buyBid": return buyBidButton;
      case "sellAsk": return sellAskButton;
      case "breakEven": return breakEvenButton;
      default: return null;
    }
  }

  /**
   * Toolbar only, quick-send only, both stacked in a new VBox, or no top node. The choice follows
   * the stored "tb" and "qs" flags.
   */
  private void updateTopBar() {
    boolean showToolBar = settings.is("tb");
    boolean showQuickSend = settings.is("qs");
    if (showToolBar && !showQuickSend) setTop(toolBar);
    else if (showQuickSend && !showToolBar) setTop(quickSendBar);
    else if (showToolBar && showQuickSend) setTop(new VBox(new Node[]{toolBar, quickSendBar}));
    else setTop(null);
  }

  /**
   * Classic layout example: the base threshold is 400; hiding the spread subtracts 50 and hiding
   * P/L subtracts 100. With both hidden the threshold is 250, so a 240-wide panel moves the
   * account selector into the button row.
   */
  private void updateBottomBar() {
    if (!AccountState.useWidgetLayout()) {
      double width = getWidth();
      int minWidth = 400;
      if (bidAskPanel == null) bidAskPanel = new BidAskPanel(this);
      if (plPanel == null) plPanel = new PlBar(this);
      if (spreadPanel == null) spreadPanel = new SpreadBar(this);
      if (!settings.is("showSpread")) minWidth -= 50;
      if (!settings.is("showPl")) minWidth -= 100;
      // When the panel is narrow, the account selector moves into the button row
      HBox box;
      if (width < minWidth) box = createHBox(new Node[]{bidAskPanel, plPanel, spreadPanel});
      else box = createHBox(new Node[]{accountSelector, bidAskPanel, plPanel, spreadPanel});
      if (!settings.is("showSpread")) box.getChildren().remove(spreadPanel);
      if (!settings.is("showPl")) box.getChildren().remove(plPanel);
      box.setAlignment(Pos.CENTER);
      box.setPadding(insets(3, 0, 3, 0));
      List buttons = new ArrayList();
      if (width < minWidth) buttons.add(accountSelector);
      if (settings.is("showButtons")) {
        // The button keys come from settings. An unknown key yields null from getButton and is left out.
        for (String s : (List<String>)(List)settings.get("buttons")) {
          Button b = getButton(s);
          if (b != null) buttons.add(b);
        }
      }
      // With the toolbar hidden, the preferences button joins the button row, or the info row when
      // no buttons are shown, so settings stay reachable.
      if (!settings.is("tb")) {
        if (buttons.isEmpty()) box.getChildren().add(preferencesButton);
        else buttons.add(preferencesButton);
      }
      List rows = Util.list(new Node[]{box});
      if (!Util.isEmpty(buttons)) {
        FlowPane pane = new FlowPane(5.0, 5.0, (Node[])buttons.toArray(new Node[0]));
        pane.setPadding(insets(2, 5, 2, 5));
        pane.setAlignment(Pos.CENTER);
        rows.add(pane);
      }
      if (settings.is("showExitStrategies")) rows.add(exitStrategyPanel);
      setBottom(new VBox((Node[])rows.toArray(new Node[0])));
      return;
    }

    // Widget layout: when enabled, the previous managed nodes are disposed and the widgets are
    // rebuilt from the stored bottom-panel layout, noting whether an exit-strategy or TIF widget
    // is present.
    BottomPanelSettings layout = (BottomPanelSettings)settings.get("bottomPanel");
    VBox box = new VBox();
    boolean hasExitStrategy = false;
    boolean hasTifChooser = false;
    if (settings.is("bottomPanelEnabled")) {
      for (Node node : (List<Node>)managedNodes) UIUtil.dispose(node);
      managedNodes.clear();
      for (BottomPanelWidget widget : (List<BottomPanelWidget>)layout.getWidgets()) {
        if (widget.hasWidgetType(TPWidget.EXIT_STRATEGY)) hasExitStrategy = true;
        if (widget.hasWidgetType(TPWidget.TIF_CHOOSER)) hasTifChooser = true;
        Node node = widget.createNode(this);
        if (node != null) box.getChildren().add(node);
      }
      BorderPane.setMargin(box, insets(0, 0, 2, 0));
    }
    // Clear the stored values whose widgets are not shown
    if (!hasExitStrategy) {
      settings.set("exitStrategy", null);
      exitStrategyProperty.set(null);
      autoExitProperty.set(false);
    }
    if (!hasTifChooser) settings.set("tif", null);
    setBottom(box);
    updateButtonStates();
  }

  /**
   * Leaves the properties unchanged when there is no selected instrument or no account id. P/L is
   * looked up by account id, and the other figures by lead account.
   */
  private void updatePositionStats() {
    if (destroyed) return;
    MWInstrument instrument = getSelectedInstrument();
    String s = getAccountId();
    if (instrument != null && !Util.isEmpty(s)) {
      avgPriceProperty.set(Positions.getAvgPrice(instrument, getSelectedLeadAccount()));
      positionProperty.set(Positions.getPosition(instrument, getSelectedLeadAccount()));
      plProperty.set(Positions.getPL(instrument, s));
      priceMovementProperty.set(Positions.getPriceMovement(getEffectiveTicker(), getSelectedLeadAccount()));
    }
  }

  /**
   * A position is relevant only if its instrument is the displayed or the selected one and its
   * account id equals the lead account id. Null positions, a missing account and a destroyed panel
   * all count as ignored.
   */
  private boolean isIgnored(Position position) {
    if (position != null && !destroyed) {
      String s = getAccountId();
      if (Util.isEmpty(s)) return true;
      if (isCurrentInstrument(position.getInstrument()) && Util.compare(position.getAccountID(), s)) return false;
      return true;
    }
    return true;
  }

  /**
   * Compares by reference, so an equal but distinct instrument object does not match.
   */
  private boolean isCurrentInstrument(MWInstrument instrument) {
    if (instrument == getInstrument()) return true;
    return instrument == getSelectedInstrument();
  }

  /**
   * Example: with trading enabled, no open positions and one open order, Flatten and Reverse are
   * disabled, while Cancel All and Flatten All stay enabled. Flatten All is disabled only when
   * there are neither positions nor orders, because && binds tighter than ||.
   */
  @Override
  public void updateButtonStates() {
    if (destroyed) return;
    boolean tradingEnabled = AccountState.isTradingEnabled();
    buyMarketButton.setDisable(!tradingEnabled);
    breakEvenButton.setDisable(!tradingEnabled);
    sellMarketButton.setDisable(!tradingEnabled);
    boolean empty = Util.isEmpty(OrderActions.getOpenOrders(getSelectedInstrument(), getSelectedLeadAccount()));
    cancelAllButton.setDisable(!tradingEnabled || empty);
    float position = Positions.getPosition(getSelectedInstrument(), getAccount());
    boolean hasOpenPositions = Positions.hasOpenPositions(getSelectedInstrument(), getAccount());
    flattenButton.setDisable(!tradingEnabled || !hasOpenPositions);
    flattenAllButton.setDisable(!tradingEnabled || !hasOpenPositions && empty);
    reverseButton.setDisable(!tradingEnabled || position == 0.0F);
    boolean disable = isDisable();
    MWOrder order = (MWOrder)orderProperty.get();
    boolean hasCancellableOrders = false;
    MWInstrument instrument = getSelectedInstrument();
    if (instrument != null) {
      // Iterates over a copy so orders can be removed from the list without a
      // concurrent-modification error.
      List cancellableOrders = OrderDirectory.getCancellableOrders(instrument);
      Account account = getSelectedLeadAccount();
      // Replay accounts only count their own orders
      if (account != null && account.isReplay()) {
        for (MWOrder o : new ArrayList<MWOrder>(cancellableOrders)) {
          if (o.getAccount() != account) cancellableOrders.remove(o);
        }
      }
      hasCancellableOrders = !Util.isEmpty(cancellableOrders);
    }
    // A disabled panel disables every managed node. Otherwise a node's own DisableAction decides.
    // Failing that, a disabled node is re-enabled, except entry buttons, which follow their
    // context's canTrade flag.
    for (Node node : (List<Node>)managedNodes) {
      if (disable) {
        node.setDisable(true);
        continue;
      }
      ObservableMap properties = node.getProperties();
      DisableAction action = (DisableAction)properties.get("DISABLE_ACTION");
      if (action != null) {
        action.onDisable(node, this, order, position, hasCancellableOrders);
        continue;
      }
      try {
        if (node.isDisable()) {
          TPWidget widget = (TPWidget)properties.get("WIDGET_TYPE");
          if (widget != null && widget.isEntryButton()) {
            node.setDisable(!((TradeContext)properties.get("TRADE_CONTEXT")).canTradeProperty().get());
            continue;
          }
          node.setDisable(false);
        }
      }
      catch (Exception e) {
        // Exceptions whose message starts with "Spinner.disable" are skipped silently; any other
        // is logged with the node's class name, and the loop continues.
        if (e.getMessage() == null || !e.getMessage().startsWith("Spinner.disable")) {
          System.err.println(node.getClass().getName());
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Removes the old registration first so the listener is never attached to two instrument and
   * account pairs at once. Nothing is re-added when either the account or the instrument is
   * missing.
   */
  private void updatePLListener() {
    Positions.removePLListener(plListener);
    Account account = getSelectedLeadAccount();
    MWInstrument instrument = getSelectedInstrument();
    if (account != null && instrument != null) Positions.addPLListener(instrument, account.getAccountID(), plListener);
    scheduleUpdate();
  }

  /**
   * Only a theme change triggers a refresh; other global options are ignored here.
   */
  @Override
  public void updated(ConfigOption option) {
    if (option == ConfigOption.THEMES) scheduleUpdate();
  }

  /**
   * Deferred with runLater, and does nothing for a hosted panel, which has no instrument selector.
   */
  public void focusInstrumentSelector() {
    UIUtil.runLater(() -> { if (instrumentSelector != null) instrumentSelector.requestFocus(); });
  }

  /**
   * Runs refreshTask after 100 ms through Scheduler.
   */
  private void scheduleUpdate() { Scheduler.schedule(refreshTask, 100); }
}
