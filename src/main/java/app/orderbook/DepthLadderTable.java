/*
 * Shows an order book as a two-sided ladder, with bid columns on the left and ask columns on the
 * right, one row per depth index. Depth updates arrive through bookUpdate, are throttled, and then
 * pass to updateBook. updateBook can split levels into one row per order or merge ticks into
 * grouped prices. It then pairs bids with asks row by row and adds running totals into the shared
 * PositionPnl. resize paints backgrounds, quantity bars, cells, grid lines and a cross-trade badge
 * from those rows. setTicker, driven by the panel bound in setContext, sets the ticker and tick
 * state, and rebuildColumns reruns on every settings change.
 */
package app.orderbook;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.ui.util.FXGraphics2D;
import com.melsanex.platform.common.DefaultFonts;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.TextStyle;
import com.melsanex.platform.sdk.common.X11Colors;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.DepthLevel;
import com.melsanex.platform.service.DepthOrder;
import com.melsanex.platform.ui.table.Table;

import prefs.ExtendedInfo;
import support.PriceSample;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class DepthLadderTable extends Table implements com.melsanex.platform.service.DepthListener {
	LadderSettings settings;
	Ticker ticker;
	boolean fractionalVolume = false;
	/**
	 * Defaults to 1 with fractionalVolume false when there is no instrument; formatTotal uses both
	 * in volume format.
	 */
	float quantityIncrement = 1f;
	DepthBook depthBook;

	PositionPnl totals = new PositionPnl(this);

	/**
	 * Equals the instrument's minimum tick multiplied by the tick grouping when grouping is above
	 * 1; decimalPlaces is derived from it whenever it changes.
	 */
	float tickSize = 0f;
	int decimalPlaces = 0;

	/**
	 * updateDisplayMax sets both of these to the same value.
	 */
	double displayMax, displayTotal;
	/**
	 * Largest single-row size on each side in the last updateBook pass, not the cumulative total.
	 */
	double maxBidTotal, maxAskTotal;

	/**
	 * Both take the largest row size among the visible rows, set together in updateMaxima.
	 */
	double maxRowTotal, maxRowSize;
	PriceSample crossTradeLabel;
	/**
	 * Holds the start of the time bucket of the last accepted book update, not the real arrival
	 * time.
	 */
	private long lastBookUpdate = 0;

	OrderBookPanel context;	
	boolean useSubTicks;
	/**
	 * Maps a names string to a colour given out in turn by colorFor; rebuildColumns clears it, so
	 * names get colours again after a settings change.
	 */
	Map colorMap = new HashMap();
	int colorIndex = 0;

	@Override
	public Color getHeaderBackground() {
		Color c = GlobalSettings.getBackgroundColor();
		// An enabled row-background setting overrides the global colour; a null result falls back
		// to a gray chosen by theme.
		if(settings.getRowBackground().isEnabled()) c = settings.getRowBackground().getValue();
		return c == null ? (UIUtil.darkTheme ? UIUtil.gray(30) : UIUtil.gray(255)) : c;
	}

	@Override
	public Color getHeaderForeground() {
		// resize uses this as the colour of odd stripe rows, so a custom row background gives
		// stripes a faded version of the same colour.
		Color c = GlobalSettings.getPanelBackgroundColor();
		if(settings.getRowBackground().isEnabled())		
			c = UIUtil.fade(settings.getRowBackground().getValue(), .2);

		return c == null ? (UIUtil.darkTheme ? UIUtil.gray(60) : UIUtil.gray(225)) : c;
	}


	public DepthLadderTable(LadderSettings settings, com.melsanex.platform.ui.table.TablePane parent) {
		// Starts with no rows; updateBook fills the model once a ticker and book exist.
		super(new ArrayList<>(), 0);
		this.settings = settings;

		List cols = Util.list(new com.melsanex.platform.ui.table.AbstractColumn[] {
			new BidMarketMakerColumn(this),
			new BidSumColumn(this),
			new BidValueColumn(this),
			new BidSizeColumn(this),
			new BidPriceColumn(this),
			new AskPriceColumn(this),
			new AskSizeColumn(this),
			new AskValueColumn(this),
			new AskSumColumn(this),
			new AskMarketMakerColumn(this),
		});

		setColumns(cols);
		settings.addListener(refreshTask);
		// The ticker is still null here, so only the base rebuild runs; row height and tick size
		// are set later through setTicker.
		rebuildColumns();
		buildCrossTradeLabel();
		setCursor(new OrderBookTableHandler(this, parent, this));

		setRefresher(parent);
	}

	@Override
	public void destroy() {
		super.destroy();
		settings.removeListener(refreshTask);
		// Reading the field once means the null check and the removal act on the same ticker.
		Ticker t = ticker;
		if(t != null) t.removeDepthListener(this);
		if(context != null) {
			context.accountProperty().removeListener(accountListener);
			context.tickerProperty().removeListener(tickerListener);
			context.selectedInstrumentProperty().removeListener(instrumentListener);
		}
	}

	/**
	 * Kept in fields so that setContext and destroy can remove the same listener instances they
	 * added.
	 */
	private ChangeListener accountListener = (observable, oldValue, newValue) -> onAccountChange(observable, (Account) oldValue, (Account) newValue);
	private ChangeListener tickerListener = (observable, oldValue, newValue) -> onTickerChange(observable, (Ticker) oldValue, (Ticker) newValue);
	private ChangeListener instrumentListener = (observable, oldValue, newValue) -> onInstrumentChange(observable, (MWInstrument) oldValue, (MWInstrument) newValue);

	/**
	 * US symbols keep separators the same whatever the default locale is.
	 */
	DecimalFormat wholeFormat = new DecimalFormat("###,###,###,###", DecimalFormatSymbols.getInstance(java.util.Locale.US));
	DecimalFormat format8Decimals = new DecimalFormat("##############.########", DecimalFormatSymbols.getInstance(java.util.Locale.US));
	DecimalFormat format7Decimals = new DecimalFormat("##############.#######", DecimalFormatSymbols.getInstance(java.util.Locale.US));
	DecimalFormat format6Decimals = new DecimalFormat("##############.######", DecimalFormatSymbols.getInstance(java.util.Locale.US));
	DecimalFormat format5Decimals = new DecimalFormat("##############.#####", DecimalFormatSymbols.getInstance(java.util.Locale.US));
	DecimalFormat format4Decimals = new DecimalFormat("##############.####", DecimalFormatSymbols.getInstance(java.util.Locale.US));

	TextStyle askStyle, bidStyle; 

	public String baseCurrency() {
		// Needs a bound context; with no account selected it falls back to the service default
		// currency.
		return context.getAccount() == null ? AccountService.getDefaultCurrency() : context.getAccount().getBaseCurrency();
	}

	public LadderSettings getSettings() {
		return settings;
	}

	public void setContext(OrderBookPanel panel) {
		// Detaching from the old panel first stops a rebind from leaving listeners on two panels
		// or registering them twice.
		if(context != null) {
			context.accountProperty().removeListener(accountListener);
			context.tickerProperty().removeListener(tickerListener);
			context.selectedInstrumentProperty().removeListener(instrumentListener);
		}
		this.context = panel;
		// A null panel only detaches; the current ticker stays as it was.
		if(panel == null) return;

		onAccountChanged();
		// The ticker is synced before the listeners are added, so the first change event reflects
		// a later change.
		setTicker(panel.getTicker());
		panel.accountProperty().addListener(accountListener);
		panel.tickerProperty().addListener(tickerListener);
		panel.selectedInstrumentProperty().addListener(instrumentListener);	
	}

	public OrderBookPanel getContext() {
		return context;
	}

	private void buildCrossTradeLabel() {
		Ticker t = currentTicker();
		// With no ticker the symbol argument is an empty string.
		String label = ThemeManager.getString("LBL_CROSS_TRADE", new Object[] {t == null ? "" : t.getSymbol()});
		crossTradeLabel = ThemeManager.createLabel(label, new TextStyle(DefaultFonts.getLabelFont(), X11Colors.WHITE, null));
	}

	float roundPrice(float price, Boolean up) {
		// Without grouping the instrument's own rounding is used and the rounding mode setting is
		// ignored.
		if(settings.getTickGrouping() <= 1) return ticker.round(price);
		if(price == 0) return 0;
		switch(settings.getRounding()) {
		case ROUND:
			return Math.round(price/tickSize)*tickSize;
		case UP:
			return (float)Math.ceil(price/tickSize)*tickSize;
		case DOWN:
			return (float)Math.floor(price/tickSize)*tickSize;
		case UP_DOWN:
			// Rows with no direction use plain rounding. With up=true the price is floored,
			// otherwise ceiled; bids pass true and asks pass false. With tickSize 0.5 and price
			// 10.3, ROUND gives 10.5, UP gives 10.5 and DOWN gives 10.0.
			if(up == null) return Math.round(price/tickSize)*tickSize;
			return  up ? (float)Math.floor(price/tickSize)*tickSize : (float)Math.ceil(price/tickSize)*tickSize;
		}
		// Reached only for a rounding mode the switch does not list.
		return 0;
	}

	private void onAccountChanged() {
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
	public ExtendedInfo getStyleProvider() {
		return settings.getStyleProvider();
	}

	@Override
	public List getSourceRows() {
		return settings.getColumnValues();
	}

	@Override
	public void rebuildColumns() {
		super.rebuildColumns();

		if(ticker == null) return;
		TextStyle style = getStyleProvider().getTextStyle();		
		// The old height is kept so the book is rebuilt when the row height changes.
		double oldHeight = rowHeight;
		// Font height plus 8 pixels of padding, unless an enabled row-height setting overrides it.
		this.rowHeight = style.getFontMetrics().getHeight()+8;
		if(settings.getRowHeight().isEnabled()) rowHeight = settings.getRowHeight().value();

		preferredHeight = style.getFontMetrics().getHeight();
		bidStyle = style.withColor(settings.getBidTextColor().getValue());
		askStyle = style.withColor(settings.getAskTextColor().getValue());
		MWInstrument instrument = ticker.getInstrument();
		double tickSize = settings.getTickGrouping() > 1 ? instrument.getMinTick()*settings.getTickGrouping() : instrument.getMinTick();
		this.useSubTicks = settings.isSplitOrders() && AccountService.isSplitSupported(instrument);
		colorMap.clear();
		// The book is rebuilt only when the row count differs from max levels, the row height
		// changed, or the grouped tick size changed. A book shallower than max levels therefore
		// rebuilds on every call.
		if(model.getRowCount() != settings.getMaxLevels() || oldHeight != rowHeight || (float)tickSize != this.tickSize) {
			this.tickSize = (float)tickSize;
			this.decimalPlaces = Util.getPlaces(this.tickSize);
			updateBook(currentDepthBook());
		}
		invalidateLayout();
	}

	DepthBook currentDepthBook() {
		// Prefers the last applied book and falls back to the ticker's live book; setTicker clears
		// depthBook so the new ticker's book is used.
		return (depthBook == null ? (ticker == null ? null : ticker.getDepthBook()) : depthBook);
	}

	@Override
	public void onResize() {
		if(columns.isEmpty()) return;
		// Fills the shared settings list that getSourceRows returns, keeping only columns whose
		// values report available.
		settings.getColumnValues().clear();
		for(com.melsanex.platform.ui.table.AbstractColumn col : (List<com.melsanex.platform.ui.table.AbstractColumn>)columns) {
			com.melsanex.platform.ui.table.ColumnValue cv = col.createValue();
			if(!cv.isAvailable()) continue;
			settings.getColumnValues().add(cv);
		}
	}	

	void refreshTotals() {
		// Resets the totals and marks the layout dirty so the next paint draws every row line.
		totals.reset();
		markRedraw();
	}

	void markRedraw() {
		layoutDirty = true;
	}

	Ticker getTicker() {
		return ticker;
	}

	void setTicker(Ticker newTicker) {
		// The same ticker is ignored, so listeners are not added twice.
		if(newTicker == ticker) return;
		try {
			// Every step runs between beginUpdate and endUpdate, and the finally block closes the
			// update even if a step throws.
			AccountService.beginUpdate();			
			if(ticker != null) {
				ticker.removeDepthListener(this);					
			}
			ticker = newTicker;
			MWInstrument instr = newTicker == null ? null : newTicker.getInstrument();
			fractionalVolume = instr == null ? false : instr.supportsFractionalVolume();
			quantityIncrement = instr == null ? 1.0f : instr.getQuantityInc();
			depthBook = null;
			double tickSize = instr == null ? 1 : instr.getMinTick();			
			// The tick size is set before rebuildColumns so its comparison sees the new value; a
			// null instrument gives a tick of 1.
			this.tickSize = (float)(settings.getTickGrouping() > 1 ? tickSize * settings.getTickGrouping() : tickSize);
			decimalPlaces = Util.getPlaces(this.tickSize);

			rebuildColumns();
			if(newTicker != null) {				
				newTicker.addDepthListener(this);
			}
			
			refreshTotals();
			// Called directly as well, because rebuildColumns may skip the rebuild when row count,
			// height and tick size are unchanged.
			updateBook(currentDepthBook());
			buildCrossTradeLabel();
			invalidateLayout();
		}
		finally {
			AccountService.endUpdate();
		}
	}

	String formatPrice(float price) {
		String s = "";
		if(settings.getTickGrouping() <= 1)
			s = ticker.getInstrument().formatShort(price);
		else { 
			// With grouping, the price is formatted to the grouped tick and its decimal places,
			// then shortened.
			s = ticker.getInstrument().formatPriceWith(price, tickSize, decimalPlaces);
			s = Util.shorten(s);
		}
		return s;
	}

	Ticker currentTicker() {
		// The panel's effective ticker can differ from the table's ticker; resize shows the
		// cross-trade badge when they differ.
		return context == null ? ticker : context.getEffectiveTicker();
	}

	@Override
	public void setContentSize(com.melsanex.platform.ui.table.CellBounds size) {
		// True only before any content height has been set, so the deferred book update runs once,
		// when the table first gets a size.
		boolean first = contentSize.getHeight() <= 0;
		super.setContentSize(size);
		if(first) UIUtil.runLater((Runnable) () -> updateBook(currentDepthBook()));
	}

	public double getScrollOffset() {
		// Pixel offset of the first visible row; for example row height 20, first visible row 3
		// and scrollY 65 give 60 minus 65, which is -5.
		return getFirstVisibleRow() * rowHeight - scrollY;
	}

	@Override
	public double getScale() {
		return 1;
	}

	Color colorFor(String s) {
		// Null or empty names get no colour, so their row half keeps the stripe background.
		if(s == null || s.equals("")) return null;
		Color c = (Color)colorMap.get(s);
		if(c != null) return c;
		List<Color> colors = settings.getNameColors();
		// Wraps the index: with two colours, names A, B, C get colours 0, 1, 0, and each keeps its
		// colour until the map is cleared.
		if(colorIndex >= colors.size()) colorIndex = 0;
		c = colors.get(colorIndex);
		colorMap.put(s, c);
		colorIndex++;
		return c;
	}

	@Override
	public synchronized void resize(FXGraphics2D g, com.melsanex.platform.ui.table.CellBounds bounds) {
		super.resize(g, bounds);
		Ticker t1 = ticker;
		Ticker t2 = currentTicker();
		// Painting needs both tickers; if either is missing only the base table is drawn.
		if(t1 == null || t2 == null) return;
		
		updateMaxima();
		super.resize(g, bounds);
		Color bg = getHeaderBackground();
		g.setColor(bg);
		g.fill(UIUtil.rect(0, 0, bounds.getWidth(), bounds.getHeight()));
		// Rows are drawn shifted down by the viewport's top so they sit below the header.
		double yOffset = viewport.getMinY();

		g.translate(-scrollX, 0);
		try {
			double w = bounds.getWidth()+scrollX;
			int start = getFirstVisibleRow();
			int end = getLastVisibleRow();
			Color c2 = getHeaderForeground();
			// With striping off, odd rows use the same background as even rows.
			if(!isStriped()) c2 = bg;

			double row = start*rowHeight - scrollY;
			double markerY = 0;

			if(model.isEmpty()) {
				paintHeader(g, bounds);
				paintFooter(g, bounds);
				return;
			}

			g.translate(0, yOffset);
			try {
			double quantityBarTotal = 1;
			if(!model.isEmpty()) {
				BookLevelPair pr = (BookLevelPair)model.getRow(end);
				// Bars are scaled to the larger running total in the last visible row, which the
				// running sums make the largest in view; the default of 1 avoids division by zero.
				if(pr != null) quantityBarTotal = Math.max(pr.totalValue, pr.totalSize); 
			}
			double bid1 = 0;
			double bidColWidth = 0, askColWidth = 0;
			// bid1 ends as the right edge of the bidPrice column, where bid bars end and ask bars
			// begin.
			for(com.melsanex.platform.ui.table.AbstractColumn col : (List<com.melsanex.platform.ui.table.AbstractColumn>)columns) {
				bid1 += col.getWidth();
				if(Util.compare(col.getProperty(), "bidPrice")) 
					break;
			}
			for(com.melsanex.platform.ui.table.AbstractColumn col : (List<com.melsanex.platform.ui.table.AbstractColumn>)columns) 
				askColWidth += col.getWidth();

			// Bid bar space is reduced by the part of the bid side scrolled out of view.
			double firstColBarWidth = bid1 - Math.max(scrollX, 0);
			// askColWidth sums every column, so ask bar space runs from bid1 to the table's end or
			// the visible right edge, whichever is nearer.
			double lastColBarWidth = Math.min(askColWidth, bounds.getWidth()+scrollX) - bid1 ;
			Color a1 = settings.getBidBarColor().getValue();
			Color a2 = isStriped() ? UIUtil.fade(a1, .08) : a1;
			Color b1 = settings.getAskBarColor().getValue();
			Color b2 = isStriped() ? UIUtil.fade(b1, .08) : b1;
			
			Rectangle2D bg1 = UIUtil.rect(0, 0, w, rowHeight);
			// bg2 covers the bid half and bg3 the ask half, for colouring by names when orders are
			// split.
			Rectangle2D bg2 = UIUtil.rect(0, 0, bid1, rowHeight);
			Rectangle2D bg3 = UIUtil.rect(bid1, 0, w - bid1, rowHeight);

			for(int i=start; i<=end; i++) {
				BookLevelPair pr = (BookLevelPair)model.getRow(i);
				// draw bg color..
				g.translate(0, row);
				try {				
					Color c1 = i % 2 == 0 ? bg : c2;
					g.setColor(c1);
					g.fill(bg1);

					if(useSubTicks && settings.isColorNames()) {
						Color f = colorFor(pr.names1);
						if(f != null) {
							if(i % 2 != 0 && isStriped()) f = UIUtil.fade(f, .08);
							g.setColor(f);
							g.fill(bg2);
						}
						f = colorFor(pr.names2);
						if(f != null) {
							if(i % 2 != 0 && isStriped()) f = UIUtil.fade(f, .08);
							g.setColor(f);
							g.fill(bg3);
						}
					}
					// draw quantity bars
					if(settings.isShowQuantityBars()) {
						// For example, totalValue 40 with quantityBarTotal 80 and firstColBarWidth
						// 200 gives a 100-pixel bid bar drawn leftward from bid1.
						double w1 = (pr.totalValue/quantityBarTotal) * firstColBarWidth;
						double w2 = (pr.totalSize/quantityBarTotal)  * lastColBarWidth;
						if(firstColBarWidth > 0) {							
							Color bar = i % 2 == 0 ? a1 : a2;
							g.setColor(bar);
							g.fill(UIUtil.rect(bid1-w1, 0, w1, rowHeight));
						}

						if(lastColBarWidth > 0) {
							Color bar = i % 2 == 0 ? b1 : b2;
							g.setColor(bar);
							g.fill(UIUtil.rect(bid1, 0, w2, rowHeight));
						}					
						
					}
					double x = 0;
					for(com.melsanex.platform.ui.table.AbstractColumn col : (List<com.melsanex.platform.ui.table.AbstractColumn>)columns) {
						// Columns wholly left of the scroll position are skipped, and the loop
						// stops once a column passes the viewport's right edge.
						if(x+col.getWidth() < scrollX) { 
							x += col.getWidth(); 
							continue;
						}
						g.translate(x, 0);
						try {
							col.paintValue(g, pr, i, new com.melsanex.platform.ui.table.CellBounds(col.getWidth(), rowHeight));
						} finally {
							g.translate(-x, 0);
						}
						x+=col.getWidth();
						if(x-scrollX > viewport.getWidth()) break;
					}
				} finally {
					g.translate(0, -row);
				}
				row += rowHeight;
			}

			if(settings.getRowLine().isEnabled()) {
				row = start*rowHeight - scrollY;
				markerY = 0;
				for(int i=start; i<=end; i++) {
					// While the layout is dirty every row gets a line; otherwise only rows flagged
					// visible do. The row offset advances either way.
					if(layoutDirty || ((BookLevelPair)model.getRow(i)).visible) {
						g.translate(0, row);
						try {
							settings.getRowLine().apply(g);
							g.drawLine(0, 0, w, 0);
						} finally {
							g.translate(0, -row);
						}
						row += rowHeight;
					} else
						row += rowHeight;
				}
			}

			if(settings.getColumnLine().isEnabled()) {
				markerY = 0;
				settings.getColumnLine().apply(g);
				for(com.melsanex.platform.ui.table.AbstractColumn col : (List<com.melsanex.platform.ui.table.AbstractColumn>)columns) {
					// Holds an x position here: each vertical line sits at the right edge of a
					// column.
					markerY += col.getWidth();
					g.drawLine(markerY, 0, markerY, viewport.getHeight());
				}
			}		
			paintScrollBars((Graphics2D)g, bounds);
			} finally {
				g.translate(0, -yOffset);
			}
			paintHeader(g, bounds);
			paintFooter(g, bounds);

		} finally {
			g.translate(scrollX, 0);
		}
		// context is not null here, because with no context currentTicker returns the ticker
		// itself and t1 equals t2.
		if(t1 != t2 && context.getParentWindow() == null) {
			g.translate(0, yOffset);
			try {
				g.setColor(UIUtil.gray(60));
				g.fill(UIUtil.roundRect(2, 2, crossTradeLabel.getWidth()+2+2, crossTradeLabel.getHeight()+2+2, 2));
				crossTradeLabel.draw(g, 4, 4);
			}
			finally {
				g.translate(0, -yOffset);
			}
		}
		// Cleared after painting, so a later paint draws row lines only for visible rows until
		// markRedraw is called again.
		layoutDirty = false;
	}

	@Override
	public void bookUpdate(DepthBook bookUpdate) {
		// throttle updates to the configured interval
		int ms = settings.getUpdateInterval();
		// Floors the time to the interval: with 250 ms, updates at 1000 and 1100 fall in the 1000
		// bucket and the second is dropped; one at 1250 passes. A dropped update is not replayed.
		long time = System.currentTimeMillis()/ms*ms;
		if(lastBookUpdate > time-ms) return;
		lastBookUpdate = time;
		updateBook(bookUpdate);
	}

	private synchronized void updateBook(DepthBook update) {
		Ticker t = ticker;
		if(t == null) return;
		if(update == null) return;
		// both sides are read under the book's lock, so a feed update cannot fall between them
		List<DepthLevel> asks, bids;
		synchronized(update) {
			asks = update.getAsks();
			bids = update.getBids();
		}

		// The row count comes from the raw book before splitting or grouping, capped at max
		// levels. Grouped lists may run short and leave null halves, and split lists are cut at
		// that count.
		int max = Math.max(asks.size(), bids.size());
		if(max > settings.getMaxLevels()) max = settings.getMaxLevels();

		// Totals are zeroed before the row pass so that accumulateBid and accumulateAsk build
		// fresh running sums.
		totals.sellQty = totals.buyQty = totals.cachedSellPnl = totals.cachedBuyPnl = 0;

		MWInstrument instr = t.getInstrument();
		// split each level into one entry per order
		if(useSubTicks) {
			List _asks = new ArrayList(), _bids = new ArrayList();;
			for(DepthLevel os : asks) {
				// Levels without an order list are kept whole.
				if(Util.isEmpty(os.getOrders())) _asks.add(os);
				else {
					for(DepthOrder o : (List<DepthOrder>)os.getOrders()) {
						// Each order becomes its own level at the parent price, sized by that
						// order alone.
						DepthLevel op = new DepthLevel(os.getPrice(), instr.priceToInt(os.getPrice()), o.getSize(), false, null);
						op.setOrders(Util.list(o));
						_asks.add(op);
					}
				}
			}
			for(DepthLevel os : bids) {
				if(Util.isEmpty(os.getOrders())) _bids.add(os);
				else {
					for(DepthOrder o : (List<DepthOrder>)os.getOrders()) {
						DepthLevel op = new DepthLevel(os.getPrice(), instr.priceToInt(os.getPrice()), o.getSize(), true, null);
						op.setOrders(Util.list(o));
						_bids.add(op);
					}
				}
			}
			asks = _asks;
			bids = _bids;
		}
		else if(settings.getTickGrouping() > 1 ) {
			// round the price and add size grouping multiple ticks together
			DepthLevel p = null;
			List _asks = new ArrayList(), _bids = new ArrayList();
			for(DepthLevel os : asks) {
				// Asks are ceiled and bids floored. With tick 0.5, asks at 10.1, 10.2 and 10.6
				// become 10.5, 10.5 and 11.0, giving two rows with the first two sizes summed.
				// Only neighbouring levels merge, which relies on the book being sorted.
				float price = roundPrice(os.getPrice(), false);
				// aggregate multiple levels into one based on the tick size grouping
				if(p != null && p.getPrice() == price) {
					p.setSize(p.getSize()+os.getSize());
					p.setOrderCount(p.getOrderCount()+os.getOrderCount());
					if(!Util.isEmpty(os.getOrders())) {
						List _ords = p.getOrders();
						if(Util.isEmpty(_ords)) _ords = new ArrayList();
						for(DepthOrder im : (List<DepthOrder>)os.getOrders()) 
							if(!_ords.contains(im)) _ords.add(im);
						p.setOrders(_ords);
					}
				}
				else {
					_asks.add(p = new DepthLevel(price, instr.priceToInt(price), os.getSize(), false, null));
					p.setOrderCount(os.getOrderCount());		
					if(!Util.isEmpty(os.getOrders())) p.setOrders(new ArrayList(os.getOrders()));
				}
			}
			// Reset so the first bid level cannot merge into the last ask row.
			p = null;
			for(DepthLevel os : bids) {
				float price = roundPrice(os.getPrice(), true);
				// aggregate multiple levels into one based on the tick size grouping
				if(p != null && p.getPrice() == price) {
					p.setSize(p.getSize()+os.getSize());
					p.setOrderCount(p.getOrderCount()+os.getOrderCount());
					if(!Util.isEmpty(os.getOrders())) {
						List _ords = p.getOrders();
						if(Util.isEmpty(_ords)) _ords = new ArrayList();
						for(DepthOrder im : (List<DepthOrder>)os.getOrders()) 
							if(!_ords.contains(im)) _ords.add(im);
						p.setOrders(_ords);
					}
				}
				else {
					_bids.add(p = new DepthLevel(price, instr.priceToInt(price), os.getSize(), true, null));
					p.setOrderCount(os.getOrderCount());		
					if(!Util.isEmpty(os.getOrders())) p.setOrders(new ArrayList(os.getOrders()));
				}
			}
			asks = _asks;
			bids = _bids;
		}


		maxBidTotal = maxAskTotal = 0;

		int ask = 0, bid = 0;
		ArrayList rows = new ArrayList();

		for(int i=0; i<max; i++) {
			DepthLevel os1 = null, os2 = null;
			// Zero-size levels are skipped on each side independently. So row i pairs the i-th
			// non-empty bid (side 1, the bid columns) with the i-th non-empty ask (side 2), not
			// levels at matching prices. A side that runs out leaves null in the remaining rows.
			while(bid < bids.size()) {
				os1 = bids.get(bid++);
				if(os1.getSize() > 0) break; 
				os1 = null;
			}
			while(ask < asks.size()) {
				os2 = asks.get(ask++);
				if(os2.getSize() > 0) break; 
				os2 = null;
			}
			BookLevelPair pr = new BookLevelPair(this, os1, os2);
			rows.add(pr);
			accumulateBid(pr, os1);
			accumulateAsk(pr, os2);
		}
		// Display maxima are computed after all rows are summed and before the model is replaced.
		updateDisplayMax();

		model.setRows(rows);
		// Kept so that later rebuilds reuse this book through currentDepthBook.
		depthBook = update;
		refreshView();
	}

	void accumulateBid(BookLevelPair rw, DepthLevel os1) {
		if(rw == null || os1 == null) return;
		// For example, bid sizes 5 and 3 give totalValue 5 on row 0 and 8 on row 1.
		totals.buyQty += os1.getSize();
		// totalValue holds the cumulative size of all bids up to and including this row.
		rw.totalValue = (float)totals.buyQty;			
		totals.cachedBuyPnl += rw.value1;
		// Tracks the row's own size, not the running sum.
		if(rw.size1 > maxBidTotal) maxBidTotal = rw.size1;
	}

	void accumulateAsk(BookLevelPair rw, DepthLevel os2) {
		if(rw == null || os2 == null) return;

		totals.sellQty += os2.getSize();
		// totalSize holds the cumulative size of all asks up to and including this row.
		rw.totalSize = (float)totals.sellQty;		
		totals.cachedSellPnl += rw.value2;
		if(rw.size2 > maxAskTotal) maxAskTotal = rw.size2;
	}

	void updateMaxima() {
		double _maxAsk = 0, _maxBid = 0;
		int end = getLastVisibleRow();
		// With no rows past the first visible, the previous maxima are left unchanged.
		if(end <= 0) return;
		int start = getFirstVisibleRow();
		for(int i=start; i <= end; i++) {
			BookLevelPair pl = (BookLevelPair)model.getRow(i);
			if(pl.size1 > _maxBid) _maxBid = pl.size1;
			if(pl.size2 > _maxAsk) _maxAsk = pl.size2;
		}
		maxRowSize = maxRowTotal = Math.max(_maxAsk, _maxBid);
	}

	void updateDisplayMax() {
		double ask = maxBidTotal;
		double bid = maxAskTotal;
		// A fixed maximum overrides both the visible-row scaling and the limit.
		if(settings.getFixedMax().isEnabled()) {
			ask = bid = settings.getFixedMax().value();
		} else {
			if(settings.isScaleVisible() && getLastVisibleRow() > 0) {
				ask = maxRowTotal;
				bid = maxRowSize;
			}
			if(settings.getMaxLimit().isEnabled()) {
				if(ask > settings.getMaxLimit().value()) ask = settings.getMaxLimit().value(); 
				// For example, a limit of 100 with maxima 150 and 80 gives 100 and 80, so
				// displayMax becomes 100.
				if(bid > settings.getMaxLimit().value()) bid = settings.getMaxLimit().value();
			}
		}
			
		double max = displayMax = Math.max(ask, bid);		
		displayTotal = max;
	}

	String formatTotal(double total) {
		// Zero shows as an empty cell.
		if(total == 0) return "";
		String s;
		if(!settings.isVolumeFormat()) {
			// Smaller magnitudes get more decimal places: 0.005 uses seven, 0.5 uses five, and
			// 12.3 uses four.
			if(total < .001 && total > -.001) s = format8Decimals.format(total);
			else if(total < .01 && total > -.01) s = format7Decimals.format(total);
			else if(total < .1 && total > -.1) s = format6Decimals.format(total);
			else if(total < 1 && total > -1) s = format5Decimals.format(total);
			else s = format4Decimals.format(total);
		} else {
			if(fractionalVolume) s = ThemeManager.formatQuantity((float)total, quantityIncrement);
			else {
				long vol = Math.round(total);
				// Whole volumes below 10000 in magnitude print as plain integers; larger ones use
				// the theme's volume format.
				if(vol < 10000 && vol > -10000) s = ""+vol;
				else s = ThemeManager.formatVolume(vol);
			}
		}
		return s;
	}

	private void onAccountChange(ObservableValue observable, Account oldValue, Account newValue) {
		onAccountChanged();
	}

	private void onInstrumentChange(ObservableValue observable, MWInstrument oldValue, MWInstrument newValue) {
		// The badge text carries the effective ticker's symbol, so it is rebuilt when the selected
		// instrument changes.
		buildCrossTradeLabel();
		invalidateLayout();
	}

	private void onTickerChange(ObservableValue observable, Ticker oldValue, Ticker newValue) {
		setTicker(newValue);
	}

	/**
	 * Registered with the settings in the constructor and removed in destroy, so any settings
	 * change reruns rebuildColumns.
	 */
	private Runnable refreshTask = () -> rebuildColumns();

}
