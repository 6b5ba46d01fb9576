/*
 * Bridges the platform to a broker over three channels: a FIX order session, a socket data session
 * for quotes and instrument lookups, and HTTP calls for a session token and for CSV history. login
 * opens the FIX session, then fetches the quote server, history server and token through
 * connectDataServer, then opens the data session, and only then publishes the FIX session in the
 * session field. placeOrder, cancelOrder and modifyOrder send a tag-to-value map, then wait on an
 * interned string key. handleMessage routes execution reports and rejects, which record text in
 * orderErrors and wake those waiters through notifyOrderWaiters. onDataMessage turns data-session
 * messages into quote updates and trade snapshots, and hands security definitions to
 * resolveInstrument through pendingLookups.
 */
package app.fix;

import com.melsanex.common.MWException;
import com.melsanex.common.Scheduler;
import com.melsanex.common.Util;
import com.melsanex.common.util.HttpUtil;
import com.melsanex.common.util.UrlUtil;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.ConnectionErrorCode;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Executions;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OptionInfo;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.Positions;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.service.AlertSnapshot;
import com.melsanex.platform.service.BarDataRequest;
import com.melsanex.platform.service.DataStartLookup;
import com.melsanex.platform.service.LoginInfo;
import com.melsanex.platform.service.QuoteUpdate;
import com.melsanex.platform.service.SymbolUtil;
import com.melsanex.platform.service.srvc.AbstractBrokerService;

import java.io.BufferedReader;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import bars.BaseBar;
import market.MarketTick;
import market.TickFactory;

import org.w3c.dom.Element;

import symbols.SymbolEntry;

/**
 * The fields connected and shuttingDown are not declared here, so they come from
 * AbstractBrokerService. The overrides below are the hooks that base class calls for login,
 * subscriptions, history and order routing.
 */
public class MBTradingService extends AbstractBrokerService {
	static final int MAX_RETRIES = 50;
	/**
	 * The FIX order connection. It is assigned only after both connections have started in login,
	 * and disconnectSession sets it back to null.
	 */
	FixConnection session;
	/**
	 * The socket connection to the quote server named by connectDataServer. It carries the "U",
	 * "H" and "S" requests and delivers messages to onDataMessage.
	 */
	SocketConnection dataSession;

	/**
	 * A running request number, incremented on each account-data request and each mass status
	 * request, so that every request sent carries a distinct id.
	 */
	int requestCounter = 1;
	String quoteServer, histServer, sessionToken;
	/**
	 * The token expiry in epoch milliseconds. Zero forces connectDataServer to fetch a new token
	 * instead of returning early.
	 */
	long sessionExpireTime;
	/**
	 * The time of the last account reload. isRefreshDue compares against it to throttle reloads to
	 * about one per second.
	 */
	long lastRefreshTime = 0;
	/**
	 * Orders already re-submitted once after a "not in acceptable state" rejection. onExecReport
	 * checks it so the same order is not retried twice in a row, and removes the order on its next
	 * report.
	 */
	List retryOrders = new ArrayList();
	/**
	 * Maps an account ID to the tag 217 value from its account message. Case "B" in handleMessage
	 * uses it to find every account that shares a link value.
	 */
	Map accountLinks = new HashMap();
	/**
	 * Status strings keyed by link value. Case "B" reads them to decide whether linked accounts
	 * need a fresh data request.
	 */
	Map accountStatuses = new HashMap();
	/**
	 * Security definition messages keyed by symbol. onDataMessage puts them here, and the
	 * resolveInstrument call waiting on that symbol removes them.
	 */
	Map pendingLookups = new HashMap();
	/**
	 * Reject text keyed by order tag, client id or reference id. The reject handlers write it, and
	 * the waiting sender removes and throws it. An entry that no waiter removes is cleared by
	 * resetState or any "x" message.
	 */
	Map orderErrors = new HashMap();
	/**
	 * Execution reports held during a batch, keyed by tag 10017. LinkedHashMap keeps first-arrival
	 * order even when a later report for the same id replaces the value, so the replay runs in the
	 * order the ids first appeared.
	 */
	Map bufferedReports = new LinkedHashMap();
	/**
	 * The nesting depth of "x" BEGIN/END markers. While it is above zero, execution reports are
	 * buffered and cancel rejects are dropped.
	 */
	int batchDepth = 0;
	/**
	 * SimpleDateFormat keeps mutable parse state, so every use below takes a lock on the format
	 * object.
	 */
	SimpleDateFormat dateTimeFormat, dateFormat, quoteTimeFormat;
	Map lookupCache = new HashMap();

	/**
	 * All three formats are pinned to Util.EST, so server times are read and written in that zone
	 * whatever the JVM default is.
	 */
	public MBTradingService() {
		super(new ServiceDescriptor());
		dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateTimeFormat.setTimeZone(Util.EST);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setTimeZone(Util.EST);
		quoteTimeFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		quoteTimeFormat.setTimeZone(Util.EST);

	}

	@Override
	public boolean login(LoginInfo loginRequest, boolean reconnect)
			throws com.melsanex.common.MWException {
		// Tears down any earlier login first, so a second login never leaves two FIX sessions
		// running.
		disconnect();

		FixConnection _session = new FixConnection(this, loginRequest.getUsername(), loginRequest.getPassword());
		_session.connect();
		// Zeroing the expiry makes the following connectDataServer fetch a new token rather than
		// reuse one that may belong to other credentials.
		sessionExpireTime = 0;
		// In reconnect mode the new FIX session only proves the credentials: it is stopped and
		// closed at once, only the token and server addresses are refreshed, and the existing
		// session and dataSession fields stay as they were.
		if (reconnect) {
			_session.stop();
			_session.close();
			connectDataServer(loginRequest.getUsername(), loginRequest.getPassword());
			return true;
		} else {
			// If the token fetch fails, the just-opened FIX session is closed before rethrowing,
			// so a failed login leaves no open socket behind.
			try {
				connectDataServer(loginRequest.getUsername(), loginRequest.getPassword());
			} catch (Exception ex) {
				_session.stop();
				_session.close();
				throw ex;
			}
		}

		// This step must follow connectDataServer, because quoteServer is only known after the
		// token response.
		dataSession = new SocketConnection(this, loginRequest.getUsername(), loginRequest.getPassword(), quoteServer);
		try {
			dataSession.connect();
		} catch (com.melsanex.common.MWException ex) {
			_session.stop();
			_session.close();
			throw ex;
		}
		// Both sessions are started before this.session is assigned and connected is set. Any call
		// that reads session therefore only sees a fully started connection.
		dataSession.start();
		_session.start();
		this.session = _session;
		this.connected = true;
		onConnected();
		// Resubscribes every ticker the base class already tracks, since a fresh data session
		// carries no subscriptions.
		refreshTickers();
		return true;
	}

	@Override
	protected String formatOptionSymbol(OptionInfo oi) {
		// Builds the broker's option symbol: "+", the upper-cased underlying, "-", the yyMMdd
		// expiry in EST, P or C, then the strike as "#.00". For example, underlying "abc", put,
		// strike 5 gives "+ABC-" plus the date plus "P5.00". A strike of 0.5 formats as ".50",
		// with no leading zero.
		if (oi == null) return null;
		DecimalFormat frmt = new DecimalFormat("#.00");
		return "+" + oi.underlying.toUpperCase() + "-" + Util.formatDate(oi.expires, "yyMMdd", Util.EST)
				+ (oi.putCall == OptionType.PUT ? "P" : "C") + frmt.format(oi.strikePrice);
	}

	private void ensureConnected() {
		// Refetches the token and server addresses only when the user is logged in but the data
		// side reports no connection. connectDataServer itself returns early while the token is
		// still fresh.
		if (!isDataConnected() && isLoggedIn()) connectDataServer(getUsername(), getPassword());
	}

	@SneakyThrows
	private void connectDataServer(String username, String password) {
		// String literals are interned, so this lock is shared by every instance in the JVM. Two
		// concurrent calls cannot both fetch a token, and the second one finds the fresh expiry
		// and returns.
		synchronized ("CONNECT_MBT_DATA_SERVER") {
			// session token is still valid for more than a minute
			if (sessionExpireTime > getServerTime() + 60000) return;

			// The old values are cleared before the request. If the fetch fails, the empty values
			// and zero expiry mean the next call tries again.
			sessionExpireTime = 0;
			quoteServer = "";
			histServer = "";

			// The token service is a setting that defaults to the broker's own address
			String url = System.getProperty("mbtrading.url", "https://www.mbtrading.com/secure/getquoteserverxml.aspx");
			Map args = new HashMap();
			args.put("username", username);
			args.put("password", password);

			String resp = "";
			try {
				// The credentials are posted as form arguments. Any transport failure becomes an
				// E_CONNECT_DATA_SERVER error carrying the original message.
				resp = HttpUtil.post(url, null, args);
			} catch (Exception ex) {
				throw new MWException(ConnectionErrorCode.E_CONNECT_DATA_SERVER, ex.getMessage());
			}

			Element root = XmlUtil.parse(resp).getDocumentElement();
			// A non-empty message attribute on an "error" child means the server refused the
			// login, and its text becomes the exception message.
			Element error = XmlUtil.getChild("error", root);
			String msg = error != null ? error.getAttribute("message") : null;
			if (!Util.isEmpty(msg)) { throw new MWException(ConnectionErrorCode.E_CONNECT_DATA_SERVER, msg); }

			// A response with neither an error nor a "logins" element is logged in full and
			// rejected. Without this check the attribute reads below would fail on a null element.
			Element logins = XmlUtil.getChild("logins", root);
			if (logins == null) {
				Util.log.warning("connectData() bad response: " + resp);
				throw new MWException(ConnectionErrorCode.E_CONNECT_DATA_SERVER, "Invalid Server Response");
			}

			// The attribute names differ in case ("quote_Server" against "hist_server") and are
			// read exactly as the server sends them.
			quoteServer = logins.getAttribute("quote_Server");
			histServer = logins.getAttribute("hist_server");
			if (!Util.startsWithIgnoreCase(histServer, "http://")) histServer = "http://" + histServer;

			sessionToken = logins.getAttribute("SessionToken");
			// The expiry arrives with a "T" between date and time. Swapping it for a space lets
			// dateTimeFormat parse it. A parse failure yields 0, so the token counts as expired on
			// the next check.
			sessionExpireTime = parseTime(Util.replace(logins.getAttribute("SessionTokenExpire"), "T", " "));
		}
	}

