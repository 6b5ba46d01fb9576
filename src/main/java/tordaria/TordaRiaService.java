/*
 * Connects the trading platform to a REST brokerage API over HTTP, turning its JSON into platform
 * accounts, positions, orders, instruments and bars. login must succeed first. It stores the user
 * id, session key and commission rate, loads accounts, builds the two symbol/instrument-id maps,
 * and then starts the live feed and polling. Later requests send the session key through
 * buildHeaders and resolve symbols through those maps. pollPositionsAndOrders rebuilds positions
 * and passes each order id to updateOrder2, which compares server state with the OrderDirectory
 * entry. placeOrder, modifyOrder and cancelOrder push changes and add ids to pendingOrderIds,
 * which updateOrder2 skips.
 */
package tordaria;

import com.melsanex.common.MWException;
import com.melsanex.common.Scheduler;
import com.melsanex.common.Util;
import com.melsanex.common.util.HttpResult;
import com.melsanex.common.util.HttpUtil;
import com.melsanex.common.util.UrlUtil;
import com.melsanex.platform.common.ConnectionErrorCode;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.Positions;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.BarDataRequest;
import com.melsanex.platform.service.BaseOrderHandler;
import com.melsanex.platform.service.ConnectionConfig;
import com.melsanex.platform.service.DataStartLookup;
import com.melsanex.platform.service.srvc.BaseService;

