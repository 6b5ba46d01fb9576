/*
 * Connects the application's BrokerDelegate contract to a broker host-service API and converts
 * data in both directions. login starts the host service and waits on a lock until the login
 * signal or a timeout. The market, account and profit listeners then feed the shared caches.
 * Accounts, positions, closed trades and orders are turned into the app's model objects and
 * published as events. Historical bars and time-and-sales come over HTTP with a cached bearer
 * token. Order submission marks tags in pendingOrderIds so that order snapshots taken during a
 * call leave those orders out. Every other method expects login to have succeeded first, and
 * disconnect discards the caches and the token.
 */
package app.t4;

import bars.Bar;
import bars.Bar3;
import bars.BaseBar;

import com.melsanex.common.ErrorCodes;
import com.melsanex.common.MWException;
import com.melsanex.common.Util;
import com.melsanex.common.util.CollectionJsonWriter;
import com.melsanex.common.util.ComponentTemplateJsonWriter;
import com.melsanex.common.util.HttpRequests;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.LoginInfo;
import com.melsanex.platform.service.srvc.BarsResult;
import com.melsanex.platform.service.srvc.BrokerDelegate;
import com.melsanex.platform.service.srvc.LoginResult;
import com.melsanex.platform.service.srvc.OrderResult;
import com.melsanex.platform.service.srvc.OrdersResult;
import com.melsanex.platform.service.srvc.SearchResult;
import com.melsanex.platform.service.srvc.TimeAndSalesResult;
import com.t4login.JavaHost;
import com.t4login.Log;
import com.t4login.api.Contract;
import com.t4login.api.Exchange;
import com.t4login.api.Market;
import com.t4login.api.MarketDataHandler;
import com.t4login.api.MarketPickerGroup;
import com.t4login.api.MarketPickerMarket;
import com.t4login.api.OrderPull;
import com.t4login.api.OrderRevise;
import com.t4login.api.OrderSubmit;
import com.t4login.api.SubmitResult;
import com.t4login.api.T4HostService;
import com.t4login.api.T4HostServiceHandler;
import com.t4login.api.UserLogin;
import com.t4login.api.accounts.Account;
import com.t4login.api.accounts.AccountProfitUpdater;
import com.t4login.api.accounts.IAccountDataHandler;
import com.t4login.api.accounts.MatchedTrade;
import com.t4login.api.accounts.Order;
import com.t4login.api.accounts.PositionProfit;
import com.t4login.api.accounts.Trade;
import com.t4login.api.chartdata.ChartDataReader;
import com.t4login.application.chart.ChartInterval;
import com.t4login.connection.ServerType;
import com.t4login.datetime.NDateTime;
import com.t4login.definitions.BidOffer;
import com.t4login.definitions.BuySell;
import com.t4login.definitions.ChartType;
import com.t4login.definitions.ContractType;
import com.t4login.definitions.DepthBuffer;
import com.t4login.definitions.DepthLevels;
import com.t4login.definitions.OrderChange;
import com.t4login.definitions.OrderLink;
import com.t4login.definitions.OrderStatus;
import com.t4login.definitions.PriceType;
import com.t4login.definitions.StrategyType;
import com.t4login.definitions.TimeType;
import com.t4login.definitions.chartdata.ChartDataChange;
import com.t4login.definitions.priceconversion.Price;
import com.t4login.definitions.priceconversion.PriceFormat;
import com.t4login.messages.Message;
import com.t4login.messages.MsgAccountPosition2;
import com.t4login.messages.MsgChartDataBatch;

import events.AccountsEvent;
import events.ConnectionEvent;
import events.InstrumentEvent;
import events.OrdersEvent;
import events.PositionsEvent;
import events.TradesEvent;

import java.io.ByteArrayInputStream;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import market.TickFactory;

import model.AccountInfo;
import model.InstrumentInfo;
import model.OrderInfo;
import model.PositionInfo;
import model.TradeInfo;

import org.json.JSONObject;

/**
 * Holds one listener object per callback interface, each built with this instance. They share its
 * maps and flags, so callback threads and caller threads reach the same state, which is why most
 * maps are synchronized.
 */
public class T4TradingDelegate extends BrokerDelegate {
	/**
	 * Used in milliseconds both as the login wait and as the wait for each market-picker reply in
	 * searchInstruments.
	 */
	public final static int LOGIN_TIMEOUT = 30000;
	
	static final String APP_NAME = "YOUR_APP_NAME";
	static final String APP_LICENSE = "YOUR_APP_LICENSE";
	
	/**
	 * Static, so every instance shares one host service. login replaces it and disconnect nulls
	 * it. Most methods dereference it without a null check and so must run only while logged in.
	 */
	static T4HostService hostService;

	/**
	 * Monitor for the login handshake: login calls wait on it and then reads loggedIn and
	 * loginError.
	 */
	String loginLock = Util.newGUID();
	/**
	 * The four pending flags record that a refresh was asked for before accounts finished loading,
	 * so the matching publish step was skipped.
	 */
	boolean loggedIn = false, accountsPending = false, positionsPending = false, tradesPending = false, ordersPending = false;
	/**
	 * Start time, in epoch ms, remembered when refreshTrades is deferred.
	 */
	long tradesSince = 0;
	String loginError = null;

	LoginInfo loginSettings;
	/**
	 * Bearer token for the HTTP API; an empty string means none is cached.
	 */
	private String apiToken = ""; 
	/**
	 * Expiry in epoch milliseconds, compared with System.currentTimeMillis in getApiToken.
	 */
	private long apiTokenExpiry = 0;
	/**
	 * Both formats get the Util.CT zone in the constructor, so request dates and parsed response
	 * times share one zone.
	 */
	private DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Each HTTP base URL can be overridden by a system property; getApiUrl picks one from the
	 * server type of the live session.
	 */
	private static final String LIVE_URL = System.getProperty("t4.url", "https://api.t4login.com");
	private static final String SIM_URL = System.getProperty("t4.sim.url", "https://api-sim.t4login.com");
	private static final String TEST_URL = System.getProperty("t4.test.url", "https://api-test.t4login.com");
	
	/**
	 * Instrument key to Market; filled by getOrCreateMarket and cleared on disconnect because its
	 * Market objects belong to the destroyed service.
	 */
	private Map marketsByKey = Collections.synchronizedMap(new HashMap());
	/**
	 * Reverse map, market id to InstrumentInfo, so callbacks and account data that carry only a
	 * market id can find the app instrument.
	 */
	Map instrumentsByMarketId = Collections.synchronizedMap(new HashMap());
	/**
	 * Market id to instrument for every market with a depth subscription from subscribe4.
	 */
	Map depthSubscriptions = Collections.synchronizedMap(new HashMap());
	/**
	 * Market id to instrument for markets subscribed with the full-depth Smart buffer.
	 */
	Map smartSubscriptions = Collections.synchronizedMap(new HashMap());
	
	String pickerLock = Util.newGUID();
	/**
	 * Contract id to a list of MarketPickerMarket, read by searchInstruments after its wait on
	 * pickerLock. The map is not synchronized, so it is read only after that wait returns.
	 */
	Map pickerMarkets = new HashMap();

	
	/**
	 * Tags of orders inside a submit, revise or pull call. removePending drops orders with these
	 * tags from published snapshots until the call returns its own result.
	 */
	Set pendingOrderIds = Collections.synchronizedSet(new HashSet());
	/**
	 * Order tag to an error message; sendOrder2 clears the entry before submitting and reads it
	 * right after.
	 */
	Map orderErrors = Collections.synchronizedMap(new HashMap());
	
	/**
	 * Order unique id to a generated OCO group id, so every order in one linked set reports the
	 * same group.
	 */
	private Map ocoIds = Collections.synchronizedMap(new HashMap());

	private final T4HostServiceHandler hostServiceHandler = new HostServiceListener(this);
	
	/**
	 * Returns true as soon as one argument is non-null; with no arguments or all nulls it returns
	 * false.
	 */
	boolean anyNonNull(Object... items) {
		for (Object item : items)
			if (item != null)
				return true;
		return false;
	}
	