	/**
	 * Formats epoch milliseconds as "yyyy-MM-dd HH:mm:ss" in EST for the StartTime and EndTime URL
	 * parameters.
	 */
	String formatTime(long time) {
		synchronized (dateTimeFormat) {
			return dateTimeFormat.format(new Date(time));
		}
	}

	/**
	 * Both dateFormat and dateTimeFormat are guarded by the dateTimeFormat lock, since only this
	 * method touches dateFormat.
	 */
	long parseTime(String str) {
		synchronized (dateTimeFormat) {
			try {
				// short values carry only the date
				if (str.length() < 12) {
					return dateFormat.parse(str).getTime();
				} else {
					return dateTimeFormat.parse(str).getTime();
				}
			} catch (Exception ex) {
				Util.log.warning("MBAllOSService::parseTime() invalid time: " + str);
			}
			// Returns 0 on any failure, including a null string. The bar and tick loaders treat 0
			// as a row to skip, and the token check treats it as expired.
			return 0;
		}
	}

	/**
	 * Parses the "MM/dd/yyyy HH:mm:ss" string that onDataMessage builds by joining a quote's date
	 * and time fields with a space. It returns 0 and logs a warning when the text does not match.
	 */
	long parseQuoteTime(String str) {
		synchronized (quoteTimeFormat) {
			try {
				return quoteTimeFormat.parse(str).getTime();
			} catch (Exception ex) {
				Util.log.warning("MBAllOSService::parseQuoteTime() invalid time: " + str);
			}
			return 0;
		}
	}

	@Override
	public void disconnect() {
		// Does nothing if no login ever completed. Unlike disconnectSession, it leaves the session
		// field set after closing it.
		if (session == null) return;
		// shuttingDown stays true while both connections close. The finally block always clears
		// connected, runs dispatchPending and resets the flag, even when stop or close throws.
		shuttingDown = true;
		sessionExpireTime = 0;
		// Clearing the token and expiry forces the next connectDataServer to log in again.
		sessionToken = "";
		try {
			session.stop();
			session.close();
			if (dataSession != null) {
				dataSession.stop();
				dataSession.close();
			}
		} finally {
			connected = false;
			dispatchPending();
			shuttingDown = false;
		}
	}

	@Override
	protected void disconnectSession() {
		if (session == null) return;
		shuttingDown = true;
		try {
			if (session != null) session.stop();
		} finally {
			session = null;
			connected = false;
			dispatchPending();
			shuttingDown = false;
		}
	}

	@Override
	protected List searchInstruments(String symbol, String desc, InstrumentType type, String optUnderlying,
			String optGroup, boolean validOnly) {
		// A null symbol becomes "", and an empty symbol makes the prefix test match every
		// instrument.
		if (symbol == null) symbol = "";
		symbol = symbol.toUpperCase();
		List results = new ArrayList();
		// Scans every known instrument of this data source, keeping those whose symbol starts with
		// the prefix and whose exchange, type and title or description match. Each filter is
		// skipped when its argument is empty or null.
		for (MWInstrument inst : (List<MWInstrument>) MWInstrument.getAll()) {
			if (inst.getSourceType() != getDataSourceType()) continue;
			try {
				if ((Util.isEmpty(symbol) || inst.getSymbol(getDataSourceType()).toUpperCase().startsWith(symbol))
						&& (Util.isEmpty(optGroup) || Util.compare(optGroup, inst.getExchange()))
						&& (type == null || type == inst.getType())
						&& (Util.isEmpty(desc) || (Util.contains(inst.getTitle(), desc) || Util.contains(inst
								.getDescription(), desc)))) {
					results.add(inst);
				}
			} catch (Exception ex) {
				// A failure on one instrument is printed and skipped, so one bad entry does not
				// abort the whole search.
				ex.printStackTrace();
			}
		}
		// The exact symbol is also resolved against the broker, which may create a new instrument.
		// It is appended only if the scan did not already return it.
		MWInstrument inst = resolveInstrument(symbol, type, optUnderlying, optGroup);
		if (inst != null && !results.contains(inst)) results.add(inst);
		return results;
	}

	@Override
	public MWInstrument resolveInstrument(String localSymbol, InstrumentType defType, String optUnderlying,
			String optGroup) {

		// A cached instrument of this source type is returned without any network round trip.
		MWInstrument inst = MWInstrument.getStrict(localSymbol, getDataSourceType());
		if (inst != null && inst.getSourceType() == getDataSourceType()) return inst;

		String symbol = localSymbol.toUpperCase();

		String sourceSymbol = symbol, desc = "", group = "", currency = "";
		boolean ok = false;
		// Only symbols with a "/" after the first character are looked up in the local symbol
		// table. A leading "/", as in futures symbols, fails the index > 0 test and goes straight
		// to the server lookup.
		if (symbol.indexOf('/') > 0) {
			for (SymbolEntry entry : (Iterable<SymbolEntry>) getSymbolTable().getEntries()) {
				if (Util.compare(entry.getSymbol(), symbol)) {
					sourceSymbol = entry.getSymbol();
					desc = entry.getDescription();
					group = entry.getGroup();
					currency = entry.getCurrency();
					ok = true;
					break;
				}
			}
		}
		if (!ok) {
			// ask the data server and wait for the security definition
			String cacheKey = (symbol + ":TKLOOKUP").intern();
			synchronized (cacheKey) {
				// The request is sent while the lock is held, so a reply that arrives at once
				// cannot notify before the wait starts. Without a reply, the wait ends after 5
				// seconds.
				dataSession.send("H|1003=" + symbol);
				try {
					cacheKey.wait(5000);
				} catch (Exception ignore) {
				}
			}

			ParsedMessage msg = null;
			synchronized (pendingLookups) {
				msg = (ParsedMessage) pendingLookups.remove(symbol);
			}
			// Returns null on a timeout or when no definition arrived, so callers must handle a
			// missing instrument.
			if (msg == null) return null;

			sourceSymbol = msg.getField("1003");
			desc = msg.getField("2021");
			group = Util.trim(msg.getField("2022"));
			currency = msg.getField("2026");

		}
		String underlying = sourceSymbol;

		// "CMEm" is folded into "CME" here and in onDataMessage, so both paths store the same
		// exchange name.
		if (Util.compare(group, "CMEm")) group = "CME";

		// An OTC entry whose description is just its own symbol yields no instrument.
		if (Util.compare(sourceSymbol, desc) && Util.compare(group, "OTC")) return null;

		// The first matching test decides the type. For example, "/ESH5" is a FUTURE by its
		// leading "/" before any group test. "EUR/USD" has its "/" at index 3 and is longer than
		// 4, so it becomes CASH. A plain "IBM" with no group match falls through to STOCK.
		InstrumentType type = null;
		if (sourceSymbol.startsWith("/")) {
			type = InstrumentType.FUTURE;
		} else if (symbol.startsWith("+")) {
			type = InstrumentType.OPTION;
		} else if (symbol.startsWith("-")) {
			type = InstrumentType.OPTION;
		} else if (sourceSymbol.startsWith("$")) {
			type = InstrumentType.INDEX;
		} else if (Util.compare(group, "FX")) {
			type = InstrumentType.CASH;
		} else if (sourceSymbol.indexOf('/') == 3 && sourceSymbol.length() > 4) {
			type = InstrumentType.CASH;
		} else if (Util.startsWithIgnoreCase(group, "CME")) {
			type = InstrumentType.FUTURE;
		} else {
			type = InstrumentType.STOCK;
		}

		double minTick = 0.01;
		double pointSize = 0.01;
		Date expDate = null;
		// The root is taken from the symbol with its "/" removed: longer than 4 characters keeps 3
		// (for example "XYZH5" gives "XYZ"), otherwise 2 ("ESH5" gives "ES"). The tick size and
		// expiry are then looked up from that root.
		if (type == InstrumentType.FUTURE) {
			symbol = Util.stripLeading(symbol, '/');
			if (symbol.length() > 4) {
				underlying = symbol.substring(0, 3);
			} else {
				underlying = symbol.substring(0, 2);
			}
			minTick = SymbolUtil.getFutureMinTick(underlying);
			pointSize = 1.0;
			expDate = SymbolUtil.getFutureExpiry(underlying, Util.stripLeading(symbol, '/'), getDataSourceType());
		} else if (type == InstrumentType.CASH) {
			// The normalized pair is split into its first 3 characters as the underlying and the
			// rest as the currency. Tick size and point size come from the full pair.
			String pair = SymbolUtil.toCurrencyPair(symbol);
			underlying = pair.substring(0, 3);
			currency = pair.substring(3);
			minTick = SymbolUtil.getForexMinTick(pair);
			pointSize = SymbolUtil.getForexPointSize(pair);
		}

		inst = new MWInstrument(sourceSymbol, type, group, currency, getServiceId());
		inst.setUnderlying(underlying);
		inst.setSourceDescription(desc);
		inst.setTitle(desc);
		inst.setMinTick(minTick);
		inst.setPointSize(pointSize);
		inst.setExpiryDate(expDate);
		// MWInstrument.create registers the new instrument, and its return value is the one handed
		// back.
		return MWInstrument.create(inst);
	}

	private boolean isRefreshDue() {
		// True once more than 1000 ms have passed since reloadAccounts last stamped
		// lastRefreshTime. At startup lastRefreshTime is 0, so the first call always passes.
		if (System.currentTimeMillis() - lastRefreshTime > 1000L) return true;
		return false;
	}

	private void reloadAccounts() {
		// The due check is repeated under the lock, because onPeriodic, onIdle and onRefresh may
		// all pass their unlocked check at once. Only the first of them sends requests.
		synchronized (this) {
			if (!isRefreshDue()) return;
			lastRefreshTime = System.currentTimeMillis();
			List<Account> accounts = getAccounts();
			for (Account acct : accounts) {
				requestAccountData(acct);
			}
		}
	}