import app.AppDefaults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bars.Bar2;
import bars.BaseBar;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class TordaRiaService extends BaseService {
	/**
	 * Both base URLs can be overridden through system properties; getBaseUrl chooses between them
	 * on the development flag, so every endpoint is built by appending a path to one of these.
	 */
	static final String ioBaseUrl = System.getProperty("tordaria.dev.url", "https://api.tordaria.io/v1/");
	static final String netBaseUrl = System.getProperty("tordaria.url", "https://api.tordaria.net/v1/");

	/**
	 * Timeouts are in milliseconds: 30000 for the default and for requests, 15000 for the short
	 * one. Login doubles the default, so it waits up to 60000.
	 */
	public static final int defaultTimeout = 30 * 1000;
	public static final int shortTimeout = 15 * 1000;
	public static final int requestTimeout = 30 * 1000;

	public TordaRiaService() {
		super(new ConnectionSettings());
		// The live feed is created here but only scheduled once login has fully succeeded.
		liveFeed = new LiveFeed(this);
		pollInterval = 500;
	}

	@Override
	public BaseOrderHandler createOrderHandler(MWOrder order) {
		return new OrderHandler(this, order, this);
	}

	String getBaseUrl() {
		return AppDefaults.isDevelopment() ? ioBaseUrl : netBaseUrl;
	}

	@Override
	public boolean login(ConnectionConfig config, boolean testConnection) throws MWException {
		String loginUrl = getBaseUrl() + "userSessions";
		setLoginName(config.getUsername());

		// The body is built as text. Username and password go through JSONObject.quote, which adds
		// the surrounding quotes and escapes quote and backslash characters inside them.
		String json = "{\n" +
			"\"appTypeID\": \"27\",\n" +
			"\"appVersion\": \"6.8.6\",\n" +
			"\"languageID\": \"en_US\",\n" +
			"\"osType\": \"" + System.getProperty("os.name") + "\",\n" +
			"\"osVersion\": \"" + System.getProperty("os.version") + "\",\n" +
			"\"scrRes\": \"1920x1200\",\n" +
			"\"username\": " + JSONObject.quote(config.getUsername()) + ",\n" +
			"\"password\": " + JSONObject.quote(config.getPassword()) + ",\n" +
			"\"guest\": false\n}";

		String resp = "";
		try {
			HttpResult hr = HttpUtil.postForResult(loginUrl, null, json, "application/json", defaultTimeout * 2);
			resp = hr.getContent();
			int code = hr.getStatusCode();
			// A 404 is reported as invalid credentials. Any other non-200 code is reported with
			// the status code and response body so the caller can show both.
			if (code == 404) throw new MWException(ConnectionErrorCode.E_DW_LOGIN_INVALID_CREDENTIALS);
			if (code != 200) throw new MWException(ConnectionErrorCode.E_DW_LOGIN_ERROR1, code, resp);

			// A connection test stops once the credentials are accepted. It stores no session,
			// loads nothing and starts neither feed nor polling.
			if (testConnection) return true;

			JSONObject jsonObj = new JSONObject(resp);

			userId = jsonObj.str("userID");
			sessionKey = jsonObj.str("sessionKey");
			// The commission rate is kept as the fallback commission for orders whose own
			// commission field is zero or negative.
			commissionRate = jsonObj.getDouble("commissionRate");

			JSONArray accounts = jsonObj.getJSONArray("accounts");
			loadAccounts3(accounts);

			// load all the instruments
			resp = HttpUtil.getBody(getBaseUrl() + "instruments", buildHeaders(), null, requestTimeout);
			// Each instrument is entered in both directions. A symbol or id that appears twice
			// keeps the value from its last occurrence.
			JSONArray instruments = new JSONArray(resp);
			for (int i = 0; i < instruments.length(); i++) {
				JSONObject jobj = instruments.getJSONObject(i);
				symbolToInstrumentId.put(jobj.str("symbol"), jobj.str("instrumentID"));
				instrumentIdToSymbol.put(jobj.str("instrumentID"), jobj.str("symbol"));
			}
		}
		catch (MWException ex) {
			// Platform exceptions are rethrown unchanged so their specific codes reach the caller.
			// Anything else is logged with the last response and wrapped as a generic login error.
			throw ex;
		}
		catch (Exception ex) {
			Util.log.warning(resp);
			ex.printStackTrace();
			throw new MWException(ConnectionErrorCode.E_DW_LOGIN_ERROR2, Util.getMessage(ex));
		}

		// Connected state is set only after accounts and instruments have loaded. The feed is
		// scheduled and listeners are notified before polling starts.
		connected = true;
		Scheduler.schedule(liveFeed);
		fireConnected();
		startPolling();
		return true;
	}

	@Override
	public void disconnect() {
		stopPolling();
		connected = false;
		fireDisconnected();
	}

	@Override
	public void refreshAccounts() {
		// If the response does not parse as an array, the exception is printed and the current
		// accounts stay as they were, because loadAccounts3 is never reached.
		String resp = HttpUtil.getBody(getBaseUrl() + "users/" + userId + "/accounts", buildHeaders(), null, requestTimeout);
		try {
			JSONArray accounts = new JSONArray(resp);
			loadAccounts3(accounts);
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Replaces the whole account list. clearAccounts runs first, so the list holds only what this
	 * array yields. A failing entry is logged and skipped so the others still load, and
	 * accounts-updated fires once even when the array is empty.
	 */
	void loadAccounts3(JSONArray accounts) {
		clearAccounts();
		for (int i = 0; i < accounts.length(); i++) {
			try {
				JSONObject account = accounts.getJSONObject(i);

				Account acct = new Account(account.str("accountID"));
				acct.setUseAccountName(true);
				acct.setAccountName(account.str("accountNo"));
				acct.setCashBalance(account.getDouble("cash"));
				// The numeric type is kept as a string. placeOrder and modifyOrder send it back
				// unchanged as accountType.
				acct.setType(account.getInt("accountType") + "");
				// Type 1 becomes Practice and 2 becomes Live. Status codes 1, 2, 3 and 9 get
				// names. Any other value is labelled Unknown rather than failing the account.
				switch (account.getInt("accountType")) {
					case 1: acct.setTypeDesc("Practice"); break;
					case 2: acct.setTypeDesc("Live"); break;
					default: acct.setTypeDesc("Unknown");
				}
				switch (account.getInt("status")) {
					case 1: acct.setStatus("Pending"); break;
					case 2: acct.setStatus("Open"); break;
					case 3: acct.setStatus("Open no new trades"); break;
					case 9: acct.setStatus("Closed"); break;
					default: acct.setStatus("Unknown");
				}
				acct.setMarginRate(account.getDouble("margin"));
				acct.setBaseCurrency(account.str("currencyID"));
				acct.setLongOnly(account.is("longOnly"));
				acct.setInterestFree(account.is("interestFree"));
				acct.setFreeTradeBalance(account.getInt("freeTradeBalance"));
				addAccount(acct);
			}
			catch (Exception ex) {
				Util.log.warning("DWService::loadAccounts() error loading accounts: " + Util.getMessage(ex));
				ex.printStackTrace();
			}
		}
		fireAccountsUpdated();
	}

	@Override
	public void refreshOrders() {
		// Neither refresh fetches directly; both only ask the polling loop to run
		// pollPositionsAndOrders soon.
		requestPoll();
	}

	@Override
	public void refreshAllOrders() {
		requestPoll();
	}

	@Override
	public boolean pollPositionsAndOrders() {
		// One header map is shared by every account request in this poll.
		Map headers = buildHeaders();
		List<Position> positions = new ArrayList<Position>();
		// Account ids are copied first so the loop runs over a fixed list even if accounts are
		// reloaded during the network calls.
		List<String> accountIds = new ArrayList<String>();
		for (Account acct : getAccounts()) {
			accountIds.add(acct.getAccountID());
		}

		for (String accountId : accountIds) {
			HttpResult hr = HttpUtil.getForResult(getBaseUrl() + "users/" + userId + "/accounts/" + accountId, headers, null, requestTimeout);
			// A failed account fetch skips that account entirely, including the order directory
			// check below, and its positions are not recreated at the end of the poll.
			if (!hr.isSuccess()) {
				Util.log.warning("DWService::loadAccounts() error loading orders for account: " + accountId + " error code: " + hr.getStatusCode());
				Util.log.warning(hr.getContent());
				continue;
			}

			List<String> orderIds = new ArrayList<String>();
			try {
				JSONObject json = new JSONObject(hr.getContent());
				JSONArray arr = json.getJSONArray("positions");
				for (int i = 0; i < arr.length(); i++) {
					JSONObject pobj = arr.getJSONObject(i);
					String symbol = getSymbol2(pobj.str("instrumentID"));
					MWInstrument found = findInstrument(symbol, null, null, null);
					if (found == null) {
						Util.log.warning("DWService::doPollOrders() instrument not found for symbol: " + symbol);
						continue;
					}
					MWInstrument instrument = MWInstrument.create(found);
					LiveTicker t = LiveTicker.get(instrument);

					int qty = pobj.getInt("openQty");
					// The average price is cost basis over open quantity, taken before the sign is
					// applied. For example, a cost basis of 1500 over 10 gives 150.
					float avgPrice = (float) (pobj.getDouble("costBasis") / qty);
					String side = pobj.str("side");
					// Side B keeps the quantity positive. Any other side makes it negative, which
					// marks a short.
					if (Util.compareIgnoreCase(side, "B")) qty = Math.abs(qty);
					else qty = -1 * Math.abs(qty); // short

					if (qty == 0) continue;

					// The position id joins account and symbol, so account A1 holding XYZ gives
					// "A1:XYZ" and one position exists per symbol per account.
					String posId = accountId + ":" +  symbol;
					Position p = new Position(posId, accountId, "", t, qty != 0, getServiceInfo());
					// For options the per-contract price is divided by the contract size, which
					// defaults to 100. For example, 250 with no size set becomes 2.5.
					if (instrument.isOption()) {
						int contractSize = 100;
						if (instrument.getContractSize() > 0)
							contractSize = instrument.getContractSize();
						avgPrice /= (float) contractSize;
					}
					p.setAvgPrice(avgPrice);
					p.setQuantity(qty);
					// Unrealized P&L and market value are recomputed only after price and quantity
					// are set, because both depend on them.
					p.updateUnrealizedPnL();
					p.updateMarketValue();
					positions.add(p);
				}

				// Order ids are collected without duplicates. Each is fetched on its own below.
				arr = json.getJSONArray("orders");
				for (int i = 0; i < arr.length(); i++) {
					JSONObject order = arr.getJSONObject(i);
					String orderId = order.str("orderID");
					if (!orderIds.contains(orderId)) orderIds.add(orderId);
				}
			}
			catch (Exception ex) {
				// If parsing fails partway, positions already parsed are kept and the directory
				// check below still runs for this account.
				Util.log.warning("DWService::doPollOrders() " + Util.getMessage(ex) + " content:" + hr.getContent());
				ex.printStackTrace();
			}

			// also check any open orders in the order directory that are not part of the open orders response
			for (MWOrder o : OrderDirectory.getOpenOrders()) {
				// Open orders the directory holds for this account but the response no longer
				// lists are added, so their final status, such as filled or canceled, is fetched
				// and applied.
				if (!Util.compare(accountId, o.getAccountID())) continue;
				if (orderIds.contains(o.getOrderId())) continue;
				orderIds.add(o.getOrderId());
			}

			for (String orderId : orderIds) {
				updateOrder2(accountId, orderId);
			}
		}
		// Positions are cleared and recreated only after every account is processed, so listeners
		// see one rebuild per poll rather than partial lists.
		clearPositions();
		for (Position p : positions) {
			Positions.created(p);
		}
		return true;
	}

	boolean updateOrder2(String accountId, String orderId) {
		// Orders being modified or canceled are left alone so a poll does not overwrite changes
		// still in flight.
		if (pendingOrderIds.contains(orderId)) return true;

		try {
			String url = getBaseUrl() + "orders/" + UrlUtil.encode(orderId);
			String json = "";
			// Tries up to 10 times, sleeping 500 ms after each failed attempt, so an order that
			// never answers costs about 5 s plus the request times.
			for (int i = 0; i < 10; i++) {
				HttpResult hr = HttpUtil.getForResult(url, buildHeaders(), null, requestTimeout);
				if (hr.isSuccess()) {
					json = hr.getContent();
					break;
				}
				Thread.sleep(500);
			}
			if (Util.isEmpty(json)) {
				// With no successful response the order is cancelled in the directory. This is the
				// only path that returns false.
				Util.log.warning("DWService::updateOrder() no response for order: " + orderId + " removing order");
				OrderDirectory.cancelOrder(orderId);
				return false;
			}

			JSONObject o = new JSONObject(json);

			OrderType type = convertOrderType2(o.str("ordType"));
			OrderStatus os = convertOrderStatus2(o.str("ordStatus"));
			// BUSTED and STOPPED are both handled as rejections. Through convertOrderStatus2 these
			// come from codes 7, 8 and H.
			boolean rejected = Util.in(os, OrderStatus.BUSTED, OrderStatus.STOPPED);
			OrderAction oa = convertOrderAction2(o.str("side"));
			String symbol = getSymbol2(o.str("instrumentID"));
			MWInstrument found = findInstrument(symbol, null, null, null);
			// An unknown instrument leaves the order untouched but still reports success.
			if (found == null) {
				Util.log.warning("DWService::updateOrder() instrument not found for symbol: " + symbol);
				return true;
			}
			MWInstrument instrument = MWInstrument.create(found);

			MWOrder order = OrderDirectory.findOrder(orderId);
			boolean isNew = order == null;
			if (isNew) {
				// Orders the directory has never seen are ignored if they are already canceled,
				// expired or rejected, so finished orders do not appear as new entries.
				if (Util.in(os, OrderStatus.CANCELED, OrderStatus.EXPIRED) || rejected)
					return true;
				order = new MWOrder(accountId, orderId, LiveTicker.get(instrument), oa, type, os);
			}

			// A rejection sets the reject fields and notifies the directory, then returns before
			// any quantity or price fields are read.
			if (rejected) {
				order.setRejected(true);
				order.setRejectCode("REJECTED");
				order.setRejectReason(o.str("ordRejReason"));
				OrderDirectory.orderRejected(orderId);
				return true;
			}

			int qty = o.getInt("orderQty");
			int remaining = o.getInt("leavesQty");
			int filled = o.getInt("cumQty");
			TIF tif = convertTif(o.str("timeInForce"));
			long orderDate = parseTime(o.str("createdWhen"));
			// The fill time defaults to the creation time and is replaced only when an execution
			// time is present.
			long fillTime = orderDate;
			if (!Util.isEmpty(o.str("executedWhen"))) {
				fillTime = parseTime(o.str("executedWhen"));
			}

			// Limit and stop prices are rounded by the instrument before they are compared with
			// the stored values below.
			float limit = instrument.round(o.getFloat("limitPrice"));
			float stop = instrument.round(o.getFloat("price"));
			double netAmt = o.getDouble("grossTradeAmt");
			float avgFillPrice = o.getFloat("lastPx");
			// The average fill price is gross amount over cumulative quantity when both are
			// non-zero. For example, 1000.5 over 10 gives 100.05; otherwise the last price is
			// used.
			if (netAmt != 0 && filled > 0) {
				avgFillPrice = (float)(netAmt / (double)filled);
			}
			float lastPx = o.getFloat("lastPx");

			double commission = o.getDouble("commission");
			if (commission <= 0) commission = commissionRate;

			// An order counts as changed when its TIF, quantity, status, limit or stop differs
			// from what the directory holds.
			boolean changed = 
				(tif != order.getTif()) ||
				(qty != order.getQuantity()) ||
				(os != order.getStatus()) ||
				(limit != order.getLimitPrice()) ||
				(stop != order.getStopPrice());

			// Fill fields are compared only for filled or partially filled orders, since those are
			// the only statuses that write them below.
			if (!changed && (os == OrderStatus.FILLED || os == OrderStatus.PARTIALLY_FILLED))
				changed = !(avgFillPrice == order.getAvgFillPrice() && remaining == order.getRemaining() && filled == order.getFilled());

			// Existing orders with no change stop here without events. New orders always go on to
			// be created.
			if (!changed && !isNew) return true;

			// update the order
			order.setTif(tif);
			order.setTicket(o.str("orderNo"));
			order.setOrderDate(new Date(orderDate));
			order.setQuantity(qty);
			order.setStatus(os);
			order.setRejected(rejected);
			order.setCommission(commission);

			// Only LMT orders take the limit price and only STP orders take the stop as aux price;
			// MKT and STPLMT set neither here.
			switch (order.getType()) {
				case LMT: order.setLimitPrice(limit); break;
				case STP: order.setAuxPrice(stop); break;
			}

			switch (order.getStatus()) {
				case PARTIALLY_FILLED:
					order.setLastFillPrice(lastPx);
					order.setAvgFillPrice(avgFillPrice);
					order.setRemaining(remaining);
					order.setFilled(filled);
					order.setLastFillTime(fillTime);
					order.discardChanges();
					// A partial fill either creates the order or reports a modification, and
					// always requests an account refresh because cash has moved.
					if (isNew) OrderDirectory.createOrder(order);
					else OrderDirectory.orderModified(order.getOrderId());
					requestAccountRefresh();
					return true;

				case CANCELED:
				case EXPIRED:
					order.discardChanges();
					// Canceled and expired orders are removed through the directory. New ones
					// never reach here because they returned earlier.
					OrderDirectory.cancelOrder(order.getOrderId());
					return true;

				case FILLED:
					order.setLastFillPrice(lastPx);
					order.setAvgFillPrice(avgFillPrice);
					order.setRemaining(0);
					order.setFilled(filled);
					order.setLastFillTime(fillTime);
					order.discardChanges();
					// The directory is told of the fill before it is recorded with the cumulative
					// filled quantity.
					OrderDirectory.orderFilled(order.getOrderId());
					recordFill(order, filled);
					requestAccountRefresh();
					return true;
			}

			// Any other status, such as SUBMITTED or PENDING_CANCEL, is stored as created or
			// modified and an order update is fired.
			if (isNew) OrderDirectory.createOrder(order);
			else OrderDirectory.orderModified(order.getOrderId());
			fireOrderUpdated(order);
		}
		catch (Exception ex) {
			// Any failure is printed and the method still reports success.
			ex.printStackTrace();
		}

		return true;
	}

	@Override
	protected List searchInstruments(String symbol, String desc, InstrumentType instrumentType, String currency, String exchange, boolean strict) {
		List<MWInstrument> list = new ArrayList<MWInstrument>();

		// Symbol and name are both optional query parameters. With neither, the query is left
		// empty after the question mark.
		String url = getBaseUrl() + "instruments?";
		boolean first = true;
		if (!Util.isEmpty(symbol)) {
			url += "symbol=" + UrlUtil.encode(symbol);
			first = false;
		}

		if (!Util.isEmpty(desc)) {
			if (!first) url += "&";
			url += "name=" + UrlUtil.encode(desc);
		}

		String json = HttpUtil.getWithDefaultTimeout(url, buildHeaders(), null);
		try {
			JSONArray arr = new JSONArray(json);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject jo = arr.getJSONObject(i);
				String sym = jo.str("symbol");
				String instrId = jo.str("instrumentID");
				String name = jo.str("name");
				String inst = "";
				if (jo.has("exchangeID")) {
					inst = jo.str("exchangeID");
				}
				// Exchange defaults to empty and currency to USD when the response omits them.
				String curr = "USD";
				if (jo.has("currencyID")) {
					curr = jo.str("currencyID");
				}

				// Every result is treated as a stock, so any request for another instrument type
				// filters out all results.
				InstrumentType instType = InstrumentType.STOCK;

				// Filter on type, currency and exchange
				if (instrumentType != null && instrumentType != instType) continue;
				// The currency and exchange filters apply only when both the requested value and
				// the result value are non-empty.
				if (!Util.isEmpty(curr) && !Util.isEmpty(currency) && !Util.compare(currency, curr)) continue;
				if (!Util.isEmpty(inst) && !Util.isEmpty(exchange) &&  !Util.compare(exchange, inst)) continue;

				// Found symbols are added to the symbol-to-id map only. The reverse map is not
				// updated.
				synchronized (symbolToInstrumentId) {
					symbolToInstrumentId.put(sym, instrId);
				}
				MWInstrument inst1 = MWInstrument.getStrict(sym, getServiceType());
				if (inst1 != null) {
					// An already known instrument is updated only when the response has a
					// non-empty name that differs from its description; otherwise it is returned
					// as it is.
					if (Util.isEmpty(name) || Util.compare(name, inst1.getDescription()));
					else {
						inst1.setSourceDescription(name);
						if (!Util.isEmpty(inst)) inst1.setExchange(inst);
						MWInstrument.update(inst1);
					}
				} else {
					inst1 = new MWInstrument(sym, instType, inst, curr, getServiceInfo());
					// New instruments get a fixed minimum tick of 0.01.
					inst1.setMinTick(0.01);
					inst1.setSourceDescription(name);
				}
				list.add(inst1);				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return list;
	}

	@Override
	public List getHistoricalData2(BarDataRequest req, long startTime, long endTime) {
		List<Bar2> list = new ArrayList<Bar2>();
		MWInstrument instrument = req.getInstrument();
		int barSize = req.getInterval();
		String symbol = instrument.getHistoricalSymbol(getServiceType());
		String instrId = getInstrumentId(symbol);
		// An unmapped symbol returns an empty list without making a request.
		if (Util.isEmpty(instrId)) {
			Util.log.warning("DWService::getHistoricalData() unmapped symbol: " + symbol);
			return list;
		}

		String url = getBaseUrl() + "bars?instrumentID=" + instrId;
		// Bar sizes 1, 5, 30 and 120 map to the listed compression codes. Any other size sends
		// "0".
		String interval = "0";
		if (barSize == 1) {
			interval = "1";
		} else if (barSize == 5) {
			interval = "4";
		} else if (barSize == 30) {
			interval = "8";
		} else if (barSize == 120) {
			interval = "102";
		}

		url += "&compression=" + interval;
		// Start and end go through formatTime as UTC seconds-precision timestamps.
		url += "&dateStart=" + formatTime(startTime);
		url += "&dateEnd=" + formatTime(endTime);
		String json = HttpUtil.getWithDefaultTimeout(url, buildHeaders(), null);

		try {
			JSONObject jobj = new JSONObject(json);
			String data = jobj.str("data");
			// Bars are separated by '|' and fields by ','. Each line holds time, open, high, low,
			// close and volume, in that order.
			List<String> lines = Util.tokenize(data, '|');
			if (Util.isEmpty(lines)) return list;

			BarSize bs = BarSize.getBarSize(barSize);
			for (String line : lines) {
				List<String> v = Util.tokenize(line, ',');
				long time = parseTime(v.get(0));
				float o = instrument.round(Util.toFloat(v.get(1)));
				float h = instrument.round(Util.toFloat(v.get(2)));
				float l = instrument.round(Util.toFloat(v.get(3)));
				float c = instrument.round(Util.toFloat(v.get(4)));
				long vol = Util.toLong(v.get(5));
				// The text order is open, high, low, close, but the bar constructor takes high,
				// low, open, close, so the arguments are reordered here.
				Bar2 b = new BaseBar(bs, time, h, l, o, c, vol);
				// Bars that fail the instrument's validity check are dropped.
				if (b.isValid(instrument)) 
					list.add(b);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// The data-start lookup is updated with whatever was collected, even an empty list.
		DataStartLookup.update(list);
		return list;
	}

	@Override
	public void placeOrder(MWOrder order) throws MWException {
		MWInstrument instrument = order.getAcctInstrument();
		String symbol = instrument.getSymbol(getServiceType());

		String url = getBaseUrl() + "orders";
		String json = "";
		Account acct = order.getAccount();
		try {
			JSONObject jobj = new JSONObject();
			jobj.put("accountID", acct.getAccountID());
			jobj.put("accountNo", acct.getAccountName());
			jobj.put("userID", userId);
			jobj.put("accountType", acct.getType());
			jobj.put("ordType", toApiOrderType(order.getType()));
			jobj.put("side", order.isBuy() ? "B" : "S");
			jobj.put("instrumentID", getInstrumentId(symbol));
			// The adjusted quantity is rounded to the nearest whole unit and sent as a string.
			jobj.put("orderQty", "" + Math.round(order.getAdjustedQuantity()));
			jobj.put("comment", "");
			// The limit goes with limit orders and the stop price with stop orders; a stop-limit
			// order carries both.
			if (order.isLimit()) jobj.put("limitPrice", instrument.formatValue(order.getAdjustedLimitPrice()));
			// A stop-limit order carries both a limit and a stop price. isLimit and isStop decide
			// which of the two are sent.
			if (order.isStop()) jobj.put("price", instrument.formatValue(order.getAdjustedAuxPrice()));
			json = jobj.toString();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		String resp = HttpUtil.postBody(url, buildHeaders(), json, "application/json", requestTimeout);
		// An empty reply and a reply without an order id are both reported as an order timeout.
		if (Util.isEmpty(resp)) throw new MWException(ConnectionErrorCode.E_ORDER_TIMEOUT, order.getOrderId(), symbol);

		try {
			JSONObject jobj = new JSONObject(resp);
			String orderId = jobj.str("orderID");
			if (Util.isEmpty(orderId)) throw new MWException(ConnectionErrorCode.E_ORDER_TIMEOUT, order.getOrderId(), symbol);	

			// lookup the order
			String query = getBaseUrl() + "orders/" + UrlUtil.encode(orderId);
			String oresp = "";
			// The same retry as updateOrder2 applies: up to 10 attempts with 500 ms between
			// failures before the order is reported as timed out.
			for (int i = 0; i < 10; i++) {
				HttpResult hr = HttpUtil.getForResult(query, buildHeaders(), null, requestTimeout);
				if (hr.isSuccess()) {
					oresp = hr.getContent();
					break;
				}
				Thread.sleep(500);
			}
			if (Util.isEmpty(oresp)) throw new MWException(ConnectionErrorCode.E_ORDER_TIMEOUT, order.getOrderId(), symbol);

			JSONObject o = new JSONObject(oresp);
			// The order takes the server's id in the directory before its status is applied, so
			// the directory calls below use the new id.
			OrderDirectory.assignNewOrderId(order, orderId);
			OrderStatus status = convertOrderStatus2(o.str("ordStatus"));
			order.setStatus(status);
			order.setTicket(o.str("orderNo"));
			order.setRejectReason(o.str("ordRejReason"));
			// Only BUSTED counts as a rejection at placement, while updateOrder2 also treats
			// STOPPED as one.
			order.setRejected(status == OrderStatus.BUSTED);
			if (order.isRejected()) {
				order.setRejectCode("REJECTED");
				OrderDirectory.orderRejected(orderId);
				throw new MWException(ConnectionErrorCode.E_PLACE_ORDER, order.getRejectReason());
			}

			int remaining = o.getInt("leavesQty");
			int filled = o.getInt("cumQty");
			long fillTime = parseTime(o.str("createdWhen"));
			if (!Util.isEmpty(o.str("executedWhen"))) {
				fillTime = parseTime(o.str("executedWhen"));
			}

			double netAmt = o.getDouble("grossTradeAmt");
			float avgFillPrice = o.getFloat("lastPx");
			if (netAmt != 0 && filled > 0) {
				avgFillPrice = (float)(netAmt / (double)filled);
			}
			float lastPx = o.getFloat("lastPx");

			// handle possible fill
			order.commitChanges();
			order.setTif(convertTif(o.str("timeInForce")));

			double commission = o.getDouble("commission");
			if (commission <= 0) commission = commissionRate;
			order.setCommission(commission);

			// A partial fill sets fill fields and falls through to the modified event. Canceled
			// and expired orders are removed, and full fills are recorded and return early.
			switch (order.getStatus()) {
				case PARTIALLY_FILLED:
					order.setLastFillPrice(lastPx);
					order.setAvgFillPrice(avgFillPrice);
					order.setRemaining(remaining);
					order.setFilled(filled);
					order.setLastFillTime(fillTime);
					requestAccountRefresh();
					break;

				case CANCELED:
				case EXPIRED:
					order.discardChanges();
					OrderDirectory.cancelOrder(order.getOrderId());
					return;

				case FILLED:
					order.setLastFillPrice(lastPx);
					order.setAvgFillPrice(avgFillPrice);
					order.setRemaining(0);
					order.setFilled(filled);
					order.setLastFillTime(fillTime);
					OrderDirectory.orderFilled(order.getOrderId());
					recordFill(order, filled);
					requestAccountRefresh();
					return;
			}

			OrderDirectory.orderModified(order.getOrderId());
			fireOrderUpdated(order);
		}
		catch (MWException ex) {
			// Platform exceptions pass through unchanged. Any other failure is wrapped as a
			// placement error.
			throw ex;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new MWException(ConnectionErrorCode.E_PLACE_ORDER, Util.getMessage(ex));
		}
	}

	@Override
	public void modifyOrder(MWOrder order) throws MWException {
		String orderId = order.getOrderId();
		// The id is marked pending before anything is sent so polling cannot change the order
		// midway. Each failure path below removes it again.
		pendingOrderIds.add(orderId); // prevent duplicate updates

		// Step 1: cancel the order
		try {
			String url = getBaseUrl() + "orders/" + UrlUtil.encode(orderId);
			HttpResult hr = HttpUtil.deleteForResult(url, buildHeaders(), null, requestTimeout);

			String json = hr.getContent();
			if (Util.isEmpty(json)) throw new MWException(ConnectionErrorCode.E_ORDER_TIMEOUT, order.getOrderId(), order.getAcctInstrument().getSymbol(getServiceType()));

			String error = "";
			try {
				JSONObject jobj = new JSONObject(json);
				// A non-empty message field in the delete reply counts as a failure, and so does a
				// reply that does not parse.
				error = jobj.str("message");
			}
			catch (Exception ex) {
				throw new MWException(ConnectionErrorCode.E_MODIFY_ORDER, Util.getMessage(ex));
			}

			if (!Util.isEmpty(error)) throw new MWException(ConnectionErrorCode.E_MODIFY_ORDER, error);
		} 
		catch (MWException ex) {
			pendingOrderIds.remove(orderId);
			throw ex;
		}

		// Step 2: submit the new order
		MWInstrument instrument = order.getAcctInstrument();
		String symbol = instrument.getSymbol(getServiceType());

		String url = getBaseUrl() + "orders";
		String json = "";
		Account acct = order.getAccount();
		try {
			JSONObject jobj = new JSONObject();
			jobj.put("accountID", acct.getAccountID());
			jobj.put("accountNo", acct.getAccountName());
			jobj.put("userID", userId);
			jobj.put("accountType", acct.getType());
			jobj.put("ordType", toApiOrderType(order.getType()));
			jobj.put("side", order.isBuy() ? "B" : "S");
			jobj.put("instrumentID", getInstrumentId(symbol));
			jobj.put("orderQty", "" + Math.round(order.getAdjustedQuantity()));
			jobj.put("comment", "");
			if (order.isLimit()) jobj.put("limitPrice", instrument.formatValue(order.getAdjustedLimitPrice()));
			if (order.isStop()) jobj.put("price", instrument.formatValue(order.getAdjustedAuxPrice()));
			json = jobj.toString();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		String resp = HttpUtil.postBody(url, buildHeaders(), json, "application/json", requestTimeout);
		if (Util.isEmpty(resp)) {
			pendingOrderIds.remove(orderId);
			throw new MWException(ConnectionErrorCode.E_ORDER_TIMEOUT, order.getOrderId(), symbol);
		}

		try {
			JSONObject jobj = new JSONObject(resp);
			String orderId2 = jobj.str("orderID");
			if (Util.isEmpty(orderId2)) throw new MWException(ConnectionErrorCode.E_ORDER_TIMEOUT, order.getOrderId(), symbol);	

			// lookup the order
			String query = getBaseUrl() + "orders/" + UrlUtil.encode(orderId2);
			String oresp = "";
			for (int i = 0; i < 10; i++) {
				HttpResult hr = HttpUtil.getForResult(query, buildHeaders(), null, requestTimeout);
				if (hr.isSuccess()) {
					oresp = hr.getContent();
					break;
				}
				Thread.sleep(500);
			}
			if (Util.isEmpty(oresp)) throw new MWException(ConnectionErrorCode.E_ORDER_TIMEOUT, order.getOrderId(), symbol);

			JSONObject o = new JSONObject(oresp);
			// The order takes the replacement's server id. The old id stays in pendingOrderIds.
			OrderDirectory.assignNewOrderId(order, orderId2);
			OrderStatus status = convertOrderStatus2(o.str("ordStatus"));
			order.setStatus(status);
			order.setTicket(o.str("orderNo"));
			order.setRejectReason(o.str("ordRejReason"));
			order.setRejected(status == OrderStatus.BUSTED);
			if (order.isRejected()) {
				order.setRejectCode("REJECTED");
				OrderDirectory.orderRejected(orderId2);
				throw new MWException(ConnectionErrorCode.E_PLACE_ORDER, order.getRejectReason());
			}

			int remaining = o.getInt("leavesQty");
			int filled = o.getInt("cumQty");
			long fillTime = parseTime(o.str("createdWhen"));
			if (!Util.isEmpty(o.str("executedWhen"))) {
				fillTime = parseTime(o.str("executedWhen"));
			}

			double netAmt = o.getDouble("grossTradeAmt");
			float avgFillPrice = o.getFloat("lastPx");
			if (netAmt != 0 && filled > 0) {
				avgFillPrice = (float)(netAmt / (double)filled);
			}
			float lastPx = o.getFloat("lastPx");

			// handle possible fill
			order.commitChanges();
			order.setTif(convertTif(o.str("timeInForce")));

			double commission = o.getDouble("commission");
			if (commission <= 0) commission = commissionRate;
			order.setCommission(commission);

			switch (order.getStatus()) {
				case PARTIALLY_FILLED:
					order.setLastFillPrice(lastPx);
					order.setAvgFillPrice(avgFillPrice);
					order.setRemaining(remaining);
					order.setFilled(filled);
					order.setLastFillTime(fillTime);
					requestAccountRefresh();
					break;

				case CANCELED:
				case EXPIRED:
					order.discardChanges();
					OrderDirectory.cancelOrder(order.getOrderId());
					return;

				case FILLED:
					order.setLastFillPrice(lastPx);
					order.setAvgFillPrice(avgFillPrice);
					order.setRemaining(0);
					order.setFilled(filled);
					order.setLastFillTime(fillTime);
					OrderDirectory.orderFilled(order.getOrderId());
					recordFill(order, filled);
					requestAccountRefresh();
					return;
			}

			OrderDirectory.orderModified(order.getOrderId());
			fireOrderUpdated(order);
		}
		catch (MWException ex) {
			// Every failure after the cancel clears the pending mark, including rejection and
			// timeout of the replacement.
			pendingOrderIds.remove(orderId);
			throw ex;
		}
		catch (Exception ex) {
			pendingOrderIds.remove(orderId);
			ex.printStackTrace();
			throw new MWException(ConnectionErrorCode.E_MODIFY_ORDER, Util.getMessage(ex));
		}
	}

	@Override
	@SneakyThrows
	public void cancelOrder(MWOrder order) {
		String orderId = order.getOrderId();
		pendingOrderIds.add(orderId); // prevent duplicate update

		try {
			String url = getBaseUrl() + "orders/" + UrlUtil.encode(orderId);
			HttpResult hr = HttpUtil.deleteForResult(url, buildHeaders(), null, requestTimeout);

			String json = hr.getContent();
			// An empty delete reply is a timeout. A reply with a message, or one that does not
			// parse, is a cancel error.
			if (Util.isEmpty(json)) throw new MWException(ConnectionErrorCode.E_ORDER_TIMEOUT, order.getOrderId(), order.getAcctInstrument().getSymbol(getServiceType()));

			String error = "";
			try {
				JSONObject jobj = new JSONObject(json);
				error = jobj.str("message");
			}
			catch (Exception ex) {
				throw new MWException(ConnectionErrorCode.E_CANCEL_ORDER, order.getOrderId(), Util.getMessage(ex));
			}

			if (!Util.isEmpty(error)) throw new MWException(ConnectionErrorCode.E_CANCEL_ORDER, error);
			// The directory is updated only after the server accepts the cancel.
			OrderDirectory.cancelOrder(orderId);
		} 
		catch (MWException ex) {
			// Only platform exceptions clear the pending mark before being rethrown.
			pendingOrderIds.remove(orderId);
			throw ex;
		}
	}

	/**
	 * A new map is built on every call. The session header is added only once login has stored a
	 * key; the JSON content-type and accept headers are always set.
	 */
	Map buildHeaders() {
		Map headers = new LinkedHashMap();
		if (!Util.isEmpty(sessionKey))
			headers.put("x-mysolomeo-session-key", sessionKey);
		headers.put("Content-Type", "application/json");
		headers.put("Accept", "application/json");
		return headers;
	}

	public OrderType convertOrderType2(String orderType) {
		// Codes 1 to 4 map to market, limit, stop and stop-limit. Comparison ignores case, and any
		// other code logs a warning and becomes market.
		if (Util.compareIgnoreCase(orderType, "1")) {
			return OrderType.MKT;
		}
		if (Util.compareIgnoreCase(orderType, "2")) {
			return OrderType.LMT;
		}
		if (Util.compareIgnoreCase(orderType, "3")) {
			return OrderType.STP;
		}
		if (Util.compareIgnoreCase(orderType, "4")) {
			return OrderType.STPLMT;
		}
		Util.log.warning("DWService::convertOrderType() unknown type: " + orderType);
		return OrderType.MKT;
	}

	String toApiOrderType(OrderType type) {
		// This is the reverse of convertOrderType2. Any type outside these four is sent as market.
		switch (type) {
			case MKT: return "1";
			case LMT: return "2";
			case STP: return "3";
			case STPLMT: return "4";
		}
		return "1";
	}

	public OrderStatus convertOrderStatus2(String status) {
		switch (status) {
			case "0": return OrderStatus.SUBMITTED;
			case "1": return OrderStatus.PARTIALLY_FILLED;
			case "2": return OrderStatus.FILLED;
			case "3": return OrderStatus.CANCELED;
			case "4": return OrderStatus.CANCELED;
			case "5": return OrderStatus.SUBMITTED;
			case "6": return OrderStatus.PENDING_CANCEL;
			case "7": return OrderStatus.STOPPED;
			case "8": return OrderStatus.BUSTED;
			case "9": return OrderStatus.SUSPENDED;
			case "A": return OrderStatus.PENDING_NEW;
			case "B": return OrderStatus.CALCULATED;
			case "C": return OrderStatus.EXPIRED;
			case "D": return OrderStatus.SUBMITTED;
			case "E": return OrderStatus.PENDING_REPLACE;
			case "H": return OrderStatus.BUSTED;
			case "I": return OrderStatus.CANCELED;
			case "R": return OrderStatus.SUBMITTED;
		}
		Util.log.warning("DWService::convertOrderStatus() unmapped status: " + status);
		return OrderStatus.CANCELED;
	}

	public TIF convertTif(String tif) {
		// Empty becomes DAY and "1" becomes GTC. Any other non-empty code logs a warning and
		// becomes GTC.
		if (Util.isEmpty(tif)) return TIF.DAY;
		switch (tif) {
			case "0": return TIF.DAY;
			case "1": return TIF.GTC;
		}
		Util.log.warning("DWService::convertTIF() unmapped tif: " + tif);
		return TIF.GTC;
	}

	String toApiTif(TIF tif) {
		// Maps each platform TIF to a descriptive text name, with DAY as the fallback for any
		// other value.
		switch (tif) {
			case DAY: return "Day";
			case GTC: return "GoodTillCanceled";
			case GTD: return "GoodTillDate";
			case IOC: return "ImmediateOrCancel";
			case FOK: return "FillOrKill";
		}
		return "Day";
	}

	String getInstrumentId(String symbol) {
		// Returns null for a symbol the map does not hold. Callers treat an empty or null result
		// as unmapped.
		synchronized (symbolToInstrumentId) {
			return (String) symbolToInstrumentId.get(symbol);
		}
	}

	String getSymbol2(String instrumentId) {
		synchronized (instrumentIdToSymbol) {
			return (String) instrumentIdToSymbol.get(instrumentId);
		}
	}

	/**
	 * Holds ids with a modify or cancel in flight. updateOrder2 skips them.
	 */
	List pendingOrderIds = new ArrayList();
	LiveFeed liveFeed;

	String userId;
	String sessionKey;
	/**
	 * Filled at login. Used when an order reports a commission of zero or less.
	 */
	double commissionRate;

	/**
	 * Filled at login and by searchInstruments. Lookups lock the map itself while reading.
	 */
	Map symbolToInstrumentId = new HashMap();
	Map instrumentIdToSymbol = new HashMap();

	Map cache = Collections.synchronizedMap(new HashMap());

	/**
	 * A dot after the first character selects the millisecond format, as with a fraction such as
	 * .250 before the Z. A value that fails to parse is printed and gives 0.
	 */
	static long parseTime(String t) {
		try {
			// times with a fractional part use the millisecond format
			if (t.indexOf('.') > 0) {
				// SimpleDateFormat keeps internal state between calls, so each shared instance is
				// locked while in use.
				synchronized (isoDateTimeMillisFormat) {
					return isoDateTimeMillisFormat.parse(t).getTime();
				}
			}
			synchronized (isoDateTimeFormat) {
				return isoDateTimeFormat.parse(t).getTime();
			}
		}
		catch (Exception exc) {
			exc.printStackTrace();
		}
		return 0;
	}

	static String formatTime(long t) {
		// Always writes the seconds-precision form, without milliseconds.
		synchronized (isoDateTimeFormat) {
			return isoDateTimeFormat.format(new Date(t));
		}
	}

	String lastResponse;

	static OrderAction convertOrderAction2(String action) {
		// B and S map to buy and sell, ignoring case. Anything else logs a warning and becomes
		// buy.
		if (Util.compareIgnoreCase(action, "B")) {
			return OrderAction.BUY;
		} else if (Util.compareIgnoreCase(action, "S")) {
			return OrderAction.SELL;
		}
		Util.log.warning("DWService::convertOrderAction() unknown type: " + action);
		return OrderAction.BUY;
	}

	/**
	 * The Z is matched as a literal character. The static blocks set UTC so these times parse and
	 * format as UTC, not local time.
	 */
	private static SimpleDateFormat isoDateTimeMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	static {
		isoDateTimeMillisFormat.setTimeZone(Util.UTC);
	}

	private static SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	static {
		isoDateTimeFormat.setTimeZone(Util.UTC);
	}
}