	MarketDataHandler marketDataHandler = new MarketDataListener(this);
	/**
	 * Created only after a successful login; publishPositions dereferences it, so positions can be
	 * published only after login.
	 */
	AccountProfitUpdater profitUpdater = null;
	Map accountsById = Collections.synchronizedMap(new HashMap());
	Map snapshotCache = Collections.synchronizedMap(new HashMap());

	AccountProfitUpdater.UpdateHandler profitUpdateHandler = new ProfitUpdateListener(this);

	IAccountDataHandler accountDataHandler = new AccountDataListener(this);

	/**
	 * Sets the API's global log level to Debug and gives both date formats the CT time zone.
	 */
	public T4TradingDelegate() {
		Log.setLogLevel(Log.LogLevel.Debug);
		dateTimeFormat.setTimeZone(Util.CT);
		dateFormat.setTimeZone(Util.CT);
	}

	/**
	 * Does nothing when no service exists. Otherwise it detaches the profit updater first, then
	 * the host and market-data handlers, then destroys the service. Last it clears the caches and
	 * the token, so the next login starts clean.
	 */
	void disconnect() {
		if (hostService == null)
			return;
		if (profitUpdater != null) {
			profitUpdater.unregisterForUpdates(profitUpdateHandler);
			profitUpdater.disconnect();
			profitUpdater = null;
		}
		hostService.unregisterHostServiceHandler(hostServiceHandler);
		hostService.getMarketData().unregisterForMarketData(marketDataHandler);
		hostService.destroy();
		accountsById.clear();
		marketsByKey.clear();
		instrumentsByMarketId.clear();
		apiToken = "";
		apiTokenExpiry = 0;
		hostService = null;
	}

	/**
	 * A null price becomes 0, and callers such as orderPrice treat 0 as "no price" and fall back
	 * to another field.
	 */
	float priceToDecimal(Price price, Market market) {
		if (price == null)
			return 0;
		return (float)PriceFormat.convertPriceToRealDecimal(price, market);
	}
	
	/**
	 * Rounds the value with the instrument's roundToTick before converting, so orders go out on a
	 * valid price increment.
	 */
	Price decimalToPrice(float price, InstrumentInfo instr) {
		Market market = getOrCreateMarket(instr);
		return PriceFormat.convertRealDecimalToPrice(instr.roundToTick(price), market);
	}
	
	// ******************************************************
	// Login
	// ******************************************************

	final ServerType getServerType2() {
		// Without login settings the server type is Unknown; an environment string that matches
		// none of the three names, or is empty, maps to Live.
		if (loginSettings == null)
			return ServerType.Unknown;
		return switch (Util.toString(loginSettings.getEnvironment()).toUpperCase()) {
		case "LIVE" -> ServerType.Live;
		case "SIMULATOR" -> ServerType.Simulator;
		case "TEST" -> ServerType.Test;
		default -> ServerType.Live;
		};
	}

	/**
	 * Always disconnects first, so a repeated login replaces the old service. Handlers are
	 * unregistered before they are registered so none is attached twice. The login result is
	 * whatever loggedIn holds when the wait ends.
	 */
	@Override
	public LoginResult login(LoginInfo ls, Object state, boolean demo) {
		disconnect();
		hostService = new T4HostService();
		hostService.initialize(new JavaHost(APP_NAME, APP_LICENSE, "com.melsanex", "6.8.6", 
				System.getProperty("os.name") +" "+ System.getProperty("os.version"), "", "", 
				Paths.get(System.getProperty("user.home"), ".t4").toString(), true));
		hostService.registerHostServiceHandler(hostServiceHandler);
		hostService.getMarketData().unregisterForMarketData(marketDataHandler);
		hostService.getMarketData().registerForMarketData(marketDataHandler);
		hostService.getAccountData().unregisterForAccountData(accountDataHandler);
		hostService.getAccountData().registerForAccountData(accountDataHandler);
		
		// Must be set before getServerType2, which reads it inside the synchronized block.
		loginSettings = ls;
		try {
			// start is called while holding loginLock. A notify that also synchronizes on the lock
			// therefore cannot run before wait releases it and be lost.
			synchronized(loginLock) {
				loggedIn = false;
				loginError = null;
				var serverType = getServerType2();
				hostService.start(new UserLogin(serverType, ls.getFirm(), ls.getUserName(), ls.getPassword()));
				// Returns on notify or after LOGIN_TIMEOUT. A timeout with loggedIn still false
				// falls through to the failure return below.
				loginLock.wait(LOGIN_TIMEOUT);
			}
		} catch (Exception ex) {
			Util.log.severe("Error starting T4HostService: " + ex.getMessage());
			disconnect();
			loggedIn = false;
			loginError = ex.getMessage();
		}		
		if (!loggedIn)
			return new LoginResult(loggedIn, loginError);
		// After a successful login any earlier profit updater is detached and replaced by one
		// bound to the new host service.
		if (profitUpdater != null) {
			profitUpdater.unregisterForUpdates(profitUpdateHandler);
			profitUpdater.disconnect();
			profitUpdater = null;			
		}
		profitUpdater = new AccountProfitUpdater();
		profitUpdater.registerForUpdates(profitUpdateHandler);
		profitUpdater.connect(hostService);
		return new LoginResult();
	}

	/**
	 * Logout is only a disconnect; it always reports success.
	 */
	@Override
	public LoginResult logout() {
		disconnect();
		return new LoginResult();
	}

	/**
	 * The event fires only while isConnected() still reports true.
	 */
	final void notifyDisconnected() {
		if (!isConnected())
			return;
		fireEvent(new ConnectionEvent("Disconnected"));
	}
	
	// ******************************************************
	// Instruments and Markets
	// ******************************************************
	
	final Market getMarket2(String marketId) {
		// Null before login or after disconnect; otherwise the host's own market lookup by id.
		if (hostService == null)
			return null;
		return hostService.getMarketData().getMarket(marketId);
	}
	
	/**
	 * The uid is an app instrument key. A cached Market is returned if present; otherwise the
	 * inherited instruments map supplies the InstrumentInfo and getOrCreateMarket resolves it.
	 */
	private Market resolveMarket(String uid) {
		Market market = (Market)marketsByKey.get(uid);
		if (market != null)
			return market;
		var ik = instruments.get(uid);
		return getOrCreateMarket(ik);
	}
	
	/**
	 * Looks the market up by exchange, root symbol and marketName. A null result is still stored,
	 * but since get then returns null the lookup is retried on the next call. Only a resolved
	 * market gets a reverse entry in instrumentsByMarketId.
	 */
	private Market getOrCreateMarket(InstrumentInfo instr) {
		if (instr == null)
			return null;
		Market market = (Market)marketsByKey.get(instr.getKey());
		if (market != null)
			return market;
		if (hostService == null)
			return null;
		marketsByKey.put(instr.getKey(), market = hostService.getMarketData().getMarket(instr.getExchange(), instr.getRootSymbol(), marketName(instr)));
		if (market != null)
			instrumentsByMarketId.put(market.getMarketID(), instr);
		else
			System.err.println("instr2Market() unable to resolve market: " + marketName(instr) + " " + instr.getKey());
		return market;
	}

	/**
	 * An explicit market id wins. Otherwise a name is built from the last three characters of the
	 * symbol, which must be at least three long. For example, exchange EX, root AB and symbol
	 * ABZ24 give "XEX AB (Z24)".
	 */
	private String marketName(InstrumentInfo instr) {
		if (!Util.isEmpty(instr.getMarketId()))
			return instr.getMarketId();
		var tn = instr.getSymbol();
		return "X" + instr.getExchange() + " " + instr.getRootSymbol() + " (" + tn.substring(tn.length() - 3) + ")";
	}
	