	/**
	 * Sends a type "t" request for one account, with a fresh counter value in field 10056. The
	 * reply comes back through the "t"/"T" case of handleMessage, which updates the Account.
	 */
	private void requestAccountData(Account acct) {
		Map m = new LinkedHashMap();
		m.put("35", "t");
		m.put("1", acct.getAccountID());
		m.put("17", "1");
		m.put("10023", "Y");
		m.put("10056", "" + requestCounter++);
		session.sendMessage(m);
	}

	@Override
	protected void subscribeTickers(List addList, List removeList, List alertAddList,
			List depthAddList, List depthRemoveList, List tickAddList) {

		// Merges all change lists into one list with no duplicates, so each ticker is sent to the
		// data server once per call.
		List list = new ArrayList();
		list.addAll(addList);
		list.addAll(removeList);

		for (LiveTicker ticker : (List<LiveTicker>) alertAddList) {
			if (!list.contains(ticker)) list.add(ticker);
			// An AlertSnapshot must exist before trade messages arrive, because onDataMessage
			// drops trades for tickers that have none.
			if (getAlertSnapshot(ticker) == null) setAlertSnapshot(ticker, new AlertSnapshot(ticker));
		}
		for (LiveTicker ticker : (List<LiveTicker>) depthAddList) {
			if (!list.contains(ticker)) list.add(ticker);
			prepareDepth(ticker);
		}
		for (LiveTicker ticker : (List<LiveTicker>) depthRemoveList) {
			if (!list.contains(ticker)) list.add(ticker);
		}
		for (LiveTicker ticker : (List<LiveTicker>) tickAddList) {
			if (!list.contains(ticker)) list.add(ticker);
		}
		// Removed tickers go through subscribeTicker as well. It always unsubscribes first and
		// resubscribes only if the ticker is still quote-active, so one path covers both adding
		// and removing.
		for (LiveTicker ticker : (List<LiveTicker>) list) {
			subscribeTicker(ticker);
		}
	}// end of function subscribeTickers

	@Override
	@SneakyThrows
	public List getHistoricalBars(BarDataRequest request, long from, long to) {
		ensureConnected();
		MWInstrument inst = request.getInstrument();
		int resolution = request.getBarMinutes();
		boolean rthOnly = request.isRTHOnly();
		String symbol = inst.getHistoricalSymbol(getDataSourceType());

		String url = histServer;
		// Resolution is in minutes. Below 1440 (one day) the minute endpoint is used and Period is
		// given in seconds, so 5-minute bars send Period=300. Daily or longer bars use the day
		// endpoint with no Period.
		if (resolution < 1440) {
			url += "/GetMinBars.ashx?";
		} else {
			url += "/GetDayBars.ashx?";
		}

		url += "Symbol=" + UrlUtil.encode(symbol);
		url += "&SessionToken=" + UrlUtil.encode(sessionToken);
		url += "&ResponseType=CSV";
		url += "&StartTime=" + UrlUtil.encode(formatTime(from));
		url += "&EndTime=" + UrlUtil.encode(formatTime(to));
		if (resolution < 1440) url += "&Period=" + (resolution * 60);
		// Extended-session bars are requested only when the request is not limited to regular
		// trading hours.
		if (!rthOnly) {
			url += "&ExtSession=1";
		}

		String str = "";
		try {
			str = HttpUtil.get(url, null, null);
		} catch (Exception ice) {
			throw new MWException(ConnectionErrorCode.E_GET_HISTORICAL_DATA, symbol, resolution, ice
					.getMessage());
		}

		// A single leading character that is not an ASCII letter or digit is dropped, so the
		// prefix checks on the first line see its real text.
		if (!Util.isAsciiLetterOrDigit(str.charAt(0))) str = str.substring(1);
		BufferedReader in = new BufferedReader(new StringReader(str));
		List bars = new ArrayList();
		try {

			String line = in.readLine();
			// A first line starting with "Error=" triggers exactly one retry. If the retry also
			// begins with "Error=", the text after "=" becomes the exception message.
			if (line.startsWith("Error=")) {
				Util.log.warning("TKService::getHistoricalData() " + symbol + " " + resolution + " error: "
						+ line + " trying again...");
				try {
					str = HttpUtil.get(url, null, null);
				} catch (Exception ice) {
					throw new MWException(ConnectionErrorCode.E_GET_HISTORICAL_DATA, symbol, resolution,
							ice.getMessage());
				}
				in = new BufferedReader(new StringReader(str));
				line = in.readLine();
				if (line.startsWith("Error=")) {
					Util.log.warning("TKService::getHistoricalData() " + symbol + " " + resolution + " error: "
							+ line);
					throw new MWException(ConnectionErrorCode.E_GET_HISTORICAL_DATA, symbol, resolution, line
							.substring(line.indexOf('=') + 1));
				}
			}

			BarSize barSize = BarSize.getBarSize(BarSizeType.LINEAR, resolution);
			// Each loop pass reads the next line in its finally block, so the header "continue"s
			// and invalid-row "continue"s still advance. Moving that read out of finally would
			// make the loop spin on one line.
			while (line != null) {
				try {
					if (line.startsWith("ServerID")) continue;
					if (line.startsWith("Count")) continue;
					if (line.startsWith("Date")) continue;

					List toks = Util.tokenize(line, ',');
					// A row needs at least time, open, high, low, close and volume. Shorter rows
					// are logged and skipped.
					if (toks.size() < 6) {
						Util.log.warning("MBAllOSService::getHistoricalData() invalid bar: " + line);
						continue;
					}
					long time = parseTime((String) toks.get(0));
					// An unparseable time gives 0 from parseTime, and that row is dropped instead
					// of producing a bar at the epoch.
					if (time == 0) continue;

					BaseBar bar = new BaseBar(barSize, time);
					bar.setOpen(inst.round(Util.toFloat((String) toks.get(1))));
					bar.setHigh(inst.round(Util.toFloat((String) toks.get(2))));
					bar.setLow(inst.round(Util.toFloat((String) toks.get(3))));
					bar.setClose(inst.round(Util.toFloat((String) toks.get(4))));
					bar.setVolume(Util.toLong((String) toks.get(5)));

					// The instrument decides whether the rounded prices make a valid bar. Rows
					// that fail are dropped silently.
					if (bar.isValid(inst)) bars.add(bar);
				} finally {
					line = in.readLine();
				}
			}

		} catch (com.melsanex.common.MWException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new MWException(ConnectionErrorCode.E_GET_HISTORICAL_DATA, symbol, resolution, ex
					.getMessage());
		}
		// DataStartLookup.adjust is applied to the parsed bars before the list is returned.
		DataStartLookup.adjust(bars);
		return bars;
	}// end of function getHistoricalBars

	@Override
	public List getTicks(BarDataRequest request, long from, long to) {
		ensureConnected();
		MWInstrument inst = request.getInstrument();
		// A custom continuous instrument has no tick history of its own, so its active contract is
		// queried instead.
		if (inst.isCustomContinuous()) {
			inst = inst.getActiveContract();
		}

		List ticks = new ArrayList();
		List list = loadTicks(inst, from, to);
		ticks.addAll(0, list);
		// Keep loading earlier ticks while full pages come back
		while (list.size() >= 1000 && ((MarketTick) list.get(0)).getTime() > from) {
			if (request.isCancelled()) break; // break if cancelled
			list = loadTicks(inst, from, ((MarketTick) list.get(0)).getTime());
			ticks.addAll(0, list);
		}
		if (Util.isEmpty(ticks)) return ticks;

		return ticks;
	}

	/**
	 * Unlike the bar loader, an "Error=" first line here is thrown at once with no retry.
	 */
	@SneakyThrows
	private List loadTicks(MWInstrument inst, long from, long to) {
		String symbol = inst.getHistoricalSymbol(getDataSourceType());

		String url = histServer;
		url += "/GetTickBars.ashx?";
		url += "Symbol=" + UrlUtil.encode(symbol);
		url += "&SessionToken=" + UrlUtil.encode(sessionToken);
		url += "&ResponseType=CSV";
		url += "&StartTime=" + UrlUtil.encode(formatTime(from));
		url += "&EndTime=" + UrlUtil.encode(formatTime(to));
		url += "&ExtSession=1";

		String str = "";
		try {
			str = HttpUtil.get(url, null, null);
		} catch (Exception ice) {
			throw new MWException(ConnectionErrorCode.E_GET_TICK_DATA, inst.getKey(), ice.getMessage());
		}

		if (!Util.isAsciiLetterOrDigit(str.charAt(0))) str = str.substring(1);
		BufferedReader in = new BufferedReader(new StringReader(str));
		List ticks = new ArrayList();
		try {
			String line = in.readLine();

			if (line.startsWith("Error=")) {
				throw new MWException(ConnectionErrorCode.E_GET_TICK_DATA, inst.getKey(), line
						.substring(line.indexOf('=') + 1));
			}

			while (line != null) {
				try {
					if (line.startsWith("ServerID")) continue;
					if (line.startsWith("Count")) continue;
					if (line.startsWith("Date")) continue;

					List toks = Util.tokenize(line, ',');
					// A row needs time, price, size and type columns. Shorter rows are logged and
					// skipped.
					if (toks.size() < 4) {
						Util.log.warning("MBAllOSService::getTickData() invalid tick: " + line);
						continue;
					}
					long time = parseTime((String) toks.get(0));
					// Ticks stamped exactly at the request end are skipped, which keeps the
					// backward paging in getTicks from counting the boundary tick twice.
					if (time == 0 || time == to) continue;
					float price = inst.round(Util.toFloat((String) toks.get(1)));
					if (!inst.isValueValid(price)) continue;
					int size = Util.toInt((String) toks.get(2));
					int type = Util.toInt((String) toks.get(3));
					// Only rows whose type column is 0 become ticks. Any other type is dropped.
					if (type != 0) continue;
					ticks.add(TickFactory.create(price, size, time));
				} finally {
					line = in.readLine();
				}
			}

		} catch (com.melsanex.common.MWException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new MWException(ConnectionErrorCode.E_GET_TICK_DATA, ex.getMessage());
		}
		// Sorting guarantees that the first element is the earliest tick, which getTicks relies on
		// to set the next page's end time.
		Util.sort(ticks);
		return ticks;
	}

	@Override
	public void submitOco(List orders) {
		// One OCO id is stamped on every order before any is sent, so the first order already
		// carries the group id. The orders are then placed one after another, and each placeOrder
		// blocks until its reply or its timeout.
		String ocoId = OrderDirectory.genOCOID();
		for (MWOrder order : (List<MWOrder>) orders) {
			order.setOCAId(ocoId);
		}
		for (MWOrder order : (List<MWOrder>) orders) {
			placeOrder(order);
		}
	}

