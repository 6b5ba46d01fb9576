/*
 * Shows a price ladder for one instrument: a table with one row per price step around the mid or
 * last price, filled from a depth book and from live trade ticks, and painted with order markers
 * and reference lines. setPanel and setTicker attach listeners to the ticker, account, contract
 * and settings; these drive rebuildColumns, rebuildRows and applyDepthBook, which update maps
 * keyed by the instrument's integer price (priceToInt) and set dirty flags on rows. resize then
 * repaints only dirty rows unless a full repaint is needed, and clears those flags as it goes.
 * tick, resize, rebuildRows and applyDepthBook are synchronized on the table. Repaint requests are
 * merged into a single pending updateTask through the updateScheduled flag.
 */
package ladder;

import com.melsanex.platform.sdk.common.Enums.Size;
import com.melsanex.common.Scheduler;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.ui.util.FXGraphics2D;
import com.melsanex.common.util.Shapes;
import com.melsanex.platform.common.AxisStrokes;
import com.melsanex.platform.common.DefaultFonts;
import com.melsanex.platform.common.Enums.OrderStatusFilter;
import com.melsanex.platform.common.Enums.TPRMethod;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.InstrumentImpl;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.PositionSummary;
import com.melsanex.platform.databean.Positions;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.TextStyle;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.sdk.common.X11Colors;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.ui.table.Table;

import support.PriceSample;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Each column is built with a reference back to this table, and the table receives depth and trade
 * callbacks directly from the ticker it is attached to.
 */