	/**
	 * The four loops run in a fixed order. ts instruments get full-depth Smart subscriptions and
	 * are removed from bids so the next loop cannot downgrade them. bids get best-only
	 * subscriptions. bars markets are fully unsubscribed and removed from depth and both maps. The
	 * remaining depth markets drop back to best-only Smart depth. Markets that cannot be resolved
	 * are logged and skipped.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void subscribe4(List bids, List bars, List ts, List depth, List trades, List depth5) {
		if (hostService == null)
			return;
		for (var e : (List<InstrumentInfo>) ts) {
			var market = getOrCreateMarket(e);
			if (market == null) {
				Util.log.warning("CTSDelegate::subscribe() market not found: " + e.getKey());
				continue;
			}
			hostService.getMarketData().subscribeForMarketDepth(market, DepthBuffer.Smart, DepthLevels.All, true);
			// Removing from bids here keeps the best-only loop below from overriding the
			// full-depth subscription just made.
			bids.remove(e);
			smartSubscriptions.put(market.getMarketID(), e);
			depthSubscriptions.put(market.getMarketID(), e);
		}
		for (var e : (List<InstrumentInfo>) bids) {
			var market = getOrCreateMarket(e);
			if (market == null) {
				Util.log.warning("CTSDelegate::subscribe() market not found: " + e.getKey());
				continue;
			}
			hostService.getMarketData().subscribeForMarketDepth(market, DepthBuffer.SmartTrade, DepthLevels.BestOnly, false);
			depthSubscriptions.put(market.getMarketID(), e);
		}
		for (var e : (List<InstrumentInfo>) bars) {
			var market = getOrCreateMarket(e);
			if (market == null) {
				Util.log.warning("CTSDelegate::subscribe() market not found: " + e.getKey());
				continue;
			}
			hostService.getMarketData().subscribeForMarketDepth(market, DepthBuffer.NoSubscription, DepthLevels.Undefined, false);
			// Removing from depth keeps the last loop from re-subscribing a market that was just
			// unsubscribed.
			depth.remove(e);
			smartSubscriptions.remove(market.getMarketID());
			depthSubscriptions.remove(market.getMarketID());
		}
		for (var e : (List<InstrumentInfo>) depth) {
			var market = getOrCreateMarket(e);
			if (market == null) {
				Util.log.warning("CTSDelegate::subscribe() market not found: " + e.getKey());
				continue;
			}
			System.err.println("unsubscribing: " + e.getKey());
			hostService.getMarketData().subscribeForMarketDepth(market, DepthBuffer.Smart, DepthLevels.BestOnly, false);
			smartSubscriptions.remove(market.getMarketID());
		}
	}
		
	// ******************************************************
	// Populate data
	// ******************************************************

	@Override
	public void refreshAccounts() {
		// If accounts are not loaded yet, it only sets accountsPending and publishes nothing.
		if (!hostService.getAccountData().areAccountsLoaded()) {
			accountsPending = true;
			return;
		}
		publishAccounts(hostService.getAccountData().getAccounts());		
	}

	/**
	 * Always emits one record per account. Balance, status, firm and realized P&L are filled only
	 * when the account has a snapshot, and the currency is fixed to USD.
	 */
	@SuppressWarnings("unchecked")
	final void publishAccounts(List accounts) {
		ArrayList records = new ArrayList();
		for (var item : accounts) {
			var account = (Account)item;
			var record = new AccountInfo(account.getAccountID());
			record.setName(account.getAccountName());

			var snapshot = account.getSnapshot(); 
			if (snapshot != null) {
				var msgAccountDetails = snapshot.msgAccountDetails;
				var msgAccountUpdate = snapshot.msgAccountUpdate2;
				record.setStatus(msgAccountUpdate.Status.toString());
				record.setBalance(msgAccountUpdate.Balance);
				record.setCurrency("USD");
				record.setFirm(msgAccountDetails.Firm);
				record.setRealizedPnl(msgAccountUpdate.RPL);
			}

			records.add(record);
		}
		fireEvent(new AccountsEvent(records, true));		
	}

	/**
	 * Deferred in the same way as refreshAccounts, through positionsPending.
	 */
	@Override
	public void refreshPositions() {
		if (!hostService.getAccountData().areAccountsLoaded()) {
			positionsPending = true;
			return;
		}
		publishPositions(hostService.getAccountData().getAccounts());		
	}
	
	/**
	 * Returns null for a missing message or an unknown market. Net quantity is buys minus sells,
	 * so 5 buys and 3 sells give 2, and a short comes out negative. The record id is
	 * "account:market", one per account and market.
	 */
	private PositionInfo positionFromMessage(MsgAccountPosition2 position) {
		if (position == null)
			return null;
		var instr = resolveInstrument(position.MarketID);
		if (instr == null)
			return null;
		var open = position.Buys - position.Sells;
		var avgPrice = priceToDecimal(position.AverageOpenPrice, getMarket2(position.MarketID));
		var cs = position.AccountID + ":" + position.MarketID;
		var record = new PositionInfo(cs, position.AccountID, instr.getKey(), open, avgPrice, position.TradeDate.toEpochMS());
		record.setMargin(position.Margin);
		record.setFees(position.FeesAndCommissions);
		record.setRequiredMargin(position.Margin);
		record.setMargin(position.Margin);
		return record;
	}

	/**
	 * Turns a matched (closed) trade into a closed PositionInfo. The id joins account, market, the
	 * close time in base 36 and the sequence. Two trades that close in the same millisecond
	 * therefore still get distinct ids.
	 */
	private PositionInfo tradeFromMatched(int sequence, MatchedTrade mt) {
		var instr = resolveInstrument(mt.MarketID);
		if (instr == null)
			return null;

		var market = getMarket2(mt.MarketID);
		var entryPrice = priceToDecimal(mt.AvgEntryPrice, market);
		var tradeQty = mt.EntryQuantity;
		var closePrice = priceToDecimal(mt.AvgClosePrice, market);
		var closeTime = mt.CloseTime.toEpochMS();

		var timeStamp = Util.radix36(closeTime);
		var cs = mt.AccountID + ":" + mt.MarketID + ":" + timeStamp + ":" + sequence;
		var record = new PositionInfo(cs, mt.AccountID, instr.getKey(), tradeQty, entryPrice, mt.EntryTime.toEpochMS());
		record.setClosedQuantity((float)tradeQty);				
		record.setExitPrice(closePrice);
		record.setExitTime(closeTime);
		record.setRealizedPnl(mt.RPL.doubleValue());
		record.setOpen(false);			
		return record;
	}

	/**
	 * A null profit or no matched trades gives an empty list. The sequence counts every matched
	 * trade, including ones skipped because their market did not resolve, so ids stay stable.
	 */
	@SuppressWarnings("unchecked")
	List tradesFromProfit(PositionProfit profit) {
		if (profit == null)
			return Collections.emptyList();
		var matchedTrades = profit.getMatchedTrades();
		if (Util.isEmpty(matchedTrades))
			return Collections.emptyList();
		int i = 0;
		var trades = new ArrayList();
		for (var mt : matchedTrades) {
			var record = tradeFromMatched(i++, mt);
			if (record != null)
				trades.add(record);
		}
		return trades;
	}

	/**
	 * Positions on markets that cannot be resolved are skipped. For each other position, its
	 * closed trades come first and then the open position, all sent in one event.
	 */
	@SuppressWarnings("unchecked")
	private void publishPositions(List accounts) {
		var records = new ArrayList();
		for (var item : accounts) {
			var account = (Account)item;
			var positions = account.getPositions();
			for (var pos : positions) {
				if (resolveInstrument(pos.MarketID) == null)
					continue;
				// add trades
				records.addAll(tradesFromProfit(profitUpdater.getPositionProfit(account.getAccountID(), pos.MarketID)));
				
				// position
				var record = positionFromMessage(pos.mPosition);
				if (record != null)
					records.add(record);
			}
		}
		fireEvent(new PositionsEvent(records, true));
	}

	/**
	 * When accounts are not loaded, the start time is kept in tradesSince and tradesPending is set
	 * instead of publishing.
	 */
	@Override
	public void refreshTrades(long time) {
		if (!hostService.getAccountData().areAccountsLoaded()) {
			tradesSince = time;
			tradesPending = true;
			return;
		}
		publishTrades(hostService.getAccountData().getAccounts(), time);		
	}

	/**
	 * The trade id is "orderId:tradeSeq", which is unique per fill of an order.
	 */
	private TradeInfo tradeFromTrade(String accountId, InstrumentInfo instr, Trade trade) {
		var record = new TradeInfo(accountId, trade.getOrderID() +":"+ trade.getTradeSeq(),
				trade.getSide() == BuySell.Buy, instr.getKey(), trade.getVolume(), 
				priceToDecimal(trade.getPrice(), getMarket2(trade.getMarketID())), trade.getTime().toEpochMS());
		record.setOrderId(trade.getOrderID());
		return record;
	}
	