	@Override
	@SneakyThrows
	public void placeOrder(MWOrder order) {

		MWInstrument inst = order.getAcctInstrument();
		String symbol = inst.getSymbol(getDataSourceType()).toUpperCase();

		String tag = order.getTag();
		// A missing tag is generated and then interned, so this String object is the same monitor
		// that notifyOrderWaiters later locks on order.getTag().intern().
		if (Util.isEmpty(tag)) tag = OrderDirectory.genOrderTag(order);
		tag = tag.intern();
		order.setTag(tag);
		Map m = new LinkedHashMap();

		m.put("35", "D");
		m.put("1", order.getAccountID());
		m.put("55", symbol);
		m.put("11", tag);
		if (order.isOutsideRTH()) m.put("18", "4"); // ExecInst
		m.put("10906", "4566");
		// The broker takes a whole-number quantity. For example, an adjusted quantity of 99.6 is
		// sent as 100.
		m.put("38", "" + Math.round(order.getAdjustedQuantity()));
		m.put("54", getOrderSideCode(order));

		// Parent/Child Order
		MWOrder parent = order.getParentOrder();
		// A child order names its parent through field 10073, unless the parent is marked to stay
		// attached on the client side.
		if (parent != null && !parent.isForceClientAttached()) {
			m.put("10073", parent.getOrigOrderId()); // ParentOrderID
			// wait briefly while the parent order is still pending
			if (Util.compare(parent.getStatusCode(), "A")) {
				try {
					Thread.sleep(1500);
				} catch (Exception ex) {
				}
			}

			System.err.println("placing order, parent id: " + parent.getOrigOrderId() + " "
					+ parent.getStatusCode());
		}

		// Order Type
		switch (order.getType()) {
		case MKT:
			m.put("40", "1");
			break;

		case LMT:
			m.put("40", "2");
			m.put("44", "" + order.getAdjustedLimitPrice());
			break;

		case LIT:
			m.put("40", "z");
			m.put("44", "" + order.getAdjustedLimitPrice());
			m.put("99", "" + order.getAdjustedLimitPrice());
			break;

		case STP:
			m.put("40", "3");
			m.put("99", "" + order.getAdjustedAuxPrice());
			break;

		case STPLMT:
			m.put("40", "4");
			m.put("44", "" + order.getAdjustedLimitPrice());
			m.put("99", "" + order.getAdjustedAuxPrice());
			break;

		// A trailing order sends the trail amount in 211 and a reference price in 839. The price
		// defaults to the ask for buys and the bid for sells, and is replaced by the parent's
		// limit or stop price when there is a parent.
		case TRAIL:
			m.put("40", "P");
			m.put("211", "" + order.getAdjustedAuxPrice());
			LiveTicker ticker = LiveTicker.get(inst);
			float price = order.isBuy() ? ticker.getAskPrice() : ticker.getBidPrice();
			if (parent != null) {
				if (parent.isLimit()) {
					price = parent.getLimitPrice();
				} else if (parent.isStop()) {
					price = parent.getAuxPrice();
				}
			}
			m.put("839", "" + price); // Trail stop Price
			break;

		}

		// TimeInForce
		TIF tif = order.getAdjustedTif();
		// An order with no time in force is sent as GTC. A market order then gets DAY unless it is
		// already DAY, ATC or ATO, so a GTC market order goes out as DAY.
		if (tif == null) tif = TIF.GTC;
		// If we're a market order and tif is something other than DAY or ATC/ATO then default to DAY
		if (order.getType() == OrderType.MKT) {
			if (!Util.in(tif, TIF.DAY, TIF.ATC, TIF.ATO)) {
				tif = TIF.DAY;
			}
		}

		// This mapping matches convertTIF. GTD is sent as "6", which convertTIF reads back as GTD,
		// and it requires an adjusted GTD date for field 126.
		switch (tif) {
		case DAY:
			m.put("59", "0");
			break;

		case DAY_PLUS:
			m.put("59", "1");
			break;

		case GTC:
			m.put("59", "G");
			break;

		case ATO:
			m.put("59", "2");
			break;

		case IOC:
			m.put("59", "3");
			break;

		case GTD:
			m.put("59", "6");
			m.put("126", session.formatTime(order.getAdjustedGTD().getTime()));
			break;

		case ATC:
			m.put("59", "7");
			break;

		case FOK:
			m.put("59", "4");
			break;
		}

		m.put("60", session.formatTime(getServerTime()));
		m.put("76", "MBTX"); // Exec Broker

		// For options, the expiry month, put/call flag and strike go in separate fields next to
		// the option symbol.
		if (inst.isOption()) {
			m.put("200", Util.formatDate(inst.getExpiryTime(), "yyyyMM", Util.EST)); // Expiry
			m.put("201", inst.getOptionType() == OptionType.PUT ? "0" : "1"); // Option Type
			m.put("202", "" + inst.getStrikePrice()); // Strike Price
		}

		// The message is sent while holding the tag's monitor, so a reply handled on another
		// thread cannot call notifyAll before this wait begins. If nothing arrives within 60 s,
		// the wait simply ends.
		synchronized (tag) {
			session.sendMessage(m);
			try {
				tag.wait(60000);
			} catch (Exception ignore) {
			}
		}
		// A reject handler may have stored text under this tag. It is removed and thrown. If no
		// text is found, whether the reply was an accept or nothing came at all, the order is
		// committed as sent.
		synchronized (orderErrors) {
			String errMsg = (String) orderErrors.remove(tag);
			if (!Util.isEmpty(errMsg)) throw new MWException(ConnectionErrorCode.E_PLACE_ORDER, errMsg);
		}
		order.commitChanges();
		OrderDirectory.orderModified(order.getOrderId());
	}

	@Override
	@SneakyThrows
	public void cancelOrder(MWOrder order) {
		MWInstrument inst = order.getAcctInstrument();
		String symbol = inst.getSymbol(getDataSourceType()).toUpperCase();

		Map m = new LinkedHashMap();
		m.put("35", "F");
		m.put("1", order.getAccountID());
		// Field 11 carries the order's tag when there is one, otherwise the broker order id.
		if (!Util.isEmpty(order.getTag())) {
			m.put("11", order.getTag());
		} else {
			m.put("11", order.getOrderId());
		}
		m.put("37", order.getOrderId());
		m.put("38", "" + Math.round(order.getQuantity()));
		m.put("54", getOrderSideCode(order));
		m.put("55", symbol);
		m.put("60", session.formatTime(getServerTime()));
		m.put("76", "MBTX"); // Exec Broker
		m.put("10017", order.getOrigOrderId());

		// The thread waits on the tag, or on the original id if there is no tag.
		// onOrderCancelReject stores reject text under both the tag and the 10017 client id, so
		// either key finds it.
		String tag = order.getTag();
		if (Util.isEmpty(tag)) tag = order.getOrigOrderId();
		tag = tag.intern();
		synchronized (tag) {
			session.sendMessage(m);
			try {
				tag.wait(60000);
			} catch (Exception ignore) {
			}
		}
		// check for errors here
		synchronized (orderErrors) {
			String errMsg = (String) orderErrors.remove(tag);
			if (!Util.isEmpty(errMsg)) throw new MWException(ConnectionErrorCode.E_CANCEL_ORDER, errMsg);
		}
	}

	@Override
	public void modifyOrder(MWOrder order) throws com.melsanex.common.MWException {
		MWInstrument inst = order.getAcctInstrument();
		String symbol = inst.getSymbol(getDataSourceType()).toUpperCase();

		Map m = new LinkedHashMap();
		m.put("35", "G");
		m.put("1", order.getAccountID());
		m.put("11", order.getTag());
		m.put("10017", order.getOrigOrderId());
		m.put("37", order.getOrderId());
		m.put("38", "" + Math.round(order.getAdjustedQuantity()));

		LiveTicker ticker = LiveTicker.get(inst);

		// Order Type
		switch (order.getType()) {
		case MKT:
			m.put("40", "1");
			break;

		case LMT:
			m.put("40", "2");
			m.put("44", "" + order.getAdjustedLimitPrice());
			break;

		case LIT:
			m.put("40", "z");
			m.put("44", "" + order.getAdjustedLimitPrice());
			m.put("99", "" + order.getAdjustedLimitPrice());
			break;

		case STP:
			m.put("40", "3");
			m.put("99", "" + order.getAdjustedAuxPrice());
			// Stock stop orders also carry the current ask/bid as limit price
			if (inst.isStock()) {
				m.put("44", "" + (order.isBuy() ? ticker.getAskPrice() : ticker.getBidPrice()));
			}
			break;

		case STPLMT:
			m.put("40", "4");
			m.put("44", "" + order.getAdjustedLimitPrice());
			m.put("99", "" + order.getAdjustedAuxPrice());
			break;

		case TRAIL:
			m.put("40", "P");
			m.put("211", "" + order.getAdjustedAuxPrice());
			break;

		}

		// TimeInForce
		TIF tif = order.getAdjustedTif();
		// An order with no time in force is sent as GTC here as well.
		if (tif == null) tif = TIF.GTC;
		switch (tif) {
		case DAY:
			m.put("59", "0");
			break;

		case DAY_PLUS:
			m.put("59", "1");
			break;

		case GTC:
			m.put("59", "G");
			break;

		case ATO:
			m.put("59", "2");
			break;

		case IOC:
			m.put("59", "3");
			break;

		case GTD:
			m.put("59", "6");
			m.put("126", session.formatTime(order.getAdjustedGTD().getTime()));
			break;

		case ATC:
			m.put("59", "7");
			break;

		case FOK:
			m.put("59", "4");
			break;

		}
		m.put("54", getOrderSideCode(order));
		m.put("55", symbol);
		m.put("60", session.formatTime(getServerTime()));
		m.put("76", "MBTX"); // Exec Broker

		String tag = order.getTag();
		// The wait key falls back to the original id when the order has no tag, matching the keys
		// that notifyOrderWaiters wakes.
		if (Util.isEmpty(tag)) tag = order.getOrigOrderId();
		tag = tag.intern();
		synchronized (tag) {
			session.sendMessage(m);
			try {
				tag.wait(60000);
			} catch (Exception ignore) {
			}
		}

		// check for errors here
		synchronized (orderErrors) {
			String errMsg = (String) orderErrors.remove(tag);
			if (!Util.isEmpty(errMsg)) throw new MWException(ConnectionErrorCode.E_MODIFY_ORDER, errMsg);
		}
		order.commitChanges();
		OrderDirectory.orderModified(order.getOrderId());
	}// end of function modifyOrder