public class LadderTable extends Table implements com.melsanex.platform.service.MarketListener, LadderObserver {
    private static final double MARKER_WIDTH = 24.0;
    /**
     * Horizontal space taken from the orders column when linked orders exist, so connector lines
     * can be drawn beside it.
     */
    private static final double MARKER_OFFSET = 16.0;
    DomPreferences settings;
    Ticker ticker;
    /**
     * fractionalVolume and quantityInc come from the instrument in setTicker and control how
     * formatVolume prints rounded volumes.
     */
    boolean fractionalVolume = false;
    float quantityInc = 1f;
    NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);

    /**
     * Last book passed to applyDepthBook; setTicker resets it to null so getDepthSource falls back
     * to the new ticker's own book.
     */
    com.melsanex.platform.service.DepthBook depthOverride;
    /**
     * Integer price (instrument priceToInt of the row price) to row. rebuildRows refills it, and
     * ticks and markers use it for direct lookups.
     */
    Map rowsByPrice = new HashMap();
    VolumeTotals totals = new VolumeTotals(this);
    /**
     * Traded volume per integer price as Float. tick() adds ask-side ticks to bidVolumes and all
     * other ticks to askVolumes.
     */
    Map bidVolumes = new HashMap();
    Map askVolumes = new HashMap();
    /**
     * VolumeSmoother per integer price, written and pruned by applyDepthBook: askDepthVolumes
     * holds levels at or below the bid, bidDepthVolumes holds levels from the lowest ask row
     * upward.
     */
    Map bidDepthVolumes = new HashMap();
    Map askDepthVolumes = new HashMap();
    /**
     * Time in milliseconds of the last tick at each integer price, per side. tick() uses it to
     * restart a level's traded volume after a pause longer than the trade reset time.
     */
    Map bidTickTimes = new HashMap();
    Map askTickTimes = new HashMap();
    float lastBidPrice = 0;
    float lastAskPrice = 0;
    /**
     * Largest value in bidVolumes and askVolumes; raising either sets layoutDirty so the next
     * paint redraws every row.
     */
    float maxBidVolume = 0;
    float maxAskVolume = 0;
    /**
     * Price distance between rows: the instrument's minimum tick times ticks per row. pricePlaces
     * is the decimal count used for grouped price labels.
     */
    float tickSize = 0;
    int pricePlaces = 0;
    int bookLevels = 0;
    LadderRow lastBidRow;
    LadderRow lastAskRow;
    LadderRow highestRow;
    LadderRow lowestRow;
    /**
     * Rounded price, accumulated volume and side of the latest trade. Volume restarts whenever the
     * trade price changes.
     */
    float lastPrice = 0;
    float lastPriceVolume = 0;
    boolean lastSideAsk = false;
    /**
     * Depth peaks from applyDepthBook: maxVisibleVolume is the largest ask size from the lowest
     * ask row upward, and bidPeak is the largest bid size at or below the bid.
     */
    float maxVisibleVolume = 0;
    float maxVisibleVolumeAll = 0;
    float bidPeak = 0;
    float askPeak = 0;
    /**
     * Bar scale and label widths computed by updateVolumeScale before each paint.
     */
    float scaleBid = 0, scaleAsk = 0;
    float bidLabelWidth = 0, askLabelWidth = 0;
    /**
     * Rows where the value-area high and low lines are drawn, set in resize when the value area is
     * shown.
     */
    float highlightBidPrice = 0, highlightAskPrice = 0;
    /**
     * Grouped profile extremes from computeGroupedVolumes: largest bucket volume, buy volume and
     * sell volume, plus smallest and largest delta (the latter in secondAskVolume). Zero means not
     * yet computed, so the getters recompute.
     */
    float bidMaxVolume = 0, secondBidVolume = 0;
    float askMaxVolume = 0, secondAskVolume = 0;
    float bidMinVolume = 0;
    /**
     * Position average price, rounded to a row, and signed quantity (positive long, negative
     * otherwise), recomputed at each paint.
     */
    float positionPrice = 0;
    float positionQuantity = 0;
    int maxBidTickCount = 0;
    int maxAskTickCount = 0;
    Tick lastTick;
    TickAggregator tickTracker;
    long lastTickTime = 0;
    int positionPriceInt = 0;
    /**
     * Integer price of the price watcher's snapshot, or 0 when there is no snapshot.
     */
    int positionPriceIndex = 0;
    private watch.PriceWatcher priceWatcher;
    PriceSample centerStyle = ThemeManager.createLabel("C", null);
    /**
     * Integer row price to the working orders at that row, newest first; rebuilt by rebuildOrders.
     */
    Map orderGroups = new HashMap();
    /**
     * Working orders for the panel's contract, sorted newest first by last-modified time.
     */
    List orders = new ArrayList();
    /**
     * Group colour to the active orders of that colour whose parent order is not active. The first
     * two orders in each list get a connector line.
     */
    Map groupedOrders = new HashMap();
    /**
     * Integer price to the box around that row's orders in the orders column. Cleared and refilled
     * during each paint.
     */
    Map orderBoxes = new HashMap();
    double lastRowPrice = 0d, labelPad = 0d, baseline;
    boolean depthLoaded = false, hasAscent;
    List columns2 = new ArrayList();
    PriceSample crossTradeLabel;
    /**
     * Aggregated VolumeRow per integer row price, used when a row covers more than one tick.
     * Cleared whenever the rows are rebuilt.
     */
    Map rowCache = new HashMap();
    DomPanel source;
    Color bidBackground, askBackground, crossColor;
    float positionOffsetUnused = 0;
    /**
     * Read as OrderHighlight values; entries with a stop or target price add connector lines and
     * turn on the linked-order margin.
     */
    Map orderHighlights = Collections.emptyMap();
    /**
     * hasOco is recomputed at each paint. labelOnLeft tells whether connectors sit to the left of
     * the orders column because its right edge is near the viewport edge.
     */
    boolean hasOco = false, labelOnLeft = true;
    /**
     * Set when the ticker's mid price is not a valid value. While set, the rows are empty, and
     * book updates and ticks only schedule a rebuild.
     */
    private boolean priceInvalid = false;
    /**
     * While true, applyDepthBook stores the book but does not copy it into the rows.
     */
    boolean replayMode = false;
    /**
     * Start of the time bucket in which the last book update was applied; used to rate-limit
     * bookUpdate.
     */
    private long lastBookUpdate = 0;
    /**
     * Integer-price offset derived from the ticks-per-row rounding method in rebuildColumns.
     */
    int offsetBias = 0;
    int groupSize = 1;
    /**
     * Integer prices of the bid and ask after row rounding, refreshed by applyDepthBook.
     */
    int bidPriceInt = 0;
    int askPriceInt = 0;

    static Map instances = Collections.synchronizedMap(new HashMap());
    static Map registry = Collections.synchronizedMap(new HashMap());

    /**
     * Creates the ladder with its fixed column set. The listeners added here on settings and on
     * the order directory are removed in destroy.
     */
    public LadderTable(DomPreferences p, com.melsanex.platform.ui.table.TablePane pane) {
        super(new ArrayList(), 0);
        settings = p;
        setColumns(Util.list(new com.melsanex.platform.ui.table.AbstractColumn[] {
            new NotesColumn(this),
            new BuyOrdersColumn(this),
            new BidTradesColumn(this),
            new BidSizeColumn(this),
            new BidChangeColumn(this),
            new PriceColumn(this),
            new AskChangeColumn(this),
            new AskSizeColumn(this),
            new AskTradesColumn(this),
            new SellOrdersColumn(this),
            new VolumeColumn(this),
            new ProfileColumn(this),
            new BuyVolumeColumn(this),
            new SellVolumeColumn(this),
            new DeltaColumn(this),
            new TradeCountColumn(this),
            new BuyCountColumn(this),
            new SellCountColumn(this),
            new LastTradeColumn(this),
            new PositionColumn(this),
            new OrdersColumn(this)
        }));
        // Any settings change rebuilds styles, and rebuilds rows too when row count, height or
        // grouping changed.
        settings.addListener(sourceRefresh);
        rebuildColumns();
        // Any change in the order directory regroups the working orders.
        OrderDirectory.addListener(centerTask);
        rebuildOrderBoxes();
        setCursor(new LadderCursor(this, pane));
        setRefresher(pane);
    }

    @Override
    public void destroy() {
        super.destroy();
        OrderDirectory.removeListener(centerTask);
        settings.removeListener(sourceRefresh);
        // Reads the field once so that every removal targets the same ticker object.
        Ticker t = ticker;
        if(t != null) {
            t.removePropertyChangeListener(tickerListener);
            t.removeDepthListener(this);
            t.removeTickListener(this);
            if(t instanceof InstrumentImpl) ((InstrumentImpl)t).replayProperty().removeListener(replayListener);
        }
        if(source != null) source.accountProperty().removeListener(accountListener);
        if(priceWatcher != null) priceWatcher.destroy();
    }

    public String baseCurrency() {
        // Falls back to the service's default currency when the panel has no account. This needs a
        // panel to be set.
        return source.getAccount() == null?AccountService.getDefaultCurrency():source.getAccount().getLeadAccount().getBaseCurrency();
    }

    public DomPreferences getSettings() {
        return settings;
    }

    /**
     * Attaches the ladder to a panel. source is assigned first because setTicker goes on to
     * rebuild orders and the price watcher from it. Passing null only clears source.
     */
    public void setPanel(DomPanel s) {
        source = s;
        if(s == null) {
            return;
        }
        updateCurrencyFormat();
        setTicker(source.getTicker());
        source.accountProperty().addListener(accountListener);
        // A contract change renames the cross-trade label, regroups orders for the new contract
        // and restarts the price watcher.
        source.contractProperty().addListener((ov, oldV, newV) -> {
            rebuildOrderBoxes();
            rebuildOrders();
            initPriceWatcher();
        });
        // Toggling the escape control refreshes the cursor and redraws the view.
        source.getEscapeToggle().activeProperty().addListener((ov, oldV, newV) -> {
            ((LadderCursor)getCursor()).update();
            refreshView();
        });
    }

    public DomPanel getSource() {
        return source;
    }
    
    /**
     * Builds the cross-trade label from the active ticker's symbol, using an empty symbol when
     * there is no ticker.
     */
    private void rebuildOrderBoxes() {
        Ticker t = resolveTicker();
        crossTradeLabel = ThemeManager.createLabel(ThemeManager.getString("LBL_CROSS_TRADE", t == null?"":t.getSymbol()), new TextStyle(DefaultFonts.getLabelFont(), X11Colors.WHITE, null));
    }

    public profile.VolumeProfile getVolumeProfile() {
        return ticker == null?null:ticker.getVolumeProfile(settings.getProfileRange());
    }

    /**
     * Snaps a price to a row. With one tick per row the ticker's own rounding is used. Otherwise
     * the price goes to a multiple of tickSize. Example: min tick 0.25 with 4 ticks per row gives
     * tickSize 1.0, so 101.3 becomes 101 under ROUND and DOWN and 102 under UP. UP_DOWN floors
     * when dir is true, ceils when false, and rounds when null. A price of 0 stays 0 so unset
     * prices do not land on a row, and a null method leaves the price unchanged.
     */
    float roundPrice(float p, Boolean dir) {
        if(settings.getTicksPerRow() <= 1) return ticker == null?p:ticker.round(p);
        if(p == 0f) return 0f;
        TPRMethod method = settings.getTprMethod();
        if(method == null) return p;
        float result;
        switch(method) {
            case ROUND:
                result = Math.round(p / tickSize) * tickSize;
                break;
            case UP:
                result = (float)Math.ceil(p / tickSize) * tickSize;
                break;
            case DOWN:
                result = (float)Math.floor(p / tickSize) * tickSize;
                break;
            case UP_DOWN:
                result = dir == null?Math.round(p / tickSize) * tickSize:(dir?(float)Math.floor(p / tickSize) * tickSize:(float)Math.ceil(p / tickSize) * tickSize);
                break;
            default:
                // An unlisted rounding method throws instead of returning an unrounded price.
                throw new IncompatibleClassChangeError();
        }

        return result;
    }

    /**
     * Places an order on the row of its trigger price. Under UP_DOWN, buys round down and sells
     * round up.
     */
    float orderPrice(MWOrder order) {
        return roundPrice(order.getTriggerPrice(), order.isBuy());
    }

    private void updateCurrencyFormat() {
        Account acct = source == null?null:source.getAccount();
        // Uses USD formatting when no account is selected.
        currencyFormat = Util.getCurrencyFormat(acct == null ? "USD" : acct.getLeadAccount().getBaseCurrency());
    }

    /**
     * Collects the account's working orders for the panel's contract, sorts them newest first, and
     * then buckets them by row and by group colour. Any missing panel, account, contract or
     * instrument returns early and keeps the previous groups.
     */
    private void rebuildOrders() {
        if(source == null) return;
        Account account = source.getAccount();
        if(account == null) return;
        MWInstrument contract = source.getContract();
        if(contract == null) return;
        List<MWOrder> wOrders = new ArrayList<>();
        for(MWOrder o : (List<MWOrder>)OrderDirectory.byAccount(account, OrderStatusFilter.WORKING)) {
            // Compares instrument keys, so orders on other contracts of the same account are
            // skipped.
            if(!Util.compare(o.getTicker().getKey(), contract.getKey())) continue;
            wOrders.add(o);
        }
        wOrders.sort((o1, o2)-> {
            return Long.compare(o2.getLastModified(), o1.getLastModified());
        });

        Map newOrderGroups = new HashMap();
        Map newGroupedOrders = new HashMap();
        MWInstrument depthInst = source.getInstrument();
        if(depthInst == null) return;
        for(MWOrder o : wOrders) {
            // Orders are appended in sorted order, so each row's list stays newest first.
            int pInt = depthInst.priceToInt(orderPrice(o));
            List orders = (List)newOrderGroups.get(pInt);
            if(orders == null) newOrderGroups.put(pInt, orders = new ArrayList());
            orders.add(o);
            Color c = o.getGroupColor();
            // An active order whose active parent exists is left out of the colour groups, because
            // the parent-to-child connector already links it in resize.
            if(c != null && o.isActive()) {
                MWOrder p = o.getParentOrder();
                if(p != null && p.isActive()) continue;
                orders = (List)newGroupedOrders.get(c);
                if(orders == null) newGroupedOrders.put(c, orders = new ArrayList());
                orders.add(o);
            }
        }

        // The new collections replace the fields only once fully built, so painting does not see
        // half-filled groups.
        orders = wOrders;
        orderGroups = newOrderGroups;
        groupedOrders = newGroupedOrders;
        invalidateLayout();
    }

    /**
     * Replaces the price watcher for the panel's account and instrument, and keeps the anchor
     * updated on each change. This needs a panel to be set. Without an account or instrument no
     * new watcher is created.
     */
    private void initPriceWatcher() {
        if(priceWatcher != null) priceWatcher.destroy();;
        Account account = source.getAccount();
        MWInstrument instrument = getInstrument();
        if(account == null || instrument == null) return;
        positionPriceIndex = 0;
        priceWatcher = new watch.PriceWatcher(source.getAccountId(), instrument);
        priceWatcher.addListener(()->{updatePriceAnchor();});
        updatePriceAnchor();
    }

    /**
     * Converts the watcher's snapshot price to an integer row price. A long position rounds down
     * under UP_DOWN, and anything else rounds up.
     */
    private void updatePriceAnchor() {
        MWInstrument i = getInstrument();
        if(i == null) return;
        watch.PriceWatcher w = priceWatcher;
        if(w == null) return;
        watch.PriceSnapshot ssp = w.getSnapshot();
        if(ssp == null) {
            positionPriceIndex = 0;
            return;
        }
        positionPriceIndex = i.priceToInt(roundPrice(i.round(ssp.getPrice()), positionQuantity > 0));
    }

    @Override
    public boolean isFooterVisible() {
        return settings.isShowFooter();
    }

    @Override
    public boolean isHeaderVisible() {
        return settings.isShowHeader();
    }

    @Override
    public boolean isStriped() {
        return settings.isStriped();
    }

    @Override
    public prefs.ExtendedInfo getStyleProvider() {
        return settings.getStyleInfo();
    }

    @Override
    public List getSourceRows() {
        return settings.getColumnValues();
    }
    
    /**
     * Rebuilds the tick aggregator from the ticker's stored ticks when tick history is enabled.
     * The field is cleared first and assigned only after replay, so live ticks are not fed to a
     * half-built aggregator. This needs a ticker when history is enabled.
     */
    void updateOrderRows() {
        tickTracker = null;
        if(!settings.getTickHistory().isEnabled()) return;
        TickAggregator tt = new TickAggregator(this);
        ticker.forEachTick(tt.start, tt.end, true, tt);
        tickTracker = tt;
    }

    /**
     * Reapplies styles and grouping from settings. Rows are rebuilt only when a change affects the
     * row layout.
     */
    @Override
    public void rebuildColumns() {
        super.rebuildColumns();
        baseTextStyle = getStyleProvider().getStyle();
        if(baseTextStyle.getFont() == null) baseTextStyle = baseTextStyle.withFont(DefaultFonts.getTableFont());
        boolean changed = groupSize != settings.getTicksPerRow();
        groupSize = settings.getTicksPerRow();
        // Example with 4 ticks per row: ROUND gives a bias of -2, UP and UP_DOWN give -3, DOWN
        // gives 0.
        int bias = 0;
        switch(settings.getTprMethod()) {
            case ROUND:
                bias = -groupSize/2;
                break;
            case UP:
            case UP_DOWN:
                bias = -(groupSize-1);
                break;
            case DOWN:
                bias = 0;
                break;
        }
        offsetBias = bias;
        // The default row height is the font height plus 8 pixels. origRowHeight keeps the height
        // from before, so a changed font or configured height triggers a row rebuild.
        double origRowHeight = rowHeight;
        rowHeight = baseTextStyle.getFontMetrics().getHeight()+8;
        if(settings.getRowHeight().isEnabled()) rowHeight = settings.getRowHeight().getDouble();
        preferredHeight = baseTextStyle.getFontMetrics().getHeight();
        centerStyle = ThemeManager.createLabel("C", baseTextStyle.withColor(X11Colors.BLACK));
        clearGroupedVolumes();
        updateTextStyles();
        // Without a ticker only styles and row height are refreshed.
        if(ticker == null) return;
        MWInstrument instrument = ticker.getInstrument();
        double ts = groupSize > 1?instrument.getMinTick() * groupSize:instrument.getMinTick();
        int levels = settings.getBookLevels().isEnabled()?settings.getBookLevels().getInt():0;
        // A new ticks-per-row value changes which integer prices the rows use, so per-price trade
        // and depth state is dropped.
        if(changed) clearVolumeMaps();
        // Rows are rebuilt only when the row count, row height, row price step or book-level
        // setting differs from what the current rows were built with.
        if(model.getRowCount() != settings.getRowCount() || origRowHeight != rowHeight || (float)ts != tickSize || levels != bookLevels) {
            tickSize = (float)ts;
            pricePlaces = Util.getPlaces(tickSize);
            rebuildRows();
            // Cached aggregates depend on the grouping, so they are dropped along with the rows.
            rowCache.clear();
            applyDepthBook(getDepthSource());
        }
        updateOrderRows();
        updatePriceAnchor();
        invalidateLayout();
    }
    
    /**
     * The book last passed to applyDepthBook takes precedence over the ticker's own book.
     */
    com.melsanex.platform.service.DepthBook getDepthSource() {
        return depthOverride == null?(ticker == null?null:ticker.getDepthBook()):depthOverride;
    }

    @Override
    public void onResize() {
        if(columns.isEmpty()) return;
        settings.getColumnValues().clear();
        for(com.melsanex.platform.ui.table.AbstractColumn c : (List<com.melsanex.platform.ui.table.AbstractColumn>)columns) {
            com.melsanex.platform.ui.table.ColumnValue cv = c.createValue();
            if(!cv.isAvailable()) continue;
            settings.getColumnValues().add(cv);
        }
    }

    /**
     * Puts the middle row at the viewport's center. Example: 200 rows of 20 px in a 400 px
     * viewport give scrollY 100*20-200 = 1800.
     */
    private void scrollToCenter() {
        setScrollY(((model.getRowCount()/2)*rowHeight)-viewport.getHeight()/2);
        invalidateLayout();
    }

    /**
     * With one tick per row, each peak getter reads the volume profile directly. Otherwise it
     * computes the grouped values when its cached value is zero, so a true zero result is
     * recomputed on every call.
     */
    double getPeakBidVolume() {
        if(settings.getTicksPerRow() <= 1) {
            profile.VolumeProfile vp = getVolumeProfile();
            return vp == null?0:vp.getMaxVolume();
        }
        if(bidMaxVolume == 0) computeGroupedVolumes();
        return bidMaxVolume;
    }

    double getPeakAskVolume() {
        if(settings.getTicksPerRow() <= 1) {
            profile.VolumeProfile vp = getVolumeProfile();
            return vp == null?0:vp.getMaxSellVolume();
        }
        if(askMaxVolume == 0) computeGroupedVolumes();
        return askMaxVolume;
    }

    double getSecondaryBidVolume() {
        if(settings.getTicksPerRow() <= 1) {
            profile.VolumeProfile vp = getVolumeProfile();
            return vp == null?0:vp.getMaxBuyVolume();
        }
        if(secondBidVolume == 0) computeGroupedVolumes();
        return secondBidVolume;
    }

    /**
     * Largest and smallest bucket delta, kept in secondAskVolume and bidMinVolume.
     */
    double getMaxDelta() {
        if(settings.getTicksPerRow() <= 1) {
            profile.VolumeProfile vp = getVolumeProfile();
            return vp == null?0:vp.getMaxDelta();
        }
        if(secondAskVolume == 0) computeGroupedVolumes();
        return secondAskVolume;
    }

    double getMinDelta() {
        if(settings.getTicksPerRow() <= 1) {
            profile.VolumeProfile vp = getVolumeProfile();
            return vp == null?0:vp.getMinDelta();
        }
        if(bidMinVolume == 0) computeGroupedVolumes();
        return bidMinVolume;
    }
    
    /**
     * Buckets the one-tick profile into rows of ticksPerRow ticks. It caches the largest total,
     * buy and sell volume, and the smallest and largest delta, per bucket. The start is aligned
     * down to a multiple of the row size: with 4 ticks per row, priceInt 1003 starts at 1000. A
     * bucket closes before the profile row that reaches the next boundary, and at the last row,
     * which is counted even if the bucket is short.
     */
    void computeGroupedVolumes() {
        if(settings.getTicksPerRow() <= 1) return;
        profile.VolumeProfile vp = getVolumeProfile();

        if(vp == null || vp.getTickCount() <= 0 || Util.isEmpty(vp.getRows())) return;

        double ts = ticker.getInstrument().getMinTick();
        int mult = settings.getTicksPerRow();
        int pInt = ticker.getInstrument().priceToInt(vp.getStartPrice());
        // The integer division aligns the first bucket to a multiple of the row size before
        // converting back to a price.
        double startPrice = ticker.round((pInt / mult) * mult * ts);
        double priceInc = ticker.round(mult * ts);
        // minBid and maxBid start at the extremes, so the first closed bucket sets them. The last
        // row always closes a bucket, and rows are known to be non-empty here, so both get a real
        // value.
        float maxBid1 = 0f, maxBid2 = 0f, maxAsk = 0f, minBid = Float.MAX_VALUE, maxBid = -Float.MAX_VALUE;
        float tmpBid1 = 0, tmpBid2 = 0, tmpAsk = 0, tmpBid = 0;
        float nextPrice = (float)ticker.round(startPrice + priceInc);
        List<profile.VolumeRow> rows = (List<profile.VolumeRow>)vp.getRows();
        for(int i = 0; i < rows.size(); i++) {
            profile.VolumeRow row = rows.get(i);
            tmpBid1 += row.getVolume();
            tmpBid2 += row.getBuyVolume();
            tmpAsk += row.getSellVolume();
            tmpBid += row.getDelta();
            profile.VolumeRow next = i + 1 < rows.size() ? rows.get(i + 1) : null;
            // A bucket ends when the next profile row reaches the next boundary, or when there are
            // no more rows. Its sums are then compared with the maxima and reset.
            if(next == null || next.getPrice() >= nextPrice) {
                if(tmpBid1 > maxBid1) maxBid1 = tmpBid1;
                if(tmpBid2 > maxBid2) maxBid2 = tmpBid2;
                if(tmpAsk > maxAsk) maxAsk = tmpAsk;
                if(tmpBid < minBid) minBid = tmpBid;
                if(tmpBid > maxBid) maxBid = tmpBid;
                // The boundary moves forward by whole buckets until it passes the next row, so
                // price gaps with no profile rows produce no empty buckets.
                tmpBid = tmpAsk = tmpBid1 = tmpBid2 = 0;
                while(next != null && next.getPrice() >= nextPrice) nextPrice = (float)ticker.round(nextPrice + priceInc);
            }
        }

        bidMaxVolume = maxBid1;
        secondBidVolume = maxBid2;
        askMaxVolume = maxAsk;
        bidMinVolume = minBid;
        secondAskVolume = maxBid;
    }

    /**
     * Drops all traded and depth state and the grouped extremes. Called when the ticker or the
     * ticks-per-row grouping changes.
     */
    void clearVolumeMaps() {
        totals.clear();
        bidVolumes.clear();
        askVolumes.clear();
        bidDepthVolumes.clear();
        askDepthVolumes.clear();
        bidTickTimes.clear();
        askTickTimes.clear();
        lastBidPrice = 0;
        lastAskPrice = 0;
        maxBidVolume = 0;
        maxAskVolume = 0;
        highestRow = lowestRow = null;
        lastBidRow = lastAskRow = null;
        lastPrice = lastPriceVolume = 0; lastSideAsk = false;
        maxVisibleVolume = 0; bidPeak = 0;
        maxBidTickCount = 0; maxAskTickCount = 0;
        lastTickTime = 0;
        clearGroupedVolumes();
    }

    /**
     * Zeroing the extremes makes the next peak getter recompute them, and layoutDirty makes the
     * next paint redraw every row.
     */
    void clearGroupedVolumes() {
        secondAskVolume = 0;
        bidMinVolume = 0;
        askMaxVolume = 0;
        secondBidVolume = 0;
        bidMaxVolume = 0;
        layoutDirty = true;
    }

    /**
     * Clears traded volumes on both sides and their maxima, and redraws.
     */
    void clearBidMaps() {
        bidVolumes.clear();
        maxBidVolume = 0;
        askVolumes.clear();
        maxAskVolume = 0;
        invalidateLayout();
    }

    /** Collects the working orders again. */
    void refreshRows() {
        rebuildOrders();
    }

    /** Copies the depth book into the rows again. */
    void refreshDepth() {
        applyDepthBook(getDepthSource());
    }

    /**
     * Clears depth smoothers on both sides, and redraws.
     */
    void clearAskMaps() {
        bidDepthVolumes.clear();
        askDepthVolumes.clear();
        invalidateLayout();
    }

    Ticker getTicker() {
        return ticker;
    }

    /**
     * Switches the ladder to a new ticker. The cursor is cleared even when the ticker is
     * unchanged. Otherwise old listeners are removed, instrument-derived values and row step are
     * set, columns and rows are rebuilt, and the book is applied. Listeners are added only after
     * that reset, so their callbacks start from the new instrument's state.
     */
    void setTicker(Ticker ticker) {
        ((LadderCursor)cursor).clear();
        if(ticker == this.ticker) return;
        if(this.ticker != null) {
            this.ticker.removePropertyChangeListener(tickerListener);
            this.ticker.removeDepthListener(this);
            this.ticker.removeTickListener(this);
            if(this.ticker instanceof InstrumentImpl) ((InstrumentImpl)this.ticker).replayProperty().removeListener(replayListener);
        }
        this.ticker = ticker;
        MWInstrument instr = ticker == null?null:ticker.getInstrument();
        fractionalVolume = instr == null?false:instr.supportsFractionalVolume();
        quantityInc = instr == null?1f:instr.getQuantityInc();
        depthOverride = null;
        // Without an instrument the tick size falls back to 1.
        double ts = instr == null?1:instr.getMinTick();
        tickSize = (float)(settings.getTicksPerRow() > 1?ts * settings.getTicksPerRow():ts);
        pricePlaces = Util.getPlaces(tickSize);

        rebuildColumns();
        // The volume profile is computed on the scheduler thread, off the caller's thread.
        if(instr != null && instr.isLevel1PriceSupported()) {
            LiveTicker t = LiveTicker.get(instr);
            Scheduler.execute(()->t.calcVolumeProfile());
        }
        clearVolumeMaps();
        rebuildRows();
        
        rowCache.clear();
        applyDepthBook(getDepthSource());
        if(ticker != null) {
            // zeroMid records whether the new ticker had no mid or last price when attached.
            zeroMid = ticker.getMidOrLast() == 0;
            ticker.addPropertyChangeListener(tickerListener);
            ticker.addTickListener(this);
            ticker.addDepthListener(this);
            if(ticker instanceof InstrumentImpl) ((InstrumentImpl)ticker).replayProperty().addListener(replayListener);
            lastTick = null;
            // Seeds lastTick from a live ticker's last tick so trade state can show before the
            // next tick arrives.
            if(ticker instanceof LiveTicker) lastTick = ((LiveTicker)ticker).getLastTick();
        }
        rebuildOrderBoxes();
        rebuildOrders();
        initPriceWatcher();
        invalidateLayout();
    }

    /**
     * Prices of single-tick rows use the instrument's short format. Grouped rows are formatted
     * with the row step and its decimal places, then shortened.
     */
    String formatPrice(float p) {
        if(settings.getTicksPerRow() <= 1) return ticker.getInstrument().formatShort(p);
        else return Util.shorten(ticker.getInstrument().formatPriceWith(p, tickSize, pricePlaces));
    }

    /**
     * The panel's active ticker may differ from the ladder's ticker, and resize compares the two
     * to decide whether to show the cross-trade label.
     */
    Ticker resolveTicker() {
        return source == null?ticker:source.getActiveTicker();
    }

    /**
     * The panel's contract takes precedence over the ladder ticker's instrument.
     */
    MWInstrument getInstrument() {
        if(source == null) return ticker==null?null:ticker.getInstrument();
        return source.getContract();
    }

    @Override
    public void setContentSize(com.melsanex.platform.ui.table.CellBounds bnds) {
        boolean changed = contentSize.getHeight() <= 0;
        super.setContentSize(bnds);
        if(changed) {
            UIUtil.runLater(()-> {
                applyDepthBook(getDepthSource());
                scrollToCenter();
            });
        }
    }

    /**
     * Returns the manual entries for the current ticker, kept in settings under the ticker's key
     * and created on first use. This needs a ticker.
     */
    Map getOrderMap() {
        Map m = settings.getOrderEntries();
        Map oMap = (Map)m.get(ticker.getKey());
        if(oMap == null) m.put(ticker.getKey(), oMap = new HashMap());
        return oMap;
    }

    /**
     * Each row price holds a list, and the latest added entry is the one returned, or null when
     * there is none.
     */
    OrderEntry getOrderAt(int p) {
        return (OrderEntry)Util.last((List)getOrderMap().get(p));
    }

    /**
     * Removes the latest entry at a row and drops the list once it is empty, so the map holds no
     * empty lists.
     */
    OrderEntry removeOrderAt(int p) {
        List orders = (List)getOrderMap().get(p);
        OrderEntry order = (OrderEntry)Util.last(orders);
        if(order == null) return null;
        orders.remove(order);
        if(orders.isEmpty()) getOrderMap().remove(p);
        return order;
    }

    /**
     * Removing before adding moves an existing entry to the end instead of duplicating it. A null
     * entry only makes sure a list exists.
     */
    void addOrder(int p, OrderEntry o) {
        List orders = (List)getOrderMap().get(p);
        if(orders == null) getOrderMap().put(p, orders = new ArrayList());
        orders.remove(o);
        if(o != null) orders.add(o);
    }

    /**
     * Clears every entry for this ticker and tells the panel to refresh its notes. This needs a
     * panel to be set.
     */
    void clearOrders() {
        getOrderMap().clear();
        invalidateLayout();
        source.updateNotes();
    }

    /**
     * Returns the profile row for a ladder row, summing single ticks when a row covers several.
     * Example: 4 ticks per row, min tick 0.25, priceInt 1003 gives aggRow 1000, start 250.00 and
     * end 251.00, and sums the profile rows at 250.00, 250.25, 250.50 and 250.75. Returns null
     * when none exist. Results are cached per row.
     */
    profile.VolumeRow aggregateRow(LadderRow row) {
        profile.VolumeProfile vp = getVolumeProfile();
        if(vp == null || vp.getTickCount() <= 0) return null;
        if(settings.getTicksPerRow() <= 1) return vp.getRow(row.price);
        profile.VolumeRow vr = (profile.VolumeRow)rowCache.get(row.priceInt);
        if(vr != null) return vr;
        double ts = ticker.getInstrument().getMinTick();
        int aggRow = row.priceInt / groupSize;
        aggRow *= groupSize;
        double startPrice = ticker.round(aggRow * ts);
        double endPrice = ticker.round((aggRow + groupSize) * ts);
        for(int i = 0; i < groupSize; i++) {
            double p = startPrice + (ts * i);
            profile.VolumeRow vr2 = vp.getRow((float)p);
            if(vr2 != null) {
                if(vr == null) vr = new profile.VolumeRow(vp, (float)startPrice, (float)endPrice);
                vr.add(vr2);
            }
        }

        if(vr != null) rowCache.put(row.priceInt, vr);
        // Once grouped extremes exist, an aggregate that lies beyond them clears them so the peak
        // getters rebuild them.
        if(vr != null && bidMaxVolume != 0 && (vr.getVolume() > bidMaxVolume || (secondBidVolume != 0 && vr.getDelta() < secondBidVolume) || (secondAskVolume != 0 && vr.getDelta() > secondAskVolume))) {
            clearGroupedVolumes();
        }
        return vr;
    }

    /**
     * Pixel offset of the first visible row's top. Example: first row 10, row height 20 and
     * scrollY 205 give -5.
     */
    public double getYOffset() {
        return getFirstVisibleRow()*rowHeight-scrollY;
    }

    @Override
    public double getScale() {
        return 1;
    }

    @Override
    public Color getHeaderBackground() {
        // A configured ladder background replaces the global one. With neither, a fixed gray is
        // chosen by theme.
        Color headerBack = GlobalSettings.getBackgroundColor();
        if(settings.getBackground().isEnabled()) headerBack = settings.getBackground().getValue();
        if(headerBack == null) return UIUtil.darkTheme?UIUtil.gray(30):UIUtil.gray(255);
        return headerBack;
    }

    @Override
    public Color getHeaderForeground() {
        // Uses the configured background darkened by 20% when enabled. This is also the fill for
        // striped rows.
        Color headerFore = GlobalSettings.getPanelBackgroundColor();
        if(settings.getBackground().isEnabled()) headerFore = UIUtil.darken(settings.getBackground().getValue(), .2);
        if(headerFore == null) return UIUtil.darkTheme?UIUtil.gray(60):UIUtil.gray(225);
        return headerFore;
    }

    @Override
    public synchronized void resize(FXGraphics2D g2, com.melsanex.platform.ui.table.CellBounds bnds) {
        super.resize(g2, bnds);
        Ticker ticker = this.ticker;
        MWInstrument instr = getInstrument();
        if(ticker == null || instr == null) return;
        boolean doAll = layoutDirty || horizontalScrollable || horizontalScrollable;
        updateVolumeScale();

        if(settings.isShowValueArea()) {
            profile.VolumeProfile vp = getVolumeProfile();
            if(vp != null && vp.getTickCount() >= 0) {
                int[] ndx = vp.getValueAreaIndexes(settings.getValueAreaPercent()/100.);
                // The value-area high rounds down and the low rounds up, so each line lands on a
                // row.
                highlightBidPrice = roundPrice(vp.getValueAreaHigh(ndx), true);
                highlightAskPrice = roundPrice(vp.getValueAreaLow(ndx), false);
            }
        }
        // The old position is kept so that any change in price or size triggers a full repaint.
        float oldPrice = positionPrice;
        float oldQty = positionQuantity;
        positionQuantity = 0;
        positionPrice = 0;
        positionPriceInt = 0;
        Account account = source.getAccount();
        if(account != null) {
            PositionSummary pd = Positions.getSummary(instr, account);
            if(pd != null) {
                positionPrice = roundPrice(pd.getAvgPrice(), pd.getQuantity() > 0);
                positionQuantity = pd.getQuantity();
                positionPriceInt = ticker.getInstrument().priceToInt(positionPrice);
                if(pd.getQuantity() > 0) positionQuantity = Math.abs(positionQuantity);
                else positionQuantity = -1 * Math.abs(positionQuantity);
            }
            if(oldPrice != positionPrice || oldQty != positionQuantity) doAll = true;
        }
        // When orders exist and an orders column is shown, every paint is a full repaint, because
        // connectors can span rows that are not dirty. break lab leaves both loops at once.
        lab: {
            if(!doAll && !orderGroups.isEmpty()) {
                for(com.melsanex.platform.ui.table.AbstractColumn col : (List<com.melsanex.platform.ui.table.AbstractColumn>)columns) {
                    if(Util.compare(col.getProperty(), "orders")) {
                        doAll = true;
                        break lab;
                    }
                }
            }
        }

        // Boxes are refilled only for rows painted in this pass, so after a partial repaint only
        // dirty rows have order boxes.
        orderBoxes.clear();
        List rows = model.getRows();
        int fi = getFirstVisibleRow();
        int li = getLastVisibleRow();
        if(li >= rows.size()) li = rows.size()-1;
        if(fi >= rows.size()) fi = rows.size()-1;
        Color back = getHeaderBackground();

        // Top of the first visible row relative to the viewport. Every row loop below steps down
        // by rowHeight from here.
        double y = fi*rowHeight-scrollY;
        double s = 0;
        // When the first visible row is dirty, the header is repainted along with it.
        boolean lineDrawn = rows.isEmpty()?false:((LadderRow)rows.get(fi)).dirty;
        double scrollX = this.scrollX;
        double clipY = viewport.getMinY();
        double clipX = bnds.getWidth()+scrollX;
        double clipX1 = clipX;
        // One full-width row rectangle reused for fills, positioned by translating the graphics.
        Rectangle2D clip = UIUtil.createRect(0, 0, clipX, rowHeight);
        double scale = getScale();
        if(scale != 1) g2 = (FXGraphics2D)g2.create();

        // Shifts drawing by the horizontal scroll and the viewport's top; the finally block undoes
        // both.
        g2.translate(-scrollX, 0);
        g2.translate(0, clipY);

        if(scale != 1) g2.scale(scale, scale);
        try {
            boolean ordersDrawn = false;
            double orderStart = -1;
            double orderEnd = -1;
            g2.setColor(back);
            // A full repaint fills the whole viewport. Otherwise only dirty rows are cleared to
            // the background.
            if(doAll) g2.fill(UIUtil.createRect(0, 0, clipX, viewport.getHeight()));
            else {
                double ey = fi*rowHeight-scrollY;
                for(int i = fi, end = li; i<=end; i++) {
                    if(((LadderRow)rows.get(i)).dirty) {
                        g2.translate(0, ey);
                        g2.fill(clip);
                        g2.translate(0, -ey);
                    }
                    ey += rowHeight;
                }
            }

            // Odd-indexed rows get the header foreground colour as a stripe.
            if(isStriped()) {
                g2.setColor(getHeaderForeground());
                double ey = fi*rowHeight-scrollY;
                for(int i = fi, end = li; i<=end; i++) {
                    if(i % 2 != 0 && (doAll || ((LadderRow)rows.get(i)).dirty)) {
                        g2.translate(0, ey);
                        g2.fill(clip);
                        g2.translate(0, -ey);
                    }
                    ey += rowHeight;
                }
            }

            Map orderHigh = orderHighlights;
            // Linked-order connectors, and the margin they need, are turned on by any OCO order,
            // any active order with a parent, or any highlight with a stop or target.
            hasOco = false;
            for(MWOrder o : (List<MWOrder>)orders) {
                if(o.isOCO()) {
                    hasOco = true;
                    break;
                }

                if(o.getParentOrder() != null && o.isActive()) {
                    hasOco = true;
                    break;
                }
            }

            if(!hasOco) for(OrderHighlight oh : (Collection<OrderHighlight>)orderHigh.values()) {
                if(oh.stopPrice == 0 && oh.targetPrice == 0) continue;
                hasOco = true;
                break;
            }

            for(int i = fi, end = li; i <= end; i++) {
                LadderRow r = (LadderRow)rows.get(i);
                if(doAll || r.dirty) {
                    g2.translate(0, y);
                    try {
                        // The current trade price marks its row, falling back to the ticker's last
                        // price when no trade has been seen.
                        if(settings.getLastPriceHighlight().isEnabled()) {
                            float currentPrice = lastPrice;
                            if(currentPrice == 0) currentPrice = roundPrice(ticker.getLastPrice(), null);
                            if(r.price == currentPrice) {
                                g2.setColor(settings.getLastPriceHighlight().getColor());
                                g2.fill(clip);
                            }
                        }
                        double col = 0;
                        for(com.melsanex.platform.ui.table.AbstractColumn c : (List<com.melsanex.platform.ui.table.AbstractColumn>)columns) {
                            double width = c.getWidth();
                            // Columns entirely left of the horizontal scroll are skipped, and
                            // painting stops once a column passes the viewport's right edge.
                            if(col+width < scrollX) {
                                col += width;
                                continue;
                            }
                            // The orders column's bounds are fixed on the first row that reaches
                            // it. Connectors go to the left when the column's right edge plus 10
                            // px is beyond the viewport, and the marker offset is taken from that
                            // side.
                            if(Util.compare(c.getProperty(), "orders")) {
                                if(!ordersDrawn) {
                                    ordersDrawn = true;
                                    orderStart = col;
                                    orderEnd = col+width;
                                    labelOnLeft = orderEnd+10-scrollX > viewport.getWidth();
                                    if(hasOco) {
                                        if(labelOnLeft) orderStart += MARKER_OFFSET;
                                        else orderEnd -= MARKER_OFFSET;
                                    }
                                }
                                List orders = (List)orderGroups.get(r.priceInt);
                                if(orders != null) {
                                    // The box uses the column's x with the horizontal scroll
                                    // removed and the viewport's top added.
                                    orderBoxes.put(r.priceInt, new OrderGroupBox(orders, UIUtil.createRect(orderStart-scrollX, y+viewport.getMinY(), orderEnd-orderStart, rowHeight)));
                                }
                            }
                            g2.translate(col, 0);
                            try {c.paintValue(g2, r, i, new com.melsanex.platform.ui.table.CellBounds(width, rowHeight));}
                            finally {g2.translate(-col, 0);}
                            col += width;
                            if(col-scrollX > viewport.getWidth()) break;
                        }
                    }
                    finally {g2.translate(0, -y);}
                    y += rowHeight;
                }
                else y += rowHeight;
            }
            // Row separator lines go at the top edge of each repainted row.
            if(settings.getRowLine().isEnabled()) {
                s = 0;
                double ey = fi*rowHeight-scrollY;
                for(int i = fi, end = li; i<=end; i++) {
                    if(doAll || ((LadderRow)rows.get(i)).dirty) {
                        g2.translate(0, ey);
                        try {
                            settings.getRowLine().apply(g2);
                            g2.drawLine(0, 0, clipX, 0);
                        }
                        finally {g2.translate(0, -ey);}
                        ey += rowHeight;
                    }
                    else ey += rowHeight;

                }
            }
            // This is the last pass over the rows because it clears their dirty flags; the earlier
            // passes still need to see them.
            s = 0;
            double ey = fi*rowHeight-scrollY;
            for(int i = fi, end = li; i<=end; i++) {
                LadderRow r = (LadderRow)rows.get(i);
                if(doAll || r.dirty) {
                    g2.translate(0, ey);
                    try {
                        // The recenter lines sit the configured number of rows above and below the
                        // middle row index.
                        int mid = rows.size()/2;
                        int spread = settings.getRecenter().getInt();
                        if(settings.isShowValueArea() && settings.getValueAreaLine().isEnabled()) {
                            settings.getValueAreaLine().apply(g2);
                            if(r.price == highlightBidPrice) g2.drawLine(0, rowHeight, clipX1, rowHeight);
                            if(r.price == highlightAskPrice) g2.drawLine(0, 0, clipX1, 0);
                        }
                        // The low line is drawn at the bottom edge of its row. Of the bid, high,
                        // recenter and center lines, at most one is drawn per row, in that order
                        // of precedence.
                        if(settings.getLowLine().isEnabled() && r.price == roundPrice(ticker.getLow(), true)) {
                            settings.getLowLine().apply(g2);
                            g2.drawLine(0, rowHeight, clipX1, rowHeight);
                        }
                        if(settings.getBidLine().isEnabled() && r.price == roundPrice(ticker.getBidPrice(), true)) {
                            settings.getBidLine().apply(g2);
                            g2.drawLine(0, 0, clipX1, 0);
                        }
                        else if(settings.getHighLine().isEnabled() && r.price == roundPrice(ticker.getHigh(), false)) {
                            settings.getHighLine().apply(g2);
                            g2.drawLine(0, 0, clipX1, 0);
                        }
                        else if(settings.getRecenterLine().isEnabled() && settings.getRecenter().isEnabled() && (i == mid+spread || i == mid - spread)) {
                            settings.getRecenterLine().apply(g2);
                            g2.drawLine(0, 0, clipX1, 0);
                        }
                        else if(settings.getCenterLine().isEnabled() && i == mid) {
                            settings.getCenterLine().apply(g2);
                            g2.drawLine(0, 0, clipX1, 0);
                        }
                    }
                    finally {g2.translate(0, -ey);}
                    r.dirty = false;
                    ey += rowHeight;
                }
                else ey += rowHeight;
            }
            // Column separators are drawn at the right edge of each column across the full
            // viewport height.
            if(settings.getColumnLine().isEnabled()) {
                double x = 0;
                settings.getColumnLine().apply(g2);
                for(com.melsanex.platform.ui.table.AbstractColumn col : (List<com.melsanex.platform.ui.table.AbstractColumn>)columns) {
                    x += col.getWidth();
                    g2.drawLine(x, 0, x, viewport.getHeight());
                }
            }
            // connectors between linked orders, drawn beside the orders column
            if(ordersDrawn && hasOco) {
                // Bottom of the last visible row. Connectors whose two ends are both above the top
                // or both below this are skipped.
                double lastY = li*rowHeight+rowHeight-scrollY;
                double start = orderEnd+1;
                double end = start+MARKER_OFFSET-2;
                double arrowX = orderEnd;
                // On the left side the connector runs from just left of the column outward, and
                // the arrow flips direction.
                if(labelOnLeft) {
                    start = orderStart-2;
                    arrowX = orderStart+1;
                    end = orderStart-MARKER_OFFSET+1;
                }
                ChartTheme theme = ChartTheme.getTheme();
                // Each child of an active parent gets a bracket from the child's row to the
                // parent's row, coloured by side, with an arrow at the parent.
                for(MWOrder o : (List<MWOrder>)orders) {
                    MWOrder p = o.getParentOrder();
                    if(p == null || !p.isActive()) continue;
                    double y1 = yForPrice(orderPrice(o));
                    double y2 = yForPrice(orderPrice(p));
                    if(!(y1 < 0 && y2 < 0) && !(y1 > lastY && y2 > lastY)) {
                        g2.setColor(o.isBuy()?theme.BLUE_LINE:theme.RED_LINE);
                        g2.setStroke(AxisStrokes.SOLID_LINE_2PT);
                        g2.drawLine(start, y1, end, y1);
                        g2.drawLine(end, y1, end, y2);
                        g2.drawLine(start, y2, end, y2);
                        g2.fill(Shapes.createArrow(Size.SMALL, labelOnLeft?0.0:Math.PI, arrowX, y2+0.5));
                    }
                }

                // Group lists are newest first, so the bracket joins the two most recently
                // modified orders of each colour.
                for(Map.Entry entry : (Set<Map.Entry>)groupedOrders.entrySet()) {
                    List gOrders = (List)entry.getValue();
                    if(gOrders.size() <= 1) continue;
                    g2.setColor((Color)entry.getKey());
                    g2.setStroke(AxisStrokes.SOLID_LINE_2PT);
                    double y1 = yForPrice(orderPrice((MWOrder)gOrders.get(0)));
                    double y2 = yForPrice(orderPrice((MWOrder)gOrders.get(1)));
                    g2.drawLine(start, y1, end, y1);
                    g2.drawLine(end, y1, end, y2);
                    g2.drawLine(start, y2, end, y2);
                }

                // Stop brackets run from entry to stop and end in an arrow; target brackets run
                // from entry to target without one.
                for(OrderHighlight oh : (Collection<OrderHighlight>)orderHigh.values()) {
                    if(oh.stopPrice == 0) continue;
                    double y1 = yForPrice(oh.entryPrice);
                    double y2 = yForPrice(oh.stopPrice)-1;
                    if(y1 < 0 && y2 < 0) continue;
                    if(y1 > lastY && y2 > lastY) continue;
                    g2.setColor(oh.buy?theme.BLUE_LINE:theme.RED_LINE);
                    g2.setStroke(AxisStrokes.SOLID_LINE_2PT);
                    g2.drawLine(start, y1, end, y1);
                    g2.drawLine(end, y1, end, y2);
                    g2.drawLine(start, y2, end, y2);
                    g2.fill(Shapes.createArrow(Size.SMALL, labelOnLeft?0.0:Math.PI, arrowX, y2+0.5));
                }

                for(OrderHighlight oh : (Collection<OrderHighlight>)orderHigh.values()) {
                    if(oh.targetPrice == 0) continue;
                    double y1 = yForPrice(oh.entryPrice);
                    double y2 = yForPrice(oh.targetPrice);
                    if(y1 < 0 && y2 < 0) continue;
                    if(y1 > lastY && y2 > lastY) continue;
                    g2.setColor(oh.buy?theme.BLUE_LINE:theme.RED_LINE);
                    g2.setStroke(AxisStrokes.SOLID_LINE_2PT);
                    g2.drawLine(start, y1, end, y1);
                    g2.drawLine(end, y1, end, y2);
                    g2.drawLine(start, y2, end, y2);
                }

            }
            paintScrollBars(g2, bnds);
        }
        finally {
            // The translations are undone in reverse order. The header is repainted only on a full
            // repaint or when the first visible row was dirty, while the footer is repainted every
            // time.
            g2.translate(0, -clipY);
            try {
                if(doAll || lineDrawn) {
                    paintHeader(g2, bnds);
                }

                paintFooter(g2, bnds);
            }
            finally {g2.translate(scrollX, 0);}
            if(scale != 1) {
                g2.scale(1/scale, 1/scale);
            }
        }

        // When the panel's active ticker differs from the ladder's instrument, the two match only
        // if it is that instrument's active contract. Otherwise, and when the panel has no chart,
        // a label is drawn at the top-left.
        boolean cross = true;
        Ticker activeTicker = resolveTicker();
        if(activeTicker.getInstrument() != ticker.getInstrument()) {
            MWInstrument activeContract = ticker.getInstrument().getActiveContract();
            cross = Util.compare(activeTicker.getInstrument().getKey(), activeContract.getKey());
        }
        if(!cross && source.getChart() == null) {
            g2.translate(0, clipY);
            try {
                g2.setColor(UIUtil.gray(60));
                g2.fill(UIUtil.createRoundRect(2, 2, crossTradeLabel.getWidth()+4, crossTradeLabel.getHeight()+4, 2));
                crossTradeLabel.draw(g2, 4, 4);
            }
            finally {g2.translate(0, -clipY);}
        }
    }
    
    /**
     * Maps a pixel y in the viewport to a fractional price. Example: first row 100, tickSize 0.25,
     * rowHeight 20, scrollY 0 and no header give 100 + 0.125 - (y+1)*0.0125, so y 9 maps to 100.0,
     * the middle of the first row.
     */
    double getPriceAtY(double y) {
        List rows = model.getRows();
        if(rows.isEmpty()) return 0;
        double oy = scrollY;
        if(isHeaderVisible()) oy -= getHeaderHeight();
        double yi = oy/rowHeight;
        int index = (int)Math.floor(yi);
        if(index >= rows.size()) index = rows.size()-1;
        if(index < 0) index = 0;
        return ((LadderRow)rows.get(index)).price - (tickSize*(yi-index)) + tickSize/2 - (((y+1)*(tickSize/rowHeight)));
    }
    
    /**
     * Returns the viewport y of a price's row center, rounding to the nearest row, or -999 when
     * there are no rows. Example: first row 100, tickSize 0.25, rowHeight 20, scrollY 0 give 99.5
     * at row 2, so 40+10 = 50.
     */
    public double yForPrice(double price) {
        List rows = model.getRows();
        double y = -999;
        if(rows.isEmpty()) return y;
        double scrollY = this.scrollY;

        double row = Math.round((((LadderRow)rows.get(0)).price - price)/(double)(tickSize));
        y = (int)row*rowHeight;
        return y-scrollY+rowHeight/2;
    }

    /**
     * Sets scrollY to the price's row center plus the header height, if shown. Nothing happens
     * when that is negative or equal to the current scroll.
     */
    public void scrollToPrice(double p) {
        List rows = model.getRows();
        if(rows.isEmpty()) return;
        double row = (((LadderRow)rows.get(0)).price - p)/tickSize;
        double y = row*rowHeight+rowHeight/2;
        if(isHeaderVisible()) y += getHeaderHeight();
        if(y < 0 || y == scrollY) return;
        setScrollY(y);
        invalidateLayout();
    }

    @Override
    public void bookUpdate(com.melsanex.platform.service.DepthBook book) {
        int rateLimit = settings.getUpdateRate();
        long t = System.currentTimeMillis();
        t = (t/rateLimit)*rateLimit;
        if(lastBookUpdate > t-rateLimit) return;
        lastBookUpdate = t;
        // With an invalid mid price there are no rows to fill, so a row rebuild is scheduled
        // instead.
        if(priceInvalid) scheduleRepaint();
        else applyDepthBook(book);
    }

    /**
     * Row lookup by price through its integer form, or null when no ticker or row matches.
     */
    LadderRow getRowAt(float price) {
        Ticker t = ticker;
        return t == null?null:(LadderRow)rowsByPrice.get(t.getInstrument().priceToInt(price));
    }

    /**
     * Marks a price's row for repaint in the next partial paint.
     */
    void markRowAt(float price) {
        Ticker t = ticker;
        if(t == null) return;
        LadderRow row = (LadderRow)rowsByPrice.get(t.getInstrument().priceToInt(price));
        if(row != null) row.dirty = true;
    }

    void markRowByPrice(int price) {
        LadderRow row = (LadderRow)rowsByPrice.get(price);
        if(row != null) row.dirty = true;
    }

    /**
     * Handles one trade tick: it updates the tick aggregator, per-price traded volume and its
     * maxima, grouped aggregates, last trade state and trade side markers, then decides whether
     * the ladder needs recentering. Requires a ticker.
     */
    public synchronized void tick(market.MarketTick tick) {
        List rows = model.getRows();
        // Builds rows on the first tick if the book has not done so yet.
        if(rows.isEmpty()) applyDepthBook(getDepthSource());
        MWInstrument inst = ticker.getInstrument();
        lastTick = tick;
        long now = System.currentTimeMillis();
        TickAggregator tt = tickTracker;
        if(tt != null) {
            tt.onTick(tick);
            // The aggregator's changed flag is cleared at most once per 200 ms.
            if(tt.changed && (now-lastTickTime) > 200) {
                lastTickTime = now;
                tt.changed = false;
            }
        }
        boolean ask = tick.isAskTick();
        float p = roundPrice(tick.getPrice(), null);
        int pInt = inst.priceToInt(p);
        boolean firstTick = false;
        Map lastTicks = ask?askTickTimes:bidTickTimes;
        Long lastTick = (Long)lastTicks.get(pInt);
        // A level counts as restarting when its previous tick on this side is older than the reset
        // time. The first tick ever seen at a price does not count.
        if(lastTick != null && (now-lastTick) > settings.getTradeResetTime()) firstTick = true;
        lastTicks.put(pInt, now);

        LadderRow row1 = (LadderRow)rowsByPrice.get(pInt);
        if(settings.getTicksPerRow() > 1) {
            // With grouped rows, the cached aggregate is updated in place, and the extremes are
            // cleared if the aggregate exceeds them.
            profile.VolumeRow vr = (profile.VolumeRow)rowCache.get(pInt);
            if(vr != null) {
                vr.add(tick);
                if(bidMaxVolume != 0 && (vr.getVolume() > bidMaxVolume || (secondBidVolume != 0 && vr.getDelta() < secondBidVolume) || (secondAskVolume != 0 && vr.getDelta() > secondAskVolume))) {
                    clearGroupedVolumes();
                }
            }
        }

        float tVol = tick.getVolumeAsFloat();
        // Ticks without volume count as 1 toward the ladder's traded volume, while the last-trade
        // volume below uses the raw value.
        if(tVol <= 0) tVol = 1;
        float vol = 0;
        if(ask) {
            Float v = (Float)bidVolumes.get(pInt);
            if(v == null) v = 0f;
            // A restart replaces the level's volume only when this side's previous trade price
            // differs. Example: volume 40 at 100.25 with a fresh trade of 5 after the reset time,
            // last trade on this side at 100.5: the level becomes 5, not 45.
            boolean reset = firstTick && lastBidPrice != p;
            lastBidPrice = p;
            vol = reset?tVol:tVol+v;
            bidVolumes.put(pInt, vol);
            // If the reset level held the maximum, the maximum is recomputed from all levels of
            // that side.
            if(reset && v >= maxBidVolume) {
                float max = vol;
                for(Float vv : (Collection<Float>)bidVolumes.values()) if(vv > max) max = vv;
                maxBidVolume = max;
            }
            if(vol > maxBidVolume) {
                maxBidVolume = vol;
                layoutDirty = true;
            }
        }
        else {
            Float v = (Float)askVolumes.get(pInt);
            if(v == null) v = 0f;
            boolean reset = firstTick && lastAskPrice != p;
            lastAskPrice = p;
            vol = reset?tVol:tVol+v;
            askVolumes.put(pInt, vol);
            if(reset && v >= maxAskVolume) {
                float max = vol;
                for(Float vv : (Collection<Float>)askVolumes.values()) if(vv > max) max = vv;
                maxAskVolume = max;
            }
            if(vol > maxAskVolume) {
                maxAskVolume = vol;
                layoutDirty = true;
            }
        }
        LadderRow last = null;

        // When the trade price moves, the previous trade row loses its side marker and the new row
        // gets this tick's side.
        if(lastPrice != 0f && lastPrice != p) {
            last = (LadderRow)rowsByPrice.get(inst.priceToInt(lastPrice));
            if(last != null) last.tradeSide = null;
            if(row1 != null) row1.tradeSide = ask;
        }
        if(p == lastPrice) lastPriceVolume += tick.getVolumeAsFloat();
        else {
            lastPriceVolume = tick.getVolumeAsFloat();
            lastPrice = p;
        }
        lastSideAsk = tick.isAskTick();
        if(last != null) last.dirty = true;
        if(row1 != null) row1.dirty = true;
        // Recenters when the ladder's middle price drifts more rows than the recenter setting from
        // the ticker's mid. Example: rows from 110 down to 90 have mid 100, so a ticker mid of
        // 101.5 with tickSize 0.25 is 6 rows away, and a setting of 5 schedules a rebuild. With
        // pause enabled, the rebuild waits while the mouse is over the ladder.
        if(!rows.isEmpty() && !updateScheduled) {
            if(priceInvalid) scheduleRepaint();
            else {
                float mid = roundPrice((((LadderRow)rows.get(0)).price + ((LadderRow)rows.get(rows.size()-1)).price)/2, null);
                int ticks = (int)Math.round(Math.abs(mid - ticker.getMidOrLast()) / tickSize);
                if(settings.getRecenter().isEnabled() && ticks > settings.getRecenter().getDouble()) {
                    if(settings.isPauseRecenter()) UIUtil.runOnUiThread(()-> {if(!UIUtil.isMouseOver(refresher)) scheduleRepaint();});
                    else scheduleRepaint();
                }

            }
        }
        refreshView();
    }

    /**
     * Merges requests: only one updateTask is pending at a time, and it runs 50 ms later.
     */
    public void scheduleRepaint() {
        if(updateScheduled) return;
        updateScheduled = true;
        Scheduler.schedule(updateTask, 50);
    }

    /**
     * Rebuilds every row around the ticker's mid or last price. The top row sits rowCount/2 steps
     * above the mid (integer division, so 201 rows give 100), and each later row is one step
     * lower. An invalid mid leaves no rows. The view is recentered after each rebuild.
     */
    final synchronized void rebuildRows() {
        ((LadderCursor)cursor).clear();
        Ticker t = ticker;
        if(t == null) return;
        float mid = t.getMidOrLast();
        priceInvalid = !t.getInstrument().isValueValid(mid);
        if(priceInvalid) {
            model.clear();
            this.rowsByPrice.clear();
            return;
        }
        float inc = tickSize;
        float price = roundPrice(mid + (settings.getRowCount()/2)*inc, null);
        List rows = new ArrayList();
        rowsByPrice.clear();
        for(int i = 0, sz = settings.getRowCount(); i < sz; i++) {
            LadderRow r = new LadderRow(this, price, i);
            rows.add(r);
            rowsByPrice.put(r.priceInt, r);
            float nPrice = (float)t.round(roundPrice(price-inc, null));
            // if rounding does not move the price down, step down by one tick
            if(nPrice >= price) nPrice = (float)t.round(price-inc);
            price = nPrice;
        }
        model.setRows(rows);
        scrollToCenter();
        invalidateLayout();
    }

    /**
     * Copies the depth book into the rows. It finds the bid and ask rows, updates the depth
     * smoothers for levels inside the depth limit, and publishes peak sizes, counts and totals.
     * With no book only the rows are ensured, and in replay mode the book is stored without being
     * applied.
     */
    synchronized private void applyDepthBook(com.melsanex.platform.service.DepthBook book) {
        Ticker t = ticker;
        if(t == null) return;
        if(model.isEmpty()) rebuildRows();

        if(book == null) return;
        depthOverride = book;
        if(replayMode) return;
        MWInstrument inst = t.getInstrument();
        int bInt = inst.priceToInt(roundPrice(t.getBidPrice(), true));
        int aInt = inst.priceToInt(roundPrice(t.getAskPrice(), false));
        float bVol = 0f, aVol = 0f, bVolTtl = 0f, aVolTtl = 0f;
        int bCnt = 0, aCnt = 0, bCntTtl = 0, aCntTtl = 0;
        boolean smoothing = settings.getSmoothing().isEnabled();
        int amount = settings.getSmoothing().getInt();
        long now = System.currentTimeMillis();
        int volMax = settings.getDepthLimit().isEnabled()?settings.getDepthLimit().getInt():Integer.MAX_VALUE;
        prefs.ValueWrapperInfo lvlWrap = settings.getBookLevels();
        bookLevels = lvlWrap.isEnabled()?lvlWrap.getInt():0;
        bidPriceInt = inst.priceToInt(roundPrice(ticker.getBidPrice(), true));
        askPriceInt = inst.priceToInt(roundPrice(ticker.getAskPrice(), false));
        List rows = model.getRows();
        int highestRowIndex = -1;
        int lowestRowIndex = -1;
        int volCount = 0;
        for(int i = 0; i < rows.size(); i++) {
            LadderRow r = (LadderRow)rows.get(i);
            int priceInt = r.priceInt;
            r.askMarked = false;
            r.bidMarked = false;
            // Rows run from high to low price, so highestRowIndex ends on the last row at or above
            // the bid, and lowestRowIndex on the last row at or above the ask.
            if(r.priceInt >= bInt) {
                highestRowIndex = i;
            }
            if(r.priceInt >= aInt) {
                lowestRowIndex = i;
            }
            else bidDepthVolumes.remove(priceInt);
            // Bid levels are counted from the first row at or below the bid downward, so the depth
            // limit keeps the levels nearest the market. Example: a limit of 10 keeps 10 rows.
            if(r.priceInt <= bInt) {
                int cnt = r.getBidCount();
                float volume = r.getBidSize();
                if(volume > aVol) aVol = volume;
                aVolTtl += volume;
                if(cnt > aCnt) aCnt = cnt;
                aCntTtl += cnt;
                volCount++;
                if(volume != 0 && volCount <= volMax) {
                    VolumeSmoother vs = (VolumeSmoother)askDepthVolumes.get(priceInt);
                    // A level seen for the first time gets a new smoother; existing levels are
                    // updated with the time and smoothing settings.
                    if(vs == null) askDepthVolumes.put(priceInt, new VolumeSmoother(0, volume));
                    else vs.update(volume, now, smoothing, amount);
                }
                else askDepthVolumes.remove(priceInt);
            }
            else askDepthVolumes.remove(priceInt);
        }
        volCount = 0;
        // Ask levels are walked from the lowest ask row upward, so the depth limit keeps the
        // levels nearest the ask.
        for(int i = lowestRowIndex; i >= 0; i--) {
            LadderRow r = (LadderRow)rows.get(i);
            int priceInt = r.priceInt;
            int cnt = r.getAskCount();
            float volume = r.getAskSize();
            if(volume > bVol) bVol = volume;
            bVolTtl += volume;
            if(cnt > bCnt) bCnt = cnt;
            bCntTtl += cnt;
            volCount++;
            if(volume != 0 && volCount <= volMax) {
                VolumeSmoother vs = (VolumeSmoother)bidDepthVolumes.get(priceInt);
                if(vs == null) bidDepthVolumes.put(priceInt, new VolumeSmoother(0, volume));
                else vs.update(volume, now, smoothing, amount);
            }
            else bidDepthVolumes.remove(priceInt);
        }
        highestIndex = highestRowIndex;
        lowestIndex = lowestRowIndex;
        // A change in any peak or count sets layoutDirty so the next paint redraws every row.
        if(maxVisibleVolume != bVol || bidPeak != aVol || maxBidTickCount != aCnt || maxAskTickCount != bCnt) layoutDirty = true;
        maxVisibleVolume = bVol;
        bidPeak = aVol;
        maxBidTickCount = aCnt;
        maxAskTickCount = bCnt;
        totals.update(aVolTtl, aCntTtl, bVolTtl, bCntTtl);
        // needsRefresh makes the next updateVolumeScale recompute even if the view has not
        // scrolled.
        needsRefresh = true;
        refreshView();
    }

    /**
     * Cache key for updateVolumeScale: it recomputes only after a book update or when the first
     * visible row changes.
     */
    boolean needsRefresh = true;
    int lastTopRow = -1;

    /**
     * Computes bar scale and label widths from the visible rows' depth sizes. A fixed scale
     * overrides everything. Otherwise, with the scale shown, the visible peaks are used, capped by
     * the maximum scale setting. Example: visible peak 500 with a cap of 300 gives 300.
     */
    void updateVolumeScale() {
        int first = getFirstVisibleRow();
        if(!needsRefresh && first == lastTopRow) return;
        needsRefresh = false;
        lastTopRow = first;
        float maxV = 0;
        float minV = 0;
        int last = getLastVisibleRow();
        if(last <= 0) return;
        List rows = model.getRows();
        for(int i = first; i <= last; i++) {
            LadderRow row = (LadderRow)rows.get(i);
            if(row.getBidSize() > minV) minV = row.getBidSize();
            if(row.getAskSize() > maxV) maxV = row.getAskSize();
        }
        float max = Math.max(maxV, minV);
        if(max != askPeak) layoutDirty = true;
        maxVisibleVolumeAll = max;
        askPeak = max;
        FontMetrics fm = baseTextStyle.getFontMetrics();
        askLabelWidth = fm.stringWidth(formatVolume(minV))+8;
        bidLabelWidth = fm.stringWidth(formatVolume(maxV))+8;
        float min = bidPeak;
        max = maxVisibleVolume;

        if(settings.getFixedScale().isEnabled()) min = max = settings.getFixedScale().getFloat();
        else {
            if(settings.isScaleVisible() && last > 0) {min = askPeak; max = maxVisibleVolumeAll;}
            if(settings.getMaxScale().isEnabled()) {
                float v = settings.getMaxScale().getFloat();
                if(min > v) min = v;
                if(max > v) max = v;
            }
        }
        scaleBid = scaleAsk = Math.max(max, min);
    }
    
    /**
     * Formats with fewer decimal places for larger magnitudes, used by formatVolume for unrounded
     * volumes.
     */
    DecimalFormat volumeFormat0 = new DecimalFormat("##############.########", DecimalFormatSymbols.getInstance(Locale.US));
    DecimalFormat volumeFormat1 = new DecimalFormat("##############.#######", DecimalFormatSymbols.getInstance(Locale.US));
    DecimalFormat volumeFormat2 = new DecimalFormat("##############.######", DecimalFormatSymbols.getInstance(Locale.US));
    DecimalFormat volumeFormat3 = new DecimalFormat("##############.#####", DecimalFormatSymbols.getInstance(Locale.US));
    DecimalFormat volumeFormat4 = new DecimalFormat("##############.####", DecimalFormatSymbols.getInstance(Locale.US));
    
    /**
     * Zero prints as an empty string so empty cells stay blank. Unrounded: 0.0045 prints as 0.0045
     * and 12.5 as 12.5. Rounded: fractional instruments use quantity formatting; otherwise 2.6
     * prints as 3, 9999 prints as 9999, and values of 10000 or more use the large-number format.
     */
    String formatVolume(double amount) {
        if(amount == 0) return "";
        if(!settings.isRoundVolume()) {
            if(amount < 0.001 && amount > -0.001) return volumeFormat0.format(amount);
            if(amount < 0.01 && amount > -0.01) return volumeFormat1.format(amount);
            if(amount < 0.1 && amount > -0.1) return volumeFormat2.format(amount);
            if(amount < 1 && amount > -1) return volumeFormat3.format(amount);
            else return volumeFormat4.format(amount);
        }
        if(fractionalVolume) return ThemeManager.formatQuantity((float)amount, quantityInc);
        long intAmount = Math.round(amount);
        return intAmount < 10000 && intAmount > -10000?intAmount+"":ThemeManager.formatLarge(intAmount);
    }
    
    /**
     * Listeners are kept in fields so the same instances can be removed in setTicker and destroy.
     */
    private ChangeListener replayListener = (n, o, v)-> {
        onReplayChanged(n, (Boolean)o, (Boolean)v);
    };
    private Runnable centerTask = ()-> {rebuildOrders();};
    private Runnable sourceRefresh = ()-> {rebuildColumns();};
    private ChangeListener accountListener = (ov, oldV, newV)-> {
        onAccountChanged(ov, (Account)oldV, (Account)newV);
    };
    
    TextStyle textStyle, bidTextStyle, askTextStyle, selectedTextStyle, baseTextStyle;
    FontMetrics metrics;
    
    float cachedBidIndex = -1.0F;
    float cachedAskIndex = -1.0F;
    /**
     * Set in setTicker when the ticker had no mid or last price at attach time.
     */
    boolean zeroMid = false;
    
    private PropertyChangeListener tickerListener = new TickerPropertyListener(this);

        
    /**
     * Derives text styles and colours from settings. This relies on rowHeight already being set,
     * which rebuildColumns does first. Unset bid and ask backgrounds are the side colours shifted
     * by 15% for the theme. baseline vertically centers the ascent: a row height of 20 with ascent
     * 12 gives 4. Plain white, black or missing text colours are swapped for contrast colours
     * against each side's colour.
     */
    void updateTextStyles() {
        textStyle = settings.getTextStyle().getStyle();
        if(textStyle.getFont() == null) textStyle = textStyle.withFont(DefaultFonts.getTextFont());
        metrics = textStyle.getFontMetrics();
        if(settings.getBidBackground().isEnabled()) bidBackground = settings.getBidBackground().getColor();
        else bidBackground = UIUtil.darkTheme?UIUtil.darken(settings.getBidColor(), .15):UIUtil.brighten(settings.getBidColor(), .15);
        if(settings.getAskBackground().isEnabled()) askBackground = settings.getAskBackground().getColor();
        else askBackground = UIUtil.darkTheme?UIUtil.darken(settings.getAskColor(), .15):UIUtil.brighten(settings.getAskColor(), .15);
        hasAscent = settings.getTextStyle().isEnabled() && metrics.getAscent() < rowHeight;
        baseline = (rowHeight-metrics.getAscent())/2d;
        labelPad = settings.getLabelPadding().isEnabled()?settings.getLabelPadding().getDouble():0d;
        this.selectedTextStyle = this.bidTextStyle = this.askTextStyle = textStyle;
        crossColor = settings.getCrossColor().getColor();
        if(textStyle.getColor() == null || Util.in(textStyle.getColor(), X11Colors.WHITE, X11Colors.BLACK)) {
            this.askTextStyle = textStyle.withColor(com.melsanex.platform.ui.table.AbstractColumn.contrastColor(settings.getAskColor(), textStyle.getColor()));
            this.bidTextStyle = textStyle.withColor(com.melsanex.platform.ui.table.AbstractColumn.contrastColor(settings.getBidColor(), textStyle.getColor()));
            this.selectedTextStyle = textStyle.withColor(com.melsanex.platform.ui.table.AbstractColumn.contrastColor(crossColor, textStyle.getColor()));
        }
    }
    
    /**
     * Rebuilds rows, reapplies the book and notifies scroll listeners. The flag is cleared in
     * finally so a failure does not block later repaint requests.
     */
    private Runnable updateTask = ()-> {
        try {
            rebuildRows();
            applyDepthBook(getDepthSource());
            fireScrollChanged();
        }
        finally {updateScheduled = false;}
    };
    private boolean updateScheduled = false;

    /**
     * Row indexes of the bid and ask boundaries from the last applied book, or -1 when none was
     * found.
     */
    int highestIndex = -1;
    int lowestIndex = -1;

    /**
     * A new account changes the working orders, the position watcher and the currency format.
     */
    private void onAccountChanged(ObservableValue ov, Account oldV, Account newV) {
        rebuildOrders();
        initPriceWatcher();
        updateCurrencyFormat();
    }

    /**
     * Rebuilds the tick aggregator and price watcher for the replay state, then schedules a full
     * row rebuild.
     */
    private void onReplayChanged(ObservableValue ov, Boolean o, Boolean n) {
        // replayMode is set first because the scheduled rebuild reads it through applyDepthBook.
        replayMode = n;
        updateOrderRows();
        initPriceWatcher();
        scheduleRepaint();
    }
}