	/**
	 * Walks account, position, order and trade. Trades strictly before the time are skipped, and a
	 * trade exactly at it is kept. The event is fired even when no trade matched.
	 */
	@SuppressWarnings("unchecked")
	private void publishTrades(List accounts, long time) {
		var records = new ArrayList();
		for (var item : accounts) {
			var account = (Account)item;
			var positions = account.getPositions();
			for (var pos : positions) {
				var instr = resolveInstrument(pos.MarketID);
				if (instr == null)
					continue;
				var orders = pos.getOrders();
				for (var order : orders) {
					var trades = order.getTrades();
					for (var trade : trades) {
						if (trade.getTime().toEpochMS() < time)
							continue;
						records.add(tradeFromTrade(account.getAccountID(), instr, trade));
					}
				}
			}
		}
		fireEvent(new TradesEvent(records));		
	}

	/**
	 * Deferred through ordersPending until accounts load.
	 */
	@Override
	public void refreshOrders() {
		if (!hostService.getAccountData().areAccountsLoaded()) {
			ordersPending = true;
			return;
		}
		publishOrders(hostService.getAccountData().getAccounts());		
	}

	/**
	 * Limit orders use the pending new limit price and fall back to the current one, and trigger
	 * orders do the same with stop prices. Market orders use the live ask for a buy or the bid for
	 * a sell. If that is 0 they use mid or last, and if no ticker exists they return 0.
	 */
	float orderPrice(Order order) {
		if (order == null)
			return 0;
		var type = toOrderType(order);
		var instr = resolveInstrument(order.getMarketID());
		var market = getMarket2(order.getMarketID());
		if (type.isLimit()) {
			var price = priceToDecimal(order.getNewLimitPrice(), market);
			if (price == 0)
				price = priceToDecimal(order.getCurrentLimitPrice(), market);
			return price;
		} else if (type.isTrigger()) {
			var price = priceToDecimal(order.getNewStopPrice(), market);
			if (price == 0)
				price = priceToDecimal(order.getCurrentStopPrice(), market);
			return price;
		} else {
			var ct = LiveTicker.getByKey(instr.getKey());
			if (ct == null)
				return 0;
			var price = order.getSide() == BuySell.Buy ? ct.getAskPrice() : ct.getBidPrice();
			if (price != 0)
				return price;
			return ct.getMidOrLast();
		}
	}
	
	/**
	 * Returns null when the price type has no app equivalent. Quantity is the pending new volume,
	 * or the current volume when that is 0. Attached orders that return 0 volume take the parent's
	 * volume instead. OCO members all share one group id in ocoIds.
	 */
	OrderInfo orderFromNative(Order order, String accountId, InstrumentInfo instr) {
		int volume = order.getNewVolume();
		var market = getMarket2(order.getMarketID());
		if (volume == 0)
			volume = order.getCurrentVolume();
		var record = new OrderInfo(accountId, order.getUniqueID(), instr.getKey(), 
				toOrderType(order), toOrderAction(order.getSide()), volume);
		if (record.getType() == null)
			return null;
		record.setTag(order.getTag());
		// A non-working AutoOCO member is treated as attached: its parent id is the first entry of
		// the semicolon-separated linked list.
		if (order.getOrderLink() == OrderLink.AutoOCO && !order.getIsWorking()) {
			record.setParentId((String)Util.tokenize(order.getOrdersLinked(), ';').get(0));
		} else if (order.getOrderLink() == OrderLink.OCO) {
			// An existing group id is looked up first for this order and then for each linked
			// order. Only if none has one is a new id generated and stored for the whole set.
			String ocoid = (String)ocoIds.get(order.getUniqueID());
			if (Util.isEmpty(ocoid)) {
				for (var child : Util.tokenize(order.getOrdersLinked(), ';')) {
					ocoid = (String)ocoIds.get(child);
					if (!Util.isEmpty(ocoid))
						break;
				}
			}
			if (Util.isEmpty(ocoid)) {
				ocoid = OrderDirectory.genOCOID();
				ocoIds.put(order.getUniqueID(), ocoid);
				for (var child : Util.tokenize(order.getOrdersLinked(), ';'))
					ocoIds.put(child, ocoid);
			}
			record.setOcoGroup(ocoid);
		}

		var parent = findOrder(accountId, record.getParentId());
		
		if (record.getType().isLimit()) {
			var price = priceToDecimal(order.getNewLimitPrice(), market);
			if (price == 0)
				price = priceToDecimal(order.getCurrentLimitPrice(), market);
			// attached orders carry an offset from the working parent's price
			if (parent == null || Util.in(parent.getOrderStatus(), OrderStatus.Finished, OrderStatus.Held, OrderStatus.Rejected))
				record.setLimitPrice(price);
			else {
				// Example for a parent priced at 100 and an offset of 2: a buy limit becomes 98
				// and a sell limit 102.
				float diff = orderPrice(parent);
				record.setLimitPrice(record.isBuy() ? diff - price : diff + price);
			}
		}
		if (record.getType().isStop()) {
			var price = priceToDecimal(order.getNewStopPrice(), market);
			if (price == 0)
				price = priceToDecimal(order.getCurrentStopPrice(), market);
			if (parent == null || Util.in(parent.getOrderStatus(), OrderStatus.Finished, OrderStatus.Held, OrderStatus.Rejected))
				record.setStopPrice(price);
			else {
				// With the same numbers a stop goes the other way: a buy stop becomes 102 and a
				// sell stop 98.
				float diff = orderPrice(parent);
				record.setStopPrice(record.isBuy() ? diff + price : diff - price);				
			}
		}
		if (order.getTrailPrice() != null)
			 record.setTrailPrice(priceToDecimal(order.getTrailPrice(), market));
		if (order.getMaxShow() > 0 && order.getMaxShow() < record.getQuantity())
			 record.setDisplayQuantity((float)order.getMaxShow());
		if (parent != null && volume == 0) {
			int parentVolume = parent.getNewVolume();
			if (parentVolume == 0)
				parentVolume = parent.getCurrentVolume();
			record.setQuantity((float)parentVolume);
			if (parent.getMaxShow() > 0 && parent.getMaxShow() < record.getQuantity())
				 record.setDisplayQuantity((float)parent.getMaxShow());
		}
		record.setTif(toTif(order.getTimeType()));
		record.setStatus(toOrderStatus(order));
		// A rejected order carries the status detail of its last update as the error message.
		if (order.getOrderStatus() == OrderStatus.Rejected) {
			record.setFailed(true);
			record.setErrorMessage(order.getLastUpdate().StatusDetail);
		} else if (order.getTotalFillVolume() > 0) {
			record.setFilledQuantity((float)order.getTotalFillVolume());
			record.setFillTime(order.getLastFillTime().toEpochMS());
			// The average fill price is weighted by volume: fills of 2 at 100 and 1 at 103 give
			// 303 / 3 = 101.
			float totalAmt = 0, totalVol = 0;
			for (var trade : order.getTrades()) {
				totalAmt += priceToDecimal(trade.getPrice(), market) * trade.getVolume();
				totalVol += trade.getVolume();
			}
			record.setAvgFillPrice(totalAmt / (float)totalVol);
		}
		if (record.getType().isLimit() && record.getLimitPrice() <= 0) {
			System.err.println("Invalid limit price! " + order.getOrderStatus() + " " + order.getCurrentLimitPrice() + " -> " + order.getNewLimitPrice() + " parent: " + record.getParentId() + " " + parent);
			if (parent != null)
				System.err.println("  -> parent: " + parent.getCurrentLimitPrice() + " -> " + parent.getNewLimitPrice() + " " + parent.getOrderStatus());
		}
		if (record.getType().isStop() && record.getStopPrice() <= 0)
			System.err.println("Invalid stop price! " + record);
		return record;
	}

	/**
	 * Orders whose tags are in pendingOrderIds are removed, and no event fires when nothing is
	 * left, so an in-flight submit is reported only by its own result.
	 */
	@SuppressWarnings("unchecked")
	final void publishOrders(List accounts) {
		List orders = new ArrayList();		
		for (var item : accounts) {
			var account = (Account)item;
			var positions = account.getPositions();
			for (var pos : positions) {
				var instr = resolveInstrument(pos.MarketID);
				if (instr == null)
					continue;
				for (var order : pos.getOrders()) {
					var record = orderFromNative(order, account.getAccountID(), instr);
					if (record != null)
						orders.add(record);
				}
			}
		}
		removePending(orders);
		if (Util.isEmpty(orders))
			return;
		fireEvent(new OrdersEvent(orders, true));
	}
	