	@Override
	public void resetState() {
		// Drops any pending reject text and buffered reports, then sends one "AF" mass status
		// request per account with a fresh id in 584. The replies come back through handleMessage.
		// The "x" END handler also schedules this 500 ms after a batch ends.
		synchronized (this) {
			orderErrors.clear();
			bufferedReports.clear();
			List<Account> accounts = getAccounts();
			for (Account acct : accounts) {
				Map m = new LinkedHashMap();
				m.put("35", "AF");
				m.put("1", acct.getAccountID());
				m.put("17", "1");
				m.put("584", "" + requestCounter++); // MassStatusReqID
				m.put("585", "7");
				session.sendMessage(m);
			}
		}
	}

	@Override
	public void onPeriodic() {
		// The unlocked check avoids taking the lock in reloadAccounts on most timer ticks.
		// reloadAccounts checks again under the lock.
		if (isRefreshDue()) {
			reloadAccounts();
		}
	}

	@Override
	public void onIdle() {
		if (isRefreshDue()) {
			reloadAccounts();
		}
	}

	@Override
	public void onRefresh() {
		// A refresh also calls requestRefresh on the base class, but only when an account reload
		// is due, so bursts of refreshes within one second do nothing.
		if (isRefreshDue()) {
			requestRefresh();
			reloadAccounts();
		}
	}

	String getAccountStatus(String acctNum) {
		// The handler thread and the calling threads both touch this map, so the map itself is the
		// lock.
		synchronized (accountStatuses) {
			return (String) accountStatuses.get(acctNum);
		}
	}

	void setAccountStatus(String acctNum, String status) {
		synchronized (accountStatuses) {
			accountStatuses.put(acctNum, status);
		}
	}

	String getAccountLink(String acctNum) {
		// Uses the same locking pattern as the status map: every read and write of accountLinks
		// synchronizes on the map.
		synchronized (accountLinks) {
			return (String) accountLinks.get(acctNum);
		}
	}

	void setAccountLink(String acctNum, String account) {
		synchronized (accountLinks) {
			accountLinks.put(acctNum, account);
		}
	}

	void onDataMessage(ParsedMessage msg) {
		if (msg == null) return;

		// Types "1" and "4" are parsed the same way into a QuoteUpdate. Quotes for symbols with no
		// known instrument or live ticker are dropped.
		if (Util.compare(msg.msgType, "1")) { // Quote
			String symbol = msg.getField("1003");
			MWInstrument inst = MWInstrument.get(symbol, getDataSourceType());
			if (inst == null) return;
			LiveTicker ticker = LiveTicker.get(inst);
			if (ticker == null) return;
			QuoteUpdate q = new QuoteUpdate(ticker);

			String quoteDate = "";
			String quoteTime = "";
			// Each field present in the message sets its matching quote value. Unknown tags are
			// ignored, and fields that are absent leave the QuoteUpdate's own defaults.
			for (String tag : (Set<String>) msg.fields.keySet()) {
				String value = msg.getField(tag);
				switch (tag) {
				case "2002":
					q.bid = inst.round(Util.toFloat(value));
					continue;
				case "2003":
					q.ask = inst.round(Util.toFloat(value));
					continue;
				case "2004":
					q.last = inst.round(Util.toFloat(value));
					continue;
				case "2005":
					q.bidSize = Util.toInt(value);
					continue;
				case "2006":
					q.askSize = Util.toInt(value);
					continue;
				case "2007":
					q.tradeSize = Util.toInt(value);
					continue;
				case "2008":
					q.high = inst.round(Util.toFloat(value));
					continue;
				case "2009":
					q.low = inst.round(Util.toFloat(value));
					continue;
				case "2010":
					q.open = inst.round(Util.toFloat(value));
					continue;
				case "2011":
					q.close = inst.round(Util.toFloat(value));
					continue;
				case "2012":
					q.volume = Util.toLong(value);
					continue;
				case "2014":
					quoteTime = value;
					continue;
				case "2015":
					quoteDate = value;
					continue;
				case "2037":
					q.tradeTime = Util.toLong(value);
					continue;
				case "2046":
					q.exchangeBid = inst.round(Util.toFloat(value));
					continue;
				case "2047":
					q.exchangeAsk = inst.round(Util.toFloat(value));
					continue;
				}
			}
			// A quote time is set only when both the date and the time field arrived. They are
			// joined as "date time" to match quoteTimeFormat.
			if (!Util.isEmpty(quoteDate) && !Util.isEmpty(quoteTime))
				q.time = parseQuoteTime(quoteDate + " " + quoteTime);
			// normalizeQuote must run before publishing, because it fills in an invalid bid and
			// decides whether the update counts as a trade.
			normalizeQuote(inst, symbol, q);
			publishQuote(q);
		} else if (Util.compare(msg.msgType, "2")) { // Trade
			MWInstrument inst = MWInstrument.get(msg.getField("1003"), getDataSourceType());
			LiveTicker ticker = LiveTicker.get(inst);
			if (ticker == null) return;
			AlertSnapshot snap = getAlertSnapshot(ticker);
			// Trades are applied only to tickers that have an AlertSnapshot, which
			// subscribeTickers creates for alert subscriptions.
			if (inst == null || snap == null) return;

			// When field 2017 equals the value compared here, the trade replaces the snapshot
			// instead of being added to it.
			boolean isSnap = Util.compare(msg.getField("2017"), "20011");

			float price = inst.round(Util.toFloat(msg.getField("2018")));
			int size = Util.toInt(msg.getField("2019"));
			String time = msg.getField("2016");
			if (!Util.isEmpty(time)) {
				int ix = time.indexOf(':');
				if (ix > 0) time = time.substring(0, ix);
			}
			if (isSnap) {
				snap.snapshot(price, size);
			} else {
				snap.addTrade(price, size);
			}
			tickerUpdated(ticker);
		} else if (Util.compare(msg.msgType, "3")) {

		} else if (Util.compare(msg.msgType, "4")) {

			String symbol = msg.getField("1003");
			MWInstrument inst = MWInstrument.get(symbol, getDataSourceType());
			if (inst == null) return;
			LiveTicker ticker = LiveTicker.get(inst);
			if (ticker == null) return;
			QuoteUpdate q = new QuoteUpdate(ticker);

			String quoteDate = "";
			String quoteTime = "";
			for (String tag : (Set<String>) msg.fields.keySet()) {
				String value = msg.getField(tag);
				switch (tag) {
				case "2002":
					q.bid = inst.round(Util.toFloat(value));
					continue;
				case "2003":
					q.ask = inst.round(Util.toFloat(value));
					continue;
				case "2004":
					q.last = inst.round(Util.toFloat(value));
					continue;
				case "2005":
					q.bidSize = Util.toInt(value);
					continue;
				case "2006":
					q.askSize = Util.toInt(value);
					continue;
				case "2007":
					q.tradeSize = Util.toInt(value);
					continue;
				case "2008":
					q.high = inst.round(Util.toFloat(value));
					continue;
				case "2009":
					q.low = inst.round(Util.toFloat(value));
					continue;
				case "2010":
					q.open = inst.round(Util.toFloat(value));
					continue;
				case "2011":
					q.close = inst.round(Util.toFloat(value));
					continue;
				case "2012":
					q.volume = Util.toLong(value);
					continue;
				case "2014":
					quoteTime = value;
					continue;
				case "2015":
					quoteDate = value;
					continue;
				case "2037":
					q.tradeTime = Util.toLong(value);
					continue;
				case "2046":
					q.exchangeBid = inst.round(Util.toFloat(value));
					continue;
				case "2047":
					q.exchangeAsk = inst.round(Util.toFloat(value));
					continue;
				}
			}
			if (!Util.isEmpty(quoteDate) && !Util.isEmpty(quoteTime))
				q.time = parseQuoteTime(quoteDate + " " + quoteTime);
			normalizeQuote(inst, symbol, q);
			publishQuote(q);
		}

		// Security Definition (Instrument lookup)
		if (Util.compare(msg.msgType, "N")) {
			String symbol = msg.getField("1003");
			MWInstrument inst = MWInstrument.get(symbol, getDataSourceType());
			// For an unknown symbol, the message is stored and the thread waiting in
			// resolveInstrument on the same interned key is woken. That thread then removes the
			// stored message.
			if (inst == null) {
				synchronized (pendingLookups) {
					pendingLookups.put(symbol, msg);
					String cacheKey = (symbol.toUpperCase() + ":TKLOOKUP").intern();
					synchronized (cacheKey) {
						cacheKey.notifyAll();
					}
				}
			} else if (inst.getSourceType() == getDataSourceType()) {
				// Update instrument with new info
				boolean update = false;
				String desc = msg.getField("2021");
				String group = msg.getField("2022");
				String currency = msg.getField("2026");
				if (Util.compare(group, "CMEm")) group = "CME";
				if (!Util.isEmpty(desc) && !Util.compare(desc, inst.getDescription())) {
					inst.setSourceDescription(desc);
					update = true;
				}
				if (!Util.isEmpty(group) && !Util.compare(group, inst.getExchange())) {
					inst.setExchange(group);
					update = true;
				}
				if (!Util.isEmpty(currency) && !Util.compare(currency, inst.getCurrency())) {
					inst.setCurrency(currency);
					update = true;
				}
				if (update) {
					try {
						MWInstrument.update(inst);
					} catch (Exception ignore) {
					}
				}
			}
		}
	}

	private void normalizeQuote(MWInstrument inst, String symbol, QuoteUpdate q) {
		// An invalid new bid is replaced by the value swapLastPrice returns. If that is invalid
		// too, the update is published without being flagged as a trade.
		float bid = swapLastPrice(inst, q.bid); // previous price, used when the new one is invalid
		if (!inst.isValueValid(q.bid)) q.bid = bid;
		if (!inst.isValueValid(q.bid)) return;

		if (q.tradeSize < 0) q.tradeSize = 0; // Ensure size not negative
		// A quote counts as a trade when it carries trade size or when a valid previous bid
		// differs from the new one. For example, a bid moving from 10.00 to 10.01 with size 0 is
		// flagged as a trade with tradeVolume 0.
		if (q.tradeSize > 0 || (inst.isValueValid(bid) && bid != q.bid)) {
			q.trade = true; // report a trade when there is size or the price moved
			q.tradeVolume = q.tradeSize;
		}

	}

	/**
	 * Dispatches each FIX message map on its tag 35 type. Messages without a type are logged and
	 * dropped, and types not listed here are ignored.
	 */
	void handleMessage(Map m) {
		String msgType = (String) m.get("35");
		if (Util.isEmpty(msgType)) {
			Util.log.warning("MBAllOSService::onMsg() missing message type 35: " + FixConnection.encodeFields(m));
			return;
		}
		switch (msgType) {
		case "t":
		case "T": {
			String accountId = (String) m.get("1");
			// The "CLIENTLOADED" pseudo-account is skipped. Any other account ID not yet known
			// gets a new Account object, which accountUpdated then publishes.
			if (Util.compareIgnoreCase(accountId, "CLIENTLOADED")) break;
			Account acct = findAccount(accountId);
			if (acct == null) acct = new Account(accountId);
			if (!Util.isEmpty((String) m.get("15"))) {
				acct.setBaseCurrency((String) m.get("15"));
			}
			if (!Util.isEmpty((String) m.get("10002"))) {
				acct.setBuyingPower(Util.toDouble((String) m.get("10002")));
			}
			if (!Util.isEmpty((String) m.get("10005"))) {
				String acctType = (String) m.get("10005");
				acct.setType(acctType);
				// Account type "2" supports stocks, options and futures, and type "20" supports
				// cash/forex. Types "1" and "6" only get a description.
				if (Util.compare(acctType, "1")) {
					acct.setTypeDesc("Cash");
				}
				if (Util.compare(acctType, "2")) {
					acct.setTypeDesc("US Margin");
					acct.addSupportedType(InstrumentType.STOCK);
					acct.addSupportedType(InstrumentType.OPTION);
					acct.addSupportedType(InstrumentType.FUTURE);
				}
				if (Util.compare(acctType, "6")) {
					acct.setTypeDesc("DVP");
				}
				if (Util.compare(acctType, "20")) {
					acct.setTypeDesc("Forex");
					acct.addSupportedType(InstrumentType.CASH);
				}
			}
			if (!Util.isEmpty((String) m.get("10006"))) {
				acct.setOvernightBuyingPower(Util.toDouble((String) m.get("10006")));
			}
			if (!Util.isEmpty((String) m.get("10009"))) {
				acct.setAccountValue(Util.toDouble((String) m.get("10009")));
			}
			if (!Util.isEmpty((String) m.get("10018"))) {
				acct.setAccountCredit(Util.toDouble((String) m.get("10018")));
			}
			if (!Util.isEmpty((String) m.get("10031"))) {
				acct.setMarginRate(Util.toDouble((String) m.get("10031")));
			}
			if (!Util.isEmpty((String) m.get("10032"))) {
				acct.setExcessEquity(Util.toDouble((String) m.get("10032")));
			}
			if (!Util.isEmpty((String) m.get("10040"))) {
				acct.setMorningExcessEquity(Util.toDouble((String) m.get("10040")));
			}
			if (!Util.isEmpty((String) m.get("10048"))) {
				acct.setOvernightExcessEquity(Util.toDouble((String) m.get("10048")));
			}
			// The tag 217 value is remembered per account so that a later "B" message can find
			// every account sharing it.
			if (!Util.isEmpty((String) m.get("217"))) {
				setAccountLink(acct.getAccountID(), (String) m.get("217"));
			}
			accountUpdated(acct);
			break;
		}
		case "B": {
			String acctLink = (String) m.get("217");
			String acctStatus = getAccountStatus(acctLink);
			// Only when tag 216 is "1" and the link's stored status is "9" is fresh data
			// requested, and then for every account mapped to that link.
			if (Util.compare((String) m.get("216"), "1") && Util.compare(acctStatus, "9")) {
				List<Account> accounts = getAccounts();
				for (Account acct : accounts) {
					if (Util.compare(getAccountLink(acct.getAccountID()), acctLink)) {
						requestAccountData(acct);
					}
				}
			}
			break;
		}
		case "0": {
			// The server time in tag 52 sets the clock offset. For example, a server stamp 1000 ms
			// ahead of local time gives an offset of +1000.
			long t = session.parseTime((String) m.get("52"));
			if (t > 0) {
				setClockOffset(t - System.currentTimeMillis());
			}
			break;
		}
		case "8":
			// During a batch, only reports whose tag 150 is "1", "2" or "F" are kept, and any
			// other report is dropped. Later reports for the same 10017 id overwrite earlier ones,
			// so each id is replayed once with its latest state.
			if (batchDepth > 0) {
				// Buffer execution reports during massive loads
				String id = (String) m.get("10017");
				String status = (String) m.get("150");
				if (Util.in(status, "1", "2", "F")) {
					bufferedReports.put(id, m);
				}
			} else {
				onExecReport(m);
			}
			break;
		case "p":
			onPositionReport(m);
			break;
		case "j":
			onBusinessReject(m);
			break;
		case "9":
			// Cancel rejects that arrive during a batch are ignored.
			if (batchDepth == 0) onOrderCancelReject(m);
			break;
		case "x": {
			String type = (String) m.get("58");
			// BEGIN clears the directory's orders and the buffer, so the batch rebuilds them. END
			// at depth zero replays the buffered reports and then asks again for order status
			// after 500 ms.
			if (Util.compare(type, "BEGIN")) {
				batchDepth++;
				OrderDirectory.clearOrders(this);
				bufferedReports.clear();
			} else if (Util.compare(type, "END") && batchDepth > 0) {
				batchDepth--;
				if (batchDepth == 0) {
					// Fire all buffered execution reports
					for (String key : (Set<String>) bufferedReports.keySet()) {
						onExecReport((Map) bufferedReports.get(key));
					}
					bufferedReports.clear();
					// Request the order status again
					Scheduler.schedule(() -> resetState(), 500L);
				}
			}
			// Every "x" message, BEGIN or END, drops all pending reject text, so a sender still
			// waiting at that moment finds no error.
			orderErrors.clear();
			break;
		}
		}
	}// end of handleMessage