	/**
	 * Scans every position of the matching account; returns null if the account or order id is not
	 * found.
	 */
	private Order findOrder(String accountId, String orderId) {
		for (var account : hostService.getAccountData().getAccounts()) {
			if (!Util.compare(account.getAccountID(), accountId))
				continue;
			for (var pos : account.getPositions()) {
				for (var order : pos.getOrders()) {
					if (Util.compare(order.getUniqueID(), orderId))
						return order;
				}
			}
		}
		return null;
	}
	
	/**
	 * Iterates over a copy so entries can be removed from the caller's list during the loop.
	 */
	@SuppressWarnings("unchecked")
	final void removePending(List orders) {
		if (Util.isEmpty(orders))
			return;
		for (var record : new ArrayList<OrderInfo>(orders)) {
			if (pendingOrderIds.contains(record.getTag()))
				orders.remove(record);
		}		
	}
	
	// ******************************************************
	// Search instruments
	// ******************************************************

	@SuppressWarnings("unchecked")
	@Override
	public SearchResult searchInstruments(String type, String tn, Enums.InstrumentType it, String exch, String ids) {
		// Handles futures only; any other instrument type gives an empty result. ids filters
		// exchanges by id prefix and type filters contracts by id prefix. tn matches descriptions:
		// longer than three characters as a substring, three or fewer as a prefix, so "GOLD"
		// matches "MICRO GOLD" but "GO" matches only descriptions starting with "GO".
		var res = new ArrayList();

		if (it != null && !Util.in(it, Enums.InstrumentType.FUTURE))
			return new SearchResult(res);

		if (type != null) type = type.toUpperCase();
		if (ids != null) ids = ids.toUpperCase();
		if (tn != null) tn = tn.toUpperCase();
		if (exch != null) exch = exch.toUpperCase();

		var hs = hostService;
		var exchanges = new ArrayList<Exchange>();
		for (Exchange e : hs.getMarketData().searchExchanges("")) {
			if (!Util.isEmpty(ids) && !e.getExchangeID().toUpperCase().startsWith(ids))
				continue;
			exchanges.add(e);
		}
		var contracts = new ArrayList<Contract>();
		for (var exch1 : exchanges) {
			for (Contract c : hs.getMarketData().searchExchangeContracts(exch1, "")) {
				if (c.getContractType() != ContractType.Future)
					continue;
				if (Util.isEmpty(type) || c.getContractID().toUpperCase().startsWith(type)) {
					if (tn == null || Util.isEmpty(tn))
						contracts.add(c);
					else if (tn.length() > 3 && c.getDescription().toUpperCase().indexOf(tn) >= 0)
						contracts.add(c);
					else if (tn.length() <= 3 && c.getDescription().toUpperCase().startsWith(tn))
						contracts.add(c);
				}
			}
		}
		List<MarketPickerMarket> markets;
		for (var c : contracts) {
			// One picker request per contract, each waited on for up to LOGIN_TIMEOUT. An
			// interrupt restores the thread's flag and stops searching, but returns the results
			// found so far.
			synchronized(pickerLock) {
				hs.getMarketData().requestMarketPickerList(c.getExchangeID(), c.getContractID(),
						new MarketPickerGroup(StrategyType.None, 0, 0),
						new MarketPickerListener(this));
				try {
					pickerLock.wait(LOGIN_TIMEOUT);
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
					break;
				} catch (Exception ex) { }
			}
			// No list for the contract, for example after a timeout, means the contract adds no
			// instruments.
			markets = (List<MarketPickerMarket>)pickerMarkets.get(c.getContractID());
			if (markets == null)
				continue;
			int i = 0;
			for (var mp : markets) {
				var m = hs.getMarketData().getMarket(c.getExchangeID(), c.getContractID(), mp.MarketID);
				if (m == null) {
					System.err.println("market not found! " + mp.MarketID);
					continue;
				}
				// The count rises only for markets that resolved, so up to eight found markets are
				// returned per contract.
				if (++i > 8) // limit to 8 markets per contract
					break;
				res.add(instrumentFromMarket(m));
			}
		}
		return new SearchResult(res);
	}
	
	/**
	 * The app contract id is the contract id plus the text inside the parentheses of the market
	 * id. For example, contract AB and market id "XEX AB (Z24)" give ABZ24. The point value is
	 * tick value divided by tick size, so 12.5 over 0.25 gives 50.
	 */
	private InstrumentInfo instrumentFromMarket(Market m) {
		String id = m.getMarketID();
		Contract c = m.Contract;
		String contractId = m.Contract.getContractID();
		// append the text in parentheses of the market id to the contract id
		if (id.indexOf('(') > 0 && id.indexOf(')') > 0)
			contractId += id.substring(id.indexOf('(') + 1, id.indexOf(')'));
		var type = Enums.InstrumentType.UNKNOWN;
		if (c.getContractType() == ContractType.Future)
			type = Enums.InstrumentType.FUTURE;
		else if (c.getContractType() == ContractType.Stock)
			type = Enums.InstrumentType.STOCK;
		else if (c.getContractType() == ContractType.FXSpot)
			type = Enums.InstrumentType.CASH;
		else if (ContractType.isOption(c.getContractType()))
			type = Enums.InstrumentType.OPTION;
		
		var instr = new InstrumentInfo(type, contractId, m.getDescription(), 
				c.getCurrency(), c.getExchangeID(), 
				m.getMinPriceIncrement().getDoubleValue());
		instr.setPointValue(m.getTickValue() / instr.getTickSize());
		instr.setMarketId(m.getMarketID());
		instr.setExpiryDate(m.getLastTradingDate().toJavaDate());
		if (m.getStrikePrice() != null)
			instr.setStrikePrice(m.getStrikePrice().getDoubleValue());
		return instr;
	}
	
	// ******************************************************
	// Historical Data
	// ******************************************************

	private String getApiUrl() {
		// Uses the server type of the live session, not the configured environment; any type other
		// than Test or Simulator uses the live URL.
		return switch (hostService.getUserData().getServerType()) 
		{
			case Test -> TEST_URL; 
			case Simulator -> SIM_URL;
			default -> LIVE_URL;
		};
	}
	
	/**
	 * Requests bars by trade date. The end date is pushed one day later so the end day is
	 * included. Daily sizes ask for day bars and every other size asks for minute bars, always
	 * with period 1. Prices come back as raw integers and are converted with the market's price
	 * format.
	 */
	@Override
	public BarsResult
	getBars4(InstrumentInfo instrument, BarSize size, long startTime, long endTime, boolean waitForAllData) {
		var market = getOrCreateMarket(instrument);
		if (market == null)
			return new BarsResult("Unable to resolve market: " + instrument.getKey());
		ComponentTemplateJsonWriter res = null;
		try {
			long ts = System.currentTimeMillis();
			res = httpGet(getApiUrl(), "/chart/barchart",
					Map.of("Accept", "application/json"),
					Map.of(
							"exchangeID", market.getExchangeID(),
							"contractID", market.getContractID(),
							"marketID", market.getMarketID(),
							"tradeDateStart", dateFormat.format(startTime),
							"tradeDateEnd", dateFormat.format(endTime + 24L * 60L * 60L * 1000L),
							"charttype", "" + ChartType.Bar.getValue(),
							"barinterval", "" + (size.getIntervalMinutes() == 24 * 60 ? ChartInterval.Day.getValue() : ChartInterval.Minute.getValue()),
							"barperiod", "1"
							));
			if (res == null)
				return new BarsResult("Unable to load bar data: not connected");
			if (!res.isOk()) {
				Util.log.warning("CTSDelegate::getBars() error loading bars: " + res.getStatusCode() + " url: " + res.getUrl() + " content: " + res.getContent());
				return new BarsResult("Unable to load bar data: " + res.getStatusCode());
			}
			var isDaily = size.getIntervalMinutes() == 24 * 60;
			var json = new JSONObject(res.getContent());
			var mwi = MWInstrument.getByKey(instrument.getKey()); // used for trading hours
			var records = new ArrayList<Bar>();
			
			var th = mwi.getTradingHours();
			// Half the session length, for example 11.5 hours for a 23-hour session, or 10 hours
			// when trading hours are unknown. Adding it before getStartOfDay moves each trade-date
			// timestamp into the intended session day.
			long offset = th != null ? th.getMinutesInDay(false) * 60 * 1000L / 2L : 10 * 60 * 60 * 1000L;
			for (var bj : json.getObjList("bars")) {
				long time = parseTime(bj.str("time"), dateTimeFormat);
				if (isDaily)
					time = mwi.getStartOfDay(time + offset, false);
				
				BaseBar bar = isDaily ? new Bar3(size, time) : new BaseBar(size, time);
				bar.setOpen(priceToDecimal(new Price(bj.getInt("openPrice")), market));
				bar.setHigh(priceToDecimal(new Price(bj.getInt("highPrice")), market));
				bar.setLow(priceToDecimal(new Price(bj.getInt("lowPrice")), market));
				bar.setClose(priceToDecimal(new Price(bj.getInt("closePrice")), market));
				bar.setVolume(bj.getFloat("volume"));
				bar.setTradeCount(bj.getInt("trades"));
				records.add(bar);
			}
			// Open interest and settlements are joined to daily bars by the same normalized day
			// start. Entries with no matching bar, or no settlement price, are ignored.
			if (isDaily) {
				var tmp = new HashMap();
				for (var bar : records)
					tmp.put(bar.getStartTime(), (Bar3)bar);
				for (var bj : json.getObjList("openInterests")) {
					var time = parseTime(bj.str("tradeDate"), dateTimeFormat); 
					var bar = (Bar3)tmp.get(mwi.getStartOfDay(time + offset, false));
					if (bar != null)
						bar.setOpenInterest(bj.getInt("openInterest"));
				}
				for (var bj : json.getObjList("settlements")) {
					if (!bj.has("settlementPrice"))
						continue;
					var time = parseTime(bj.str("tradeDate"), dateTimeFormat); 
					var bar = (Bar3)tmp.get(mwi.getStartOfDay(time + offset, false));
					if (bar != null)
						bar.setSettlement(priceToDecimal(new Price(bj.getInt("settlementPrice")), market));
				}
			}
			long elapsed = System.currentTimeMillis() - ts;
			if (elapsed > 10000)
				System.err.println("getBars() elapsed: " + elapsed + " ms url: " + res.getUrl());
			return new BarsResult(records);
		} catch (Exception e) {
			return new BarsResult(e.getMessage());
		}
	}

	/**
	 * An end time in the future is replaced by now plus five minutes, rounded to the minute. The
	 * binary response is read as one chart-data batch. Only real trades are kept: changes of type
	 * Trade with positive volume that are not caused by a spread.
	 */
	@Override
	public TimeAndSalesResult getTimeAndSales2(InstrumentInfo instr, long startTime, long endTime) {
		var market = getOrCreateMarket(instr);
		if (market == null)
			return new TimeAndSalesResult("Unable to resolve market: " + instr.getKey());
		ComponentTemplateJsonWriter res = null;
		try {
        	if (endTime > getCurrentTime())
        		endTime = Util.roundMinute(getCurrentTime() + 5 * 60 * 1000);
        	long ts = System.currentTimeMillis();
			res = httpPost(getApiUrl(), "/chart/tradehistory",
					Map.of("Accept", "application/octet-stream"),
					Map.of(
							"exchangeID", market.getExchangeID(),
							"contractID", market.getContractID(),
							"marketID", market.getMarketID(),
							"start", dateTimeFormat.format(startTime) + ".0000000",
							"end", dateTimeFormat.format(endTime) + ".0000000"
							));
			if (res == null)
				return new TimeAndSalesResult("Unable to load time and sales: not connected");
			if (!res.isOk()) {
				Util.log.warning("CTSDelegate::getTimeAndSales() error loading bars: " + res.getStatusCode() + " url: " + res.getUrl() + " content: " + res.getContent());
				return new TimeAndSalesResult("Unable to load time and sales: " + res.getStatusCode());
			}
			var bais = new ByteArrayInputStream(res.getBytes());
			var cdr = new ChartDataReader((MsgChartDataBatch)Message.getMessage(bais), true);
			var records = new ArrayList<Tick>();
			while (cdr.read()) {
				var cdb = cdr.getState();
				if (cdb.Change == ChartDataChange.Trade && cdb.TradeVolume > 0 && !cdb.DueToSpread) {
					var price = cdb.LastTradePrice;
					// When the batch uses a different price increment than the market, the price
					// is rebuilt through its cash value so it converts correctly.
					if (!cdb.getMinPriceIncrement().equals(market.getMinPriceIncrement()))
						 price = Price.fromCash(market, price.toCash(cdb));
					var time = new NDateTime(cdb.LastTimeTicks);
					var match = TickFactory.create(priceToDecimal(price, market), cdb.TradeVolume, time.toEpochMS());
					match.setAtAsk(cdb.AtBidOrOffer == BidOffer.Offer);
					records.add(match);
				}
			}
			long elapsed = System.currentTimeMillis() - ts;
			if (elapsed > 10000)
				System.err.println("getTimeAndSales() elapsed: " + elapsed + " ms url: " + res.getUrl());
			else if (Util.isEmpty(records))
				System.err.println("getTimeAndSales() no data! " + elapsed + " ms url: " + res.getUrl());
			return new TimeAndSalesResult(records);
		} catch (Exception e) {
			if (res != null)
				System.err.println(res.getUrl());
			e.printStackTrace();
			return new TimeAndSalesResult(e.getMessage());
		}
	}

	// ******************************************************
	// Orders
	// ******************************************************
	
	@SuppressWarnings("unchecked")
	@Override
	public OrdersResult sendOrders(List orders) {
		// Every order is sent on the market of the first order and linked as OCO. The result
		// orders are built with the first order's account. Tags stay in pendingOrderIds from
		// submission until the finally block, including when validation fails.
		var hs = hostService;
		var order0 = (OrderInfo)orders.get(0);
		var market = resolveMarket(order0.getInstrumentKey());
		if (market == null) {
			Util.log.warning("CTSDelegate::sendOrder() market not found! " + order0.getInstrumentKey());
			return new OrdersResult("Unable to resolve market: " + order0.getInstrumentKey());
		}
		var instr = resolveInstrument(market.getMarketID());
		if (instr == null) {
			Util.log.warning("CTSDelegate::sendOrder() instrument not found! " + order0.getInstrumentKey());
			return new OrdersResult("Unable to resolve instrument: " + order0.getInstrumentKey());
		}
		var submit = new OrderSubmit();
		for (var order : (List<OrderInfo>) orders) {
			pendingOrderIds.add(order.getTag());
			submit.add(order.getAccountId(), 
					market, 
					order.isBuy() ? BuySell.Buy : BuySell.Sell, 
					toPriceType(order.getType()), 
					toTimeType(order.getTif()), 
					(int)order.getQuantity(), 
					(int)order.getDisplayQuantity(), 
					order.getType().isLimit() ? decimalToPrice(order.getLimitPrice(), instr) : null, 
					order.getType().isStop() ? decimalToPrice(order.getStopPrice(), instr) : null, 
					order.getType().isTrail() ? decimalToPrice(order.getTrailPrice(), instr) : null, 
					order.getTag());
		}
		submit.Link = OrderLink.OCO;
		try {
			// Validation runs against the current market-data snapshot, and a failure returns its
			// message without submitting.
			if (!submit.validate(hs.getMarketData().getMarketDataSnapshot(market.getMarketID())))
				return new OrdersResult(submit.getValidationMessage());
			hs.getAccountData().submitNewOrder(submit);
			if (submit.getSubmitResult() == SubmitResult.SubmitSuccess) {
				var list = new ArrayList();
				for (int i = 0; i < submit.count(); i++)
					list.add(orderFromNative(submit.get(i).mOrder, order0.getAccountId(), instr));
				return new OrdersResult(list);
			} else
				return new OrdersResult(submit.getSubmitMessage());
		} finally {
			for (var order : (List<OrderInfo>) orders)
				pendingOrderIds.remove(order.getTag());
		}
	}
	