	void onPositionReport(Map m) {
		String accountId = (String) m.get("1");
		String localSymbol = (String) m.get("55");
		int qty = Util.toInt((String) m.get("53"));

		// A symbol not yet known is resolved through the broker. Positions whose instrument still
		// cannot be found are logged and skipped.
		MWInstrument inst = MWInstrument.get(localSymbol, getDataSourceType());
		try {
			if (inst == null)
				inst = resolveInstrument(localSymbol, (InstrumentType) null, (String) null, (String) null);
			if (inst == null) {
				Util.log.warning("MBAllOSService::onPositionReport() instrument not found for POSITION: " + localSymbol);
				return;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		Position position = Positions.findByInstrument(inst, accountId);
		// A zero quantity for an untracked position is ignored. For a tracked one it leads to
		// removal below.
		if (position == null && qty == 0) return;

		boolean isNew = position == null;
		if (position == null) {
			position = new Position(localSymbol, accountId, "", LiveTicker.get(inst), true, getServiceId());
		}
		position.setAvgPrice(Util.toFloat((String) m.get("6")));
		position.setQuantity(qty);
		position.setCommission(Util.toDouble((String) m.get("12")));
		position.updateUnrealizedPnL();
		position.updateMarketValue();
		position.setPnl(Util.toDouble((String) m.get("10008")));

		String strDate = (String) m.get("75");
		if (!Util.isEmpty(strDate)) {
			try {
				Date date = Util.parseDateEST(strDate, "yyyyMMdd");
				position.setOpenTime(date.getTime());
			} catch (Exception ex) {
				Util.log.warning("MBAllOSService::onPositionReport() bad trade date: " + strDate);
			}
		}
		if (isNew) {
			Positions.created(position);
		} else {
			// Rounding decides removal: a quantity of 0.4 rounds to 0 and removes the position,
			// while 0.6 keeps it.
			if (Math.round(position.getQuantity()) == 0) {
				Positions.remove(position);
			} else {
				Positions.updated(position);
			}
		}
	}

	void onOrderCancelReject(Map m) {
		String id = (String) m.get("37");
		String tag = (String) m.get("11");
		String clientId = (String) m.get("10017");
		String reason = (String) m.get("58");

		// The order is looked up by broker order id, then by tag, then by client id. Unknown
		// orders get no error entry, so their sender waits until its timeout and then carries on
		// as if the request succeeded.
		MWOrder order = OrderDirectory.findOrder(id);
		if (order == null && !Util.isEmpty(tag)) order = OrderDirectory.findByTag(tag);
		if (order == null && !Util.isEmpty(clientId)) order = OrderDirectory.findByOrigId(clientId);

		if (order == null) return;
		synchronized (orderErrors) {
			// The reason is stored under both the tag and the client id, because cancelOrder and
			// modifyOrder wait on whichever of those they had.
			orderErrors.put(tag, reason);
			if (!Util.isEmpty(clientId)) orderErrors.put(clientId, reason);
		}
		notifyOrderWaiters(order);
	}

	void onBusinessReject(Map m) {
		String refType = (String) m.get("372");
		String reason = (String) m.get("380");
		String errText = (String) m.get("58");
		// Only rejects that refer to a cancel (F), new order (D) or replace (G) are routed to
		// waiters. Anything else is logged.
		if (Util.in(refType, "F", "D", "G")) {
			String refId = (String) m.get("379");
			if (Util.isEmpty(refId)) return;
			MWOrder order = OrderDirectory.findOrder(refId);
			if (order == null) order = OrderDirectory.findByOrigId(refId);
			if (order == null) order = OrderDirectory.findByTag(refId);
			if (order == null) return;

			// When the broker gives no text, a message is built from the reason in 380 and the
			// kind of request that was rejected.
			if (Util.isEmpty(errText)) {
				if (Util.compare(refType, "F")) {
					errText = "Cancel Rejected: " + reason;
				} else if (Util.compare(refType, "D")) {
					errText = "Submit Rejected: " + reason;
				} else if (Util.compare(refType, "G")) {
					errText = "Modify Rejected: " + reason;
				}
			}
			synchronized (orderErrors) {
				// The error is keyed by the reference id from 379. A sender finds it only if it
				// waits on that same id.
				orderErrors.put(refId, errText);
			}
			notifyOrderWaiters(order);
		} else {
			Util.log.warning("TKService::onBusinessReject() unhandled message: " + FixConnection.encodeFields(m));
		}
	}

	void onExecReport(Map m) {
		String accountId = (String) m.get("1");
		String localSymbol = (String) m.get("55");
		String tradeType = (String) m.get("150");
		String clientId = (String) m.get("10017");
		System.err.println("ExecReport: " + localSymbol + " " + clientId + " 150=" + tradeType + " 39=" + (String) m.get("39")
				+ " 44=" + (String) m.get("44") + " 99=" + (String) m.get("99") + " 839=" + (String) m.get("839") + " 211="
				+ (String) m.get("211") + " 640=" + (String) m.get("640") + " 10004=" + (String) m.get("10004") + " 77="
				+ (String) m.get("77") + " 10073=" + (String) m.get("10073") + " 583=" + (String) m.get("583")
				+ " 6=" + (String) m.get("6")
				);

		// Reports with exec type "E", "6" or "A" are ignored entirely.
		if (Util.in(tradeType, "E", "6", "A")) return;

		MWInstrument inst = MWInstrument.get(localSymbol, getDataSourceType());
		try {
			if (inst == null)
				inst = resolveInstrument(localSymbol, (InstrumentType) null, (String) null, (String) null);
			if (inst == null) {
				Util.log.warning("MBAllOSService::onExecReport() instrument not found for trade: " + localSymbol);
				return;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}

		String orderId = (String) m.get("37");
		String tag = (String) m.get("11");

		long tradeTime = session.parseTime((String) m.get("60"));
		float avgPrice = Util.toFloat((String) m.get("6"));
		int side = Util.toInt((String) m.get("32"));
		int fillQty = Util.toInt((String) m.get("14"));
		int leaveQty = Util.toInt((String) m.get("151"));
		int qty = Util.toInt((String) m.get("38")); // OrderQty
		// When the order quantity is 0 or missing, the leaves quantity stands in for it. A missing
		// average price takes the last fill price.
		if (qty == 0) qty = Util.toInt((String) m.get("151")); // Fall back to leaves qty
		float lastPrice = Util.toFloat((String) m.get("31"));
		if (avgPrice == 0 && lastPrice != 0) avgPrice = lastPrice;
		double comm = Util.toDouble((String) m.get("12"));
		OrderAction tradeAction = convertSide((String) m.get("54"));
		OrderType orderType = convertOrderType((String) m.get("40"));
		String statusStr = (String) m.get("39");
		OrderStatus status = convertOrderStatus(statusStr);
		double pnl = Util.toDouble((String) m.get("10004"));
		String isOpen = (String) m.get("77");
		String parentId = (String) m.get("10073");
		String ocaId = (String) m.get("583");

		// Finds the order by broker id, then by tag, then by the client id, tried both as an order
		// id and as an original id.
		MWOrder order = OrderDirectory.findOrder(orderId);
		if (order == null && !Util.isEmpty(tag)) order = OrderDirectory.findByTag(tag);
		if (order == null && !Util.isEmpty(clientId)) {
			order = OrderDirectory.findOrder(clientId);
			if (order == null) order = OrderDirectory.findByOrigId(clientId);
		}
		// The trade id joins account, symbol, order id and time. The exists check keeps a report
		// replayed after a batch from registering the same fill twice.
		String strTradeId = accountId + ":" + localSymbol + ":" + orderId + ":" + tradeTime;
		if (Util.in(status, OrderStatus.FILLED, OrderStatus.PARTIALLY_FILLED) && !Executions.exists(accountId, strTradeId)) {
			// Add the trade
			Executions.register(inst, strTradeId, getUsername(), accountId, strTradeId, null, orderId, tradeTime, inst
					.getExchange(getDataSourceType()), tradeAction, side, lastPrice, comm, Util.compare(isOpen, "O"), pnl);
		}
		// If there an order id that is not known and we're not submitting a new order then skip it
		if (order == null && !Util.in(status, OrderStatus.SUBMITTED, OrderStatus.SUSPENDED)) return;

		// Order is completely filled and this is a duplicate status update
		if (order != null && order.isFilled() && Util.in(status, OrderStatus.FILLED, OrderStatus.PARTIALLY_FILLED)) return;

		// Cancel, expiry and bust statuses mark the order cancelled and wake its waiters. Status
		// "8" maps to BUSTED but is excluded here, so it goes on to the reject handling below.
		if (Util.in(status, OrderStatus.CANCELED, OrderStatus.EXPIRED,
				OrderStatus.BUSTED)
				&& !Util.compare(statusStr, "8")) {
			if (order.isCancelled()) {
				Util.log.warning("onExecReport() ignoring duplicate canceled status: " + status);
				return;
			}
			OrderDirectory.cancelOrder(order.getOrderId());
			notifyOrderWaiters(order);
			return;
		}

		if (Util.compare(tradeType, "8")) { // Rejected
			String text = (String) m.get("58");
			// A rejection whose text contains "not in acceptable state" (after the first
			// character) is re-placed once, 1.5 s later on a scheduler thread, and the order is
			// remembered in retryOrders so it is not retried again.
			if (!Util.isEmpty(text) && Util.indexOfIgnoreCase(text, "not in acceptable state") > 0 && !retryOrders.contains(order)) {
				Util.log.warning("ExecReport: retrying order: " + text + " order: " + order);
				retryOrders.add(order);
				final MWOrder placeOrder = order;
				Scheduler.execute(() -> {
					try {
						Thread.sleep(1500);
					} catch (Exception ignore) {
					}
					placeOrder(placeOrder);
				});
				return;
			}
		}
		// Any report that reaches this point ends the order's retry state, so a later rejection
		// with the same text can retry it once more.
		retryOrders.remove(order);
		boolean isNew = order == null;
		if (order == null) {
			order = new MWOrder(accountId, orderId, LiveTicker.get(inst), tradeAction, orderType, status);
		}
		if (Util.isEmpty(order.getTag())) order.setTag(tag);
		if (!Util.isEmpty(clientId) && Util.isEmpty(order.getOrigOrderId())) order.setOrigOrderId(clientId);
		order.setTicket(clientId);

		if (!Util.isEmpty(parentId)) order.setEntryOrder(false);
		order.setStatusCode((String) m.get("39"));
		boolean changed = false;
		// A change flag starts true for an order the directory treats as new. Each field that
		// differs below also sets it, and the flag decides whether orderModified fires.
		if (order.isNew()) changed = true;

		if (!Util.isEmpty(parentId)) {
			changed |= !Util.compare(order.getParentId(), parentId);
			order.setParentId(parentId);
		}
		if (!Util.isEmpty(ocaId)) {
			changed |= !Util.compare(order.getOCAId(), ocaId);
			order.setOCAId(ocaId);
		}

		if (fillQty != order.getFilled()) {
			order.setFilled(fillQty);
			changed = true;
			order.setLastFillTime(tradeTime);
		}
		if (leaveQty != order.getRemaining()) {
			order.setRemaining(leaveQty);
			changed = true;
			if (order.getFilled() > 0) order.setLastFillTime(tradeTime);
		}
		if (avgPrice != order.getAvgFillPrice()) {
			order.setAvgFillPrice(avgPrice);
			changed = true;
			order.setLastFillTime(tradeTime);
		}
		TIF tif = convertTIF((String) m.get("59"));
		// If neither the report nor the order has a time in force, cash instruments default to GTC
		// and everything else to DAY.
		if (order.getTif() == null && tif == null) {
			if (inst.isCash()) {
				tif = TIF.GTC;
			} else {
				tif = TIF.DAY;
			}
		}
		if (tif != null && tif != order.getTif()) {
			order.setTif(tif);
			changed = true;
		}
		// For a GTD order, the expiry date in 126 is applied when it parses to a non-zero time
		// that differs from the stored one.
		if (tif == TIF.GTD) {
			long time = session.parseTime((String) m.get("126"));
			if (time != 0 && (order.getGTD() == null || time != order.getGTD().getTime())) {
				order.setGTD(new Date(time));
				changed = true;
			}
		}
		if (qty != Math.round(order.getQuantity())) {
			order.setQuantity(qty);
			changed = true;
		}

		// A rejection first takes the code from 103 and its text mapping, and then any free text
		// in 58 replaces that reason.
		if (Util.compare(tradeType, "8")) { // Rejected
			order.setRejected(true);
			order.setRejectCode("REJECTED");
			if (!Util.isEmpty((String) m.get("103"))) {
				int rejectCode = Util.toInt((String) m.get("103"));
				order.setRejectCode(rejectCode);
				switch (rejectCode) {
				case 0:
					order.setRejectReason("Broker Option");
					break;
				case 1:
					order.setRejectReason("Unknown symbol");
					break;
				case 2:
					order.setRejectReason("Exchange closed");
					break;
				case 3:
					order.setRejectReason("Order exceeds limit");
					break;
				case 4:
					order.setRejectReason("Too late to enter");
					break;
				case 5:
					order.setRejectReason("Unknown Order");
					break;
				case 6:
					order.setRejectReason("Duplicate Order");
					break;
				}
			}
			String text = (String) m.get("58");
			if (!Util.isEmpty(text)) {
				order.setRejectReason(text);
			}
			Util.log.warning("onExecReport() order rejected: " + order.getRejectCode() + " reason: " + order.getRejectReason());
		}
		if (status == OrderStatus.SUBMITTED) {
			order.setOrderDate(new Date(tradeTime));
		}
		float auxPrice = inst.round(Util.toFloat((String) m.get("99")));
		float limitPrice = inst.round(Util.toFloat((String) m.get("44")));
		// Prices are compared after rounding to the instrument's tick, so float noise does not
		// flag a change. LIT and MIT orders store their limit price as the stop price as well.
		switch (orderType) {
		case LMT:
			if (limitPrice != order.getLimitPrice()) {
				order.setLimitPrice(limitPrice);
				changed = true;
			}
			break;
		case LIT:
			if (limitPrice != order.getLimitPrice()) {
				order.setLimitPrice(limitPrice);
				changed = true;
			}
			if (auxPrice != order.getStopPrice()) {
				order.setStopPrice((float) limitPrice);
				changed = true;
			}
			break;
		case STP:
			if (auxPrice != order.getAuxPrice()) {
				order.setAuxPrice(auxPrice);
				changed = true;
			}
			break;
		case STPLMT:
			if (auxPrice != order.getAuxPrice()) {
				order.setAuxPrice(auxPrice);
				changed = true;
			}
			if (limitPrice != order.getLimitPrice()) {
				order.setLimitPrice(limitPrice);
				changed = true;
			}
			break;
		case TRAIL:
			// A trailing order takes its stop price from 99, falling back to 640 when 99 is zero.
			// The trail amount in 211 is stored as the aux price. Zero values leave the order
			// unchanged.
			float trailAmt = Util.toFloat((String) m.get("211")); // Trail Amount
			float trailPrice = auxPrice;
			if (trailPrice == 0) trailPrice = inst.round(Util.toFloat((String) m.get("640"))); // Trail stop price
			if (trailPrice != 0 && trailPrice != order.getTrailStopPrice()) {
				order.setTrailStopPrice(trailPrice);
				changed = true;
			}
			if (trailAmt != 0 && trailAmt != order.getAuxPrice()) {
				order.setAuxPrice(trailAmt);
				changed = true;
			}
			break;

		case MIT:
			if (limitPrice != 0 && limitPrice != order.getLimitPrice()) {
				order.setLimitPrice(limitPrice);
				changed = true;
			}
			if (limitPrice != 0 && auxPrice != order.getStopPrice()) {
				order.setStopPrice(limitPrice);
				changed = true;
			}
			break;
		default:
			break;
		}

		// When the broker assigns a new order id to a known order, the directory re-keys it so
		// later lookups by id succeed.
		if (!isNew) {
			if (!Util.isEmpty(order.getOrderId()) && !Util.compare(order.getOrderId(), orderId)) {
				OrderDirectory.assignNewOrderId(order, orderId);
			}
		}
		if (status != null) {
			if (status != order.getStatus()) {
				order.setStatus(status);
				changed = true;
			}
		}
		// Parent and child links are kept in both directions: this order adopts every known order
		// that names it as parent, and its own parent adopts it.
		List<MWOrder> orders = OrderDirectory.getAllOrders();
		for (MWOrder o : orders) {
			if (!o.isParentEmpty() && Util.compare(o.getParentId(), order.getOrigOrderId())) {
				order.addChild(o.getOrigOrderId());
			}
		}
		if (!order.isParentEmpty()) {
			MWOrder parent = OrderDirectory.findByOrigId(order.getParentId());
			if (parent != null) {
				parent.addChild(order.getOrigOrderId());
			}
		}
		// The first matching outcome wins. A filled order is reported as filled. A new order is
		// created unless it is already cancelled or rejected. A rejection is reported next.
		// Changes are held back while a cancel-replace is in progress, and otherwise reported as a
		// modification.
		if (order.isFilled()) {
			OrderDirectory.orderFilled(order.getOrderId());
		} else if (isNew) {
			if (!(order.isCancelled() || order.isRejected())) {
				OrderDirectory.createOrder(order);
			}
		} else if (order.isRejected()) {
			OrderDirectory.orderRejected(order.getOrderId());
		} else if (changed && order.isCancelReplaceInProgress()) {
			// Ignore changes until we have processed the cancel replace request
		} else if (changed) {
			order.commitChanges();
			OrderDirectory.orderModified(order.getOrderId());
		}
		notifyOrderWaiters(order);
	}// end of function onExecReport

	/**
	 * Wakes every thread waiting on the order's tag, order id, original id or chain id. Interning
	 * turns each into the same String object the sender locked, so notifyAll reaches that sender.
	 */
	private void notifyOrderWaiters(MWOrder order) {
		if (order == null) return;
		if (!Util.isEmpty(order.getTag())) {
			String tag = order.getTag().intern();
			synchronized (tag) {
				tag.notifyAll();
			}
		}
		String id = order.getOrderId().intern();
		synchronized (id) {
			id.notifyAll();
		}
		if (!Util.isEmpty(order.getOrigOrderId())) {
			String origId = order.getOrigOrderId().intern();
			synchronized (origId) {
				origId.notifyAll();
			}
		}
		if (!Util.isEmpty(order.getChainId())) {
			String chainId = order.getChainId().intern();
			synchronized (chainId) {
				chainId.notifyAll();
			}
		}
	}

	void refreshTickers() {
		// Skipped when offline. Otherwise every ticker the base class tracks is resubscribed
		// through the same unsubscribe-then-subscribe path.
		if (isOffline()) return;

		List<LiveTicker> tickers = getTickers();
		for (LiveTicker ticker : tickers) {
			subscribeTicker(ticker);
		}
	}

	void subscribeTicker(LiveTicker ticker) {
		String impSymbol = ticker.getInstrument().getSymbol(getDataSourceType()).toUpperCase();
		// Every call unsubscribes first, so repeated calls do not pile up subscriptions. An
		// inactive ticker stays unsubscribed.
		dataSession.send("U|1003=" + impSymbol);
		if (isQuoteActive(ticker)) {
			String ql = "20000";
			// Field 2000 is sent as "20002" instead of "20000" when market depth is active for the
			// ticker. The "H" request is sent before the "S" subscription.
			if (isDepthActive(ticker)) ql = "20002";
			dataSession.send("H|1003=" + impSymbol);
			dataSession.send("S|1003=" + impSymbol + ";2000=" + ql);
		}
	}

	static OrderType convertOrderType(String type) {
		// An empty code and any unmapped code both fall back to MKT. Unmapped codes are also
		// logged.
		if (Util.isEmpty(type)) return OrderType.MKT;
		switch (type) {
		case "1":
			return OrderType.MKT;
		case "2":
			return OrderType.LMT;
		case "3":
			return OrderType.STP;
		case "4":
			return OrderType.STPLMT;
		case "z":
			return OrderType.LIT;
		case "J": // Market if Touched
			return OrderType.MIT;
		case "P": // Pegged (Trailing Stop)
			return OrderType.TRAIL;
		}
		Util.log.warning("TKService::convertOrderType() unmapped type: " + type);
		return OrderType.MKT;
	}

	/**
	 * Buys are "1" and non-stock sells are "2". A stock sell is "2" when it closes against an
	 * unfilled parent. Otherwise the position decides: a position of 0 gives "5", while 100 shares
	 * long gives "2".
	 */
	static String getOrderSideCode(MWOrder order) {
		if (order.isBuy()) return "1";
		// Non stock orders are plain sells
		MWInstrument inst = order.getAcctInstrument();
		if (!inst.isStock()) return "2";
		// If there is a parent orderId and it hasn't been filled then this order is assumed to be a close order
		MWOrder parent = order.getParentOrder();
		if (parent != null && !parent.isFilled() && !parent.isForceClientAttached()) return "2";

		// Otherwise we want to check the position, if it's long then this is a sell otherwise it's a sell short
		if (Math.round(Positions.getPosition(inst, order.getAccount())) <= 0) {
			return "5";
		}
		return "2";
	}

	/**
	 * Several codes fold together: "0", "5", "D" and "R" are SUBMITTED, "3", "4" and "I" are
	 * CANCELED, and "8" and "H" are BUSTED. Unmapped codes are logged and treated as CANCELED.
	 */
	static OrderStatus convertOrderStatus(String type) {
		switch (type) {
		case "0":
			return OrderStatus.SUBMITTED;
		case "1":
			return OrderStatus.PARTIALLY_FILLED;
		case "2":
			return OrderStatus.FILLED;
		case "3":
			return OrderStatus.CANCELED;
		case "4":
			return OrderStatus.CANCELED;
		case "5":
			return OrderStatus.SUBMITTED;
		case "6":
			return OrderStatus.PENDING_CANCEL;
		case "7":
			return OrderStatus.STOPPED;
		case "8":
			return OrderStatus.BUSTED;
		case "9":
			return OrderStatus.SUSPENDED;
		case "A":
			return OrderStatus.PENDING_NEW;
		case "B":
			return OrderStatus.CALCULATED;
		case "C":
			return OrderStatus.EXPIRED;
		case "D":
			return OrderStatus.SUBMITTED;
		case "E":
			return OrderStatus.PENDING_REPLACE;
		case "H":
			return OrderStatus.BUSTED;
		case "I":
			return OrderStatus.CANCELED;
		case "R":
			return OrderStatus.SUBMITTED;
		}
		Util.log.warning("TKService::convertOrderStatus() unmapped status: " + type);
		return OrderStatus.CANCELED;
	}

	static TIF convertTIF(String type) {
		// Returns null for an empty code, so onExecReport can apply its own default. "5" and "6"
		// both read as GTD, and unmapped codes are logged and read as GTC.
		if (Util.isEmpty(type)) return null;
		switch (type) {
		case "0":
			return TIF.DAY;
		case "1":
			return TIF.DAY_PLUS;
		case "G":
			return TIF.GTC;
		case "2":
			return TIF.ATO;
		case "3":
			return TIF.IOC;
		case "4":
			return TIF.FOK;
		case "5":
			return TIF.GTD;
		case "6":
			return TIF.GTD;
		case "7":
			return TIF.ATC;
		}
		Util.log.warning("TKService::convertTIF() unmapped tif: " + type);
		return TIF.GTC;
	}

	static OrderAction convertSide(String side) {
		// Codes "3" and "4" collapse to plain BUY and SELL, and "5" and "6" both map to SHORT.
		// Unmapped sides are logged and read as BUY.
		switch (side) {
		case "1":
			return OrderAction.BUY;
		case "2":
			return OrderAction.SELL;
		case "3":
			return OrderAction.BUY; // BUY MINUS
		case "4":
			return OrderAction.SELL; // SELL PLUS
		case "5":
			return OrderAction.SHORT;
		case "6":
			return OrderAction.SHORT;
		}
		Util.log.warning("TKService::convertSide() unmapped side: " + side);
		return OrderAction.BUY;
	}
}// end of file