	/**
	 * New orders go out as one submission: the parent first, then the stop loss, then the take
	 * profit. That order is also how results are read back by index. Attachments carry volume 0
	 * and prices as tick offsets from the parent, and the submission is linked AutoOCO when any
	 * exist.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public OrderResult sendOrder2(OrderInfo order) {
		var hs = hostService;
		var market = resolveMarket(order.getInstrumentKey());
		if (market == null) {
			Util.log.warning("CTSDelegate::sendOrder() market not found! " + order.getInstrumentKey());
			return new OrderResult("Unable to resolve market: " + order.getInstrumentKey());
		}
		var instr = resolveInstrument(market.getMarketID());
		if (instr == null) {
			Util.log.warning("CTSDelegate::sendOrder() instrument not found! " + order.getInstrumentKey());
			return new OrderResult("Unable to resolve instrument: " + order.getInstrumentKey());
		}
		var ptype = toPriceType(order.getType());
		if (ptype == null) {
			Util.log.warning("CTSDelegate::sendOrder() invalid type: " + order.getType());
			return new OrderResult("Invalid order type: " + order.getType());
		}
		var tif = toTimeType(order.getTif());
		if (tif == null) {
			Util.log.warning("CTSDelegate::sendOrder() invalid tif: " + order.getTif());
			return new OrderResult("Invalid order tif: " + order.getTif());
		}
		// Detached orders ignore their stop-loss and take-profit children.
		var noAtt = order.isDetached();
		var sl = noAtt ? null : order.getStopLoss();
		var tp = noAtt ? null : order.getTakeProfit();
		try {
			pendingOrderIds.add(order.getTag());
			if (sl != null)
				pendingOrderIds.add(sl.getTag());
			if (tp != null)
				pendingOrderIds.add(tp.getTag());
			if (order.isNew()) {
				var submit = new OrderSubmit();
				submit.add(order.getAccountId(), 
						market, 
						order.isBuy() ? BuySell.Buy : BuySell.Sell, 
						ptype, 
						tif, 
						(int)order.getQuantity(), 
						(int)order.getDisplayQuantity(), 
						order.getType().isLimit() ? decimalToPrice(order.getLimitPrice(), instr) : null, 
						order.getType().isStop() ? decimalToPrice(order.getStopPrice(), instr) : null, 
						order.getType().isTrail() ? decimalToPrice(order.getTrailPrice(), instr) : null, 
						order.getTag());
				if (sl != null) {
					// offset from the parent price in ticks
					int diff = (int)Math.abs((sl.getPrice() - order.getPrice()) / instr.getTickSize());
					int trail = sl.getType().isTrail() ? instr.toTicks(sl.getTrailPrice()) : 0;
					submit.add(order.getAccountId(), 
							market, 
							sl.isBuy() ? BuySell.Buy : BuySell.Sell,
							toPriceType(sl.getType()), 
							tif, 
							0,
							0,
							null, 
							Price.fromIncrements(market, diff),
							trail == 0 ? null : Price.fromIncrements(market, trail), 
							sl.getTag());
				}				
				if (tp != null) {
					int diff = (int)Math.abs((tp.getPrice() - order.getPrice()) / instr.getTickSize());
					submit.add(order.getAccountId(),  
							market, 
							tp.isBuy() ? BuySell.Buy : BuySell.Sell,
							toPriceType(tp.getType()), 
							tif, 
							0,
							0,
							Price.fromIncrements(market, diff),
							null, 
							null, 
							tp.getTag());
				}
				if (sl != null || tp != null)
					submit.Link = OrderLink.AutoOCO;
				// An error recorded against this tag during the submit call takes precedence over
				// the submit result.
				orderErrors.remove(order.getTag());
				hs.getAccountData().submitNewOrder(submit);
				var err = (String)orderErrors.remove(order.getTag());
				if (!Util.isEmpty(err))
					return new OrderResult(err);
				if (submit.getSubmitResult() == SubmitResult.SubmitSuccess) {
					var res = orderFromNative(submit.get(0).getOrder(), order.getAccountId(), instr);
					int ix = 1;
					if (sl != null)
						res.setStopLoss(orderFromNative(submit.get(ix++).getOrder(), order.getAccountId(), instr));
					if (tp != null)
						res.setTakeProfit(orderFromNative(submit.get(ix++).getOrder(), order.getAccountId(), instr));
					return new OrderResult(res);
				} else
					return new OrderResult(submit.getSubmitMessage());
			} else { // modify order
				var nativeOrder = findOrder(order.getAccountId(), order.getOrderId());
				if (nativeOrder == null) {
					Util.log.warning("CTSDelegate::sendOrder() order not found: " + order);
					return new OrderResult("Order not found: " + order.getOrderId());
				}
				// For an attached order the new limit or stop is sent as the absolute distance
				// from the parent's price. Volume and display size change only for orders without
				// a parent.
				var parent = order.getParent();
				var revise = new OrderRevise(order.getAccountId(), market);
				var rev = new OrderRevise.Revision(nativeOrder);
				if (order.getType().isLimit())
					rev.NewLimitPrice = decimalToPrice(parent == null ? order.getLimitPrice() : Math.abs(parent.getPrice() - order.getLimitPrice()), instr);
				if (order.getType().isStop())
					rev.NewStopPrice = decimalToPrice(parent == null ? order.getStopPrice() : Math.abs(parent.getPrice() - order.getStopPrice()), instr);
				if (order.getType().isTrail())
					rev.NewTrailPrice = decimalToPrice(order.getTrailPrice(), instr);
				if (parent == null) {
					rev.NewVolume = (int)order.getQuantity();
					if (order.getDisplayQuantity() > 0)
						rev.NewMaxShow = (int)order.getDisplayQuantity();
				}
				revise.Revisions.add(rev);
				hs.getAccountData().reviseOrders(revise);
				if (revise.getSubmitResult() == SubmitResult.SubmitSuccess) {
					var res = orderFromNative(((OrderRevise.Revision)revise.Revisions.get(0)).Order, order.getAccountId(), instr);
					if (sl != null)
						res.setStopLoss(sl);
					if (tp != null)
						res.setTakeProfit(tp);
					return new OrderResult(res);
				} else
					return new OrderResult(revise.getSubmitMessage());
			}
		} finally {
			pendingOrderIds.remove(order.getTag());
			if (sl != null)
				pendingOrderIds.remove(sl.getTag());
			if (tp != null)
				pendingOrderIds.remove(tp.getTag());
		}
	}

	/**
	 * On success the passed order itself is marked CANCELED and returned. Exceptions are printed
	 * and rethrown, and the tag is always cleared.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public OrderResult cancelOrder(OrderInfo order) {
		var hs = hostService;
		var market = resolveMarket(order.getInstrumentKey());
		if (market == null) {
			Util.log.warning("CTSDelegate::sendOrder() market not found! " + order.getInstrumentKey());
			return new OrderResult("Unable to resolve market: " + order.getInstrumentKey());
		}
		try {
			pendingOrderIds.add(order.getTag());
			var pull = new OrderPull(order.getAccountId(), market, order.getOrderId());
			hs.getAccountData().pullOrders(pull);
			if (pull.getSubmitResult() == SubmitResult.SubmitSuccess) {
				order.setStatus(Enums.OrderStatus.CANCELED);
				return new OrderResult(order);
			} else
				return new OrderResult(pull.getSubmitMessage());
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			pendingOrderIds.remove(order.getTag());
		}
	}

	// ******************************************************
	// Utilities
	// ******************************************************
	
	final InstrumentInfo resolveInstrument(String marketId) {
		// A cached instrument is returned first. Otherwise one is built from the host's market. An
		// InstrumentEvent is fired when the loaded instruments do not hold its key. The built
		// instrument is not stored in instrumentsByMarketId here.
		InstrumentInfo instr = (InstrumentInfo)instrumentsByMarketId.get(marketId);
		if (instr != null)
			return instr;
		
		Market market = hostService.getMarketData().getMarket(marketId);
		if (market == null) {
			Util.log.warning("CTSDelegate::resolveInstr() market not found: " + marketId);
			return null;
		}
		instr = instrumentFromMarket(market);
		if (instr == null)
			return null;

		// publish instrument if not in loaded instruments
		if (instruments.get(instr.getKey()) == null)
			fireEvent(new InstrumentEvent(instr));
		return instr;
	}
	
	/**
	 * Returns null when not logged in. Otherwise it posts the stored credentials to the login
	 * endpoint and caches the returned token and its expiry. On any failure it returns whatever
	 * token was cached, which may be empty.
	 */
	private String getApiToken() {
		// Only use http if connected
		if (loginSettings == null || !isConnected())
			return null;
		// reuse the cached token until 10 seconds before it expires
		if (!Util.isEmpty(apiToken) && System.currentTimeMillis() < (apiTokenExpiry - 10 * 1000l))
			return apiToken;
		try {
			var url = getApiUrl() + "/login";
			var json = new JSONObject();
			json.put("userName", loginSettings.getUserName());
			json.put("password", loginSettings.getPassword());
			json.put("firm", loginSettings.getFirm());
			json.put("appName", APP_NAME);
			json.put("appLicense", APP_LICENSE);

			var writer = new CollectionJsonWriter();			
			// The request runs through execute, and its result is handed back through the writer
			// holder.
			execute(() -> {
				try {
					writer.set(HttpRequests.post(url, null, json.toString(), "application/json", 15000));
				} catch (Exception e) {
					Util.log.info("CTSDelegate::post() Error: " + Util.getMessage(e) + " url: " + url);
					throw new MWException(e, ErrorCodes.E_HTTP_POST, new Object[]{Util.getMessage(e)});
				}
			});
			var res = (ComponentTemplateJsonWriter)writer.get();
			if (res.isOk()) {
				var jRes = new JSONObject(res.getContent());
				if (jRes.has("token")) {
					apiToken = jRes.str("token");
					apiTokenExpiry = jRes.getLong("expires");
				} else { 
					Util.log.warning("CTSDelegate::resolveAPIToken() Token refresh failed with reason: " + jRes.get("failReason"));
				}
			} else {
				Util.log.warning("CTSDelegate::resolveAPIToken() Request failed with status code: " + res.getStatusCode() + " " + url);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return apiToken; 
	}
	
	/**
	 * Returns null when no token is available, and callers report that as not connected. Caller
	 * headers are added after Authorization and can replace it. The GET uses a 30-second timeout
	 * and is skipped when the account service is offline.
	 */
	private ComponentTemplateJsonWriter httpGet(String baseUrl, String path, Map headers, Map params) throws MWException {
		var writer = new CollectionJsonWriter();		
		String apiToken = getApiToken();
		if (Util.isEmpty(apiToken))
			return null;
		var hdrs = new HashMap<String, String>();
		hdrs.put("Authorization", "Bearer " + apiToken);
		if (headers != null)
			hdrs.putAll(headers); 
		execute(() -> {
			var url = baseUrl + path;
			if (AccountService.isOffline())
				return;
			writer.set(HttpRequests.get(url, hdrs, params, 30000));
		});
		return (ComponentTemplateJsonWriter)writer.get();
	}

	/**
	 * Same flow as httpGet, but fetches raw bytes through HttpRequests.download with a 60-second
	 * timeout.
	 */
	private ComponentTemplateJsonWriter httpPost(String baseUrl, String path, Map headers, Map params) throws MWException {
		var writer = new CollectionJsonWriter();		
		String apiToken = getApiToken();
		if (Util.isEmpty(apiToken))
			return null;
		var hdrs = new HashMap<String, String>();
		hdrs.put("Authorization", "Bearer " + apiToken);
		if (headers != null)
			hdrs.putAll(headers); 
		execute(() -> {
			var url = baseUrl + path;
			if (AccountService.isOffline())
				return;
			writer.set(HttpRequests.download(url, hdrs, params, 60000));
		});
		return (ComponentTemplateJsonWriter)writer.get();
	}

	/**
	 * Any side other than Buy or Sell is logged and treated as BUY.
	 */
	static Enums.OrderAction toOrderAction(BuySell type) {
		if (type == BuySell.Buy)
			return Enums.OrderAction.BUY;
		if (type == BuySell.Sell)
			return Enums.OrderAction.SELL;
		Util.log.warning("CTSDelegate::convertOrderAction() unknown type: " + type);
		return Enums.OrderAction.BUY;
	}

	/**
	 * Synthetic price types map like their plain forms. A stop-market with a trail price is
	 * reported as TRAIL. Unknown types return null, and orderFromNative then drops the order.
	 */
	static Enums.OrderType toOrderType(Order order) {
		if (order == null)
			return null;
		var type = order.getPriceType();
		if (type == PriceType.Limit || type == PriceType.SyntheticLimit)
			return Enums.OrderType.LMT;
		else if (type == PriceType.Market || type == PriceType.SyntheticMarket)
			return Enums.OrderType.MKT;
		else if (type == PriceType.MarketIfTouched)
			return Enums.OrderType.MIT;
		else if (type == PriceType.StopLimit || type == PriceType.StopSameLimit || type == PriceType.SyntheticStopLimit)
			return Enums.OrderType.STPLMT;
		else if (type == PriceType.StopMarket || type == PriceType.SyntheticStopMarket) 
			return order.getTrailPrice() != null ? Enums.OrderType.TRAIL : Enums.OrderType.STP;
		else
			Util.log.warning("CTSDelegate::convertOrderType() unknown type: " + type.name() + " " + type.getDescription());
		return null;
	}
	
	/**
	 * TRAIL and STP both become StopMarket, so a trailing order differs only by the trail price
	 * passed with it. Any other type gives null, and sendOrder2 rejects it.
	 */
	static PriceType toPriceType(Enums.OrderType type) {
		return switch (type) {
		case LMT -> PriceType.Limit;
		case STP -> PriceType.StopMarket;
		case STPLMT -> PriceType.StopLimit;
		case TRAIL -> PriceType.StopMarket;
		case MKT -> PriceType.Market;
		case MIT -> PriceType.MarketIfTouched;
		default -> null;
		};
	}
	
	/**
	 * Fills take precedence: any filled volume means PARTIALLY_FILLED while volume is still
	 * working, else FILLED. A finished order counts as CANCELED only after a successful pull. Any
	 * other unmatched status is logged and reported as SUBMITTED.
	 */
	static Enums.OrderStatus toOrderStatus(Order order) {
		if (order.getTotalFillVolume() > 0)
			return order.getWorkingVolume() > 0 ? Enums.OrderStatus.PARTIALLY_FILLED : Enums.OrderStatus.FILLED;
		var status = order.getOrderStatus();
		if (status == OrderStatus.Working)
			return Enums.OrderStatus.SUBMITTED;
		else if (status == OrderStatus.Held)
			return Enums.OrderStatus.SUBMITTED;
		else if (status == OrderStatus.Finished && order.getChange() == OrderChange.PullSuccess)
			return Enums.OrderStatus.CANCELED;
		else if (status == OrderStatus.Rejected)
			return Enums.OrderStatus.FAILED;
		else 
			Util.log.warning("CTSDelegate::convertOrderStatus() unknown order status: " + status);
		return Enums.OrderStatus.SUBMITTED;
	}

	/**
	 * Any unmatched time type, including null, becomes DAY.
	 */
	static Enums.TIF toTif(TimeType type) {
		if (type == TimeType.GoodTillCancelled)
			return Enums.TIF.GTC;
		else if (type == TimeType.ImmediateAndCancel)
			return Enums.TIF.IOC;
		else if (type == TimeType.MarketOnClose)
			return Enums.TIF.MOC;
		else if (type == TimeType.MarketOnOpen)
			return Enums.TIF.MAO;
		else if (type == TimeType.Normal)
			return Enums.TIF.DAY;
		else if (type == TimeType.CompleteVolume)
			return Enums.TIF.FOK;
		return Enums.TIF.DAY;
	}

	/**
	 * Values without a mapping return null, and sendOrder2 reports that as an invalid tif.
	 */
	static TimeType toTimeType(Enums.TIF tif) {
		return switch (tif) {
		case GTC -> TimeType.GoodTillCancelled;
		case IOC -> TimeType.ImmediateAndCancel;
		case MOC -> TimeType.MarketOnClose;
		case MAO -> TimeType.MarketOnOpen;
		case FOK -> TimeType.CompleteVolume;
		case DAY -> TimeType.Normal;
		default -> null;
		};
	}

}
