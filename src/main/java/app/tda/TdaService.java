/*
 * Connects the platform to a broker's REST API and its streaming WebSocket. An OAuth authorization
 * code is exchanged for tokens, the user-principals call supplies the streamer address and login
 * credential, and the LOGIN reply is awaited on connectionLock before account activity is
 * subscribed. REST calls through httpGetWithRetry and authHeaders load accounts, positions,
 * orders, trade history, quotes, bars, instrument searches and option chains, turning JSON into
 * MWInstrument, Position, MWOrder and Execution objects. Order placement, modification and
 * cancellation post to the REST API and then block on the order's monitor. They wake when
 * processMessage, fed by the stream's account-activity XML, matches the broker's event against
 * pendingOrders, pendingModifications or pendingCancels and calls notifyOrderWaiters.
 */
package app.tda;

import bars.BaseBar;

import com.melsanex.common.HttpErrorCode;
import com.melsanex.common.MWException;
import com.melsanex.common.Scheduler;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.util.ComponentTemplateJsonWriter;
import com.melsanex.common.util.CollectionJsonWriter;
import com.melsanex.common.util.HttpUtil;
import com.melsanex.common.util.JsonUtil;
import com.melsanex.common.util.UrlUtil;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.ConnectionErrorCode;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.OptionSymbolParser;
import com.melsanex.platform.common.OrderActions;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.Execution;
import com.melsanex.platform.databean.Executions;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.Positions;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.BarDataRequest;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.MessageConsumer;
import com.melsanex.platform.service.SymbolUtil;
import com.melsanex.platform.service.TickType;
import com.melsanex.platform.service.TokenInfo;
import com.melsanex.platform.service.srvc.AbstractWebService;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Keeps per-connection state in instance fields declared near the end of the class: token, account
 * and streamer ids, the request counter, the position cache, the pending-operation maps and the
 * loading flags that stop re-entrant loads.
 */
public class TdaService extends AbstractWebService { 
  /**
   * Sent as client_id in both token requests and as apiKey on each of the three option-chain
   * queries.
   */
  static final String CLIENT_ID = "YOUR_CLIENT_ID";
  
  /**
   * Sent with both the code exchange in doConnect and the refresh in refreshToken; under OAuth 2.0
   * the token endpoint compares it with the redirect used when the code was issued.
   */
  static final String REDIRECT_URI = "https://www.vendor.example/tdaLoginCode";
  /** The JSON API's host, a setting (tda2.url); the streamer's host comes with the login, over the scheme tda2.streamer.scheme. */
  static final String API_BASE_URL = System.getProperty("tda2.url", "https://api.tdameritrade.com/v1/");
  /**
   * Read once when the class loads, like API_BASE_URL, so changing the system property afterwards
   * has no effect on a running service.
   */
  static final String STREAMER_SCHEME = System.getProperty("tda2.streamer.scheme", "wss");

  /**
   * Field initializers run before this body, so the formats already exist here. Only the date-only
   * and display formats are moved to EST; the two timestamp formats keep the default zone because
   * their patterns carry an explicit offset.
   */
  public TdaService() {
    super(new TdaServiceInfo());
    dateFormat.setTimeZone(Util.EST);
    displayDateFormat.setTimeZone(Util.EST);
  }

	@Override
	public boolean isSupported(MWInstrument ins) { 
  	return false;
  }
  

  /**
   * Only a connected service is touched: the token is refreshed and polling restarted so the
   * pollers use the new token. Any failure tears the connection down with disconnect and reports
   * the exception's message.
   */
  @Override
	protected void doWakeup() {
  	System.err.println("TDAService2::doWakeup()");
  	if (!isConnected()) return;
  	try {
  		System.err.println("TDAService2::doWakeup() refreshing token");
  		refreshToken();
  		stopPolling();
  		startPolling();
  	}
  	catch (Exception e) {
  	  e.printStackTrace();
  		disconnect();
  		reportError(e.getMessage());
  	}
	}
  
  /** Quick connect, throws no exceptions */
  @Override
	public boolean quickConnect() {
  	// The ConnectTask is created on the UI thread by runAndWait, and the wrapper carries it back
  	// out of the lambda, since a local variable captured by a lambda cannot be reassigned.
  	CollectionJsonWriter wrapper = new CollectionJsonWriter();
  	UIUtil.runAndWait(() -> {
  		wrapper.set(new ConnectTask(this, true));
  	});
  	return ((ConnectTask) wrapper.value).isSuccess();
  }
  
  @Override
	public boolean connect() throws MWException {
  	CollectionJsonWriter wrapper = new CollectionJsonWriter();
  	UIUtil.runAndWait(() -> {
  		wrapper.set(new ConnectTask(this, false));
  	});
  	// The work-offline and quit outcomes are checked before success and become MWExceptions with
  	// their own codes, so callers can tell them apart from a plain failed connect.
  	if (((ConnectTask) wrapper.value).isWorkOffline()) throw new MWException(ConnectionErrorCode.E_WORKSPACE_WORK_OFFLINE);
  	if (((ConnectTask) wrapper.value).isQuit()) throw new MWException(ConnectionErrorCode.E_WORKSPACE_QUIT);
  	return ((ConnectTask) wrapper.value).isSuccess();
  }
  
	@Override
	public boolean doConnect(ConnectionInfo connInfo, boolean quickConnect) throws MWException {
		// A quick connect returns at once, without requesting a token or opening the streamer.
		if (quickConnect) {
			return true;
		}
		
    // Polling is stopped before the token exchange and started again only after the streamer login
    // succeeds, so no poll runs between the old and the new token.
    stopPolling();
    
		String url = API_BASE_URL+"oauth2/token";
		// LinkedHashMap keeps the form fields in insertion order. The code field carries the
		// one-time authorization code from connInfo, trimmed of surrounding whitespace.
		Map<String, String> params = new LinkedHashMap<>();
		params.put("grant_type", "authorization_code");
		params.put("refresh_token", "");
		params.put("access_type", "offline");
		params.put("code", Util.trim(connInfo.getCode()));
		params.put("client_id", CLIENT_ID); 
		params.put("redirect_uri", REDIRECT_URI);
		
		// Declared outside the try so that the raw response body can be logged when JSON parsing
		// fails.
		String content="";
		try {
			content = HttpUtil.postFormContent(url, null, params);
			JSONObject jo = new JSONObject(content);
			tokenInfo = new TokenInfo();
			tokenInfo.setAccessToken(Util.trim(jo.str("access_token")));
			tokenInfo.setRefreshToken(Util.trim(jo.str("refresh_token")));
			tokenInfo.setRefreshTokenExpiresIn(jo.getInt("refresh_token_expires_in"));
			tokenInfo.setExpiresIn(jo.getInt("expires_in"));
			tokenInfo.setTokenType(Util.trim(jo.str("token_type")));
			tokenInfo.setScope(Util.trim(jo.str("scope")));
		}
		catch (Exception ex) {
		  Util.log.severe(content);
			throw new MWException(ConnectionErrorCode.E_GET_AUTH_TOKEN_EXC, ex.getMessage());
		}
		
		// A response that parsed but held no access token is reported as E_TOKEN_NOT_APPROVED
		// rather than as a parse error.
		if (Util.isEmpty(tokenInfo.getAccessToken())) {
			Util.log.warning("TDAService::connect() empty access token!");
			throw new MWException(ConnectionErrorCode.E_TOKEN_NOT_APPROVED);
		}
		
		// Cleared so that a load flag left set from an earlier session cannot make loadOrders,
		// loadPositions or loadTradeHistory return without doing anything.
		loadingOrders = loadingPositions = loadingTransactions = false;
		System.err.println("Scope: "+tokenInfo.getScope());
		System.err.println("Type: "+tokenInfo.getTokenType());
		System.err.println("Expires: "+tokenInfo.getExpires());
		System.err.println("Refresh Expires: "+tokenInfo.getRefreshExpires());
		
		// valid token, now connect to websocket for live data
		connectStreamer();

		// Set only after connectStreamer returned without throwing; a failed streamer login leaves
		// the service disconnected even though a token was obtained.
		connected = true;
		startPolling();
		onConnected();
		return true;
	}

	/**
	 * Reads the user principals to get the streamer URL, account id, app id and subscription key,
	 * opens the WebSocket, sends ADMIN LOGIN and waits up to 60 seconds for processMessage to
	 * record the reply code. On code 0 it schedules the ACCT_ACTIVITY subscription; any other
	 * outcome stops the message consumer and throws E_CONNECTION_FAILED.
	 */
	private void connectStreamer() throws MWException {
		// Any earlier socket is logged out and closed first, so a reconnect does not leave two
		// streams feeding processMessage.
		disconnectStreamer();
		try {
			ComponentTemplateJsonWriter cont = httpGet(API_BASE_URL+"userprincipals?fields=streamerSubscriptionKeys,streamerConnectionInfo", 60000);
			JSONObject principals = new JSONObject(cont.getContent());
			JSONObject jo = principals.obj("streamerInfo");
			// The socket URL joins the scheme setting, the host from streamerSocketUrl and a fixed
			// /ws path.
			String url = STREAMER_SCHEME+"://"+jo.str("streamerSocketUrl")+"/ws";

			// loads user info
			accountNames.clear();
			List<JSONObject> accounts = principals.getObjList("accounts");
			// Only the first account is used for the streamer login and for the account field of
			// every later request. An empty accounts list makes get(0) throw, which the outer
			// catch turns into E_CONNECTION_FAILED.
			JSONObject acct = accounts.get(0);
			accountId = acct.str("accountId");
			appId = jo.str("appId");
			
			JSONObject sub = principals.obj("streamerSubscriptionKeys");
			// The key is optional here; when the response lacks it, subscriptionKey keeps whatever
			// value it had and the ACCT_ACTIVITY request sends that.
			if (sub != null && sub.has("keys")) {
				List<JSONObject> keys = sub.getObjList("keys");
				if (keys.size() > 0) {
					JSONObject k = keys.get(0);
					subscriptionKey = k.str("key");
				}
			}
			
			for (JSONObject ai : accounts) 
				accountNames.put(ai.str("accountId"), ai.str("displayName"));
			
			// Started before the socket opens; every failure path below stops it again, as does
			// disconnect.
			messageConsumer.start();
			// join blocks until the handshake completes or the 60-second connect timeout fails it;
			// a failure surfaces as an exception caught below. The HTTP client runs its work on
			// the shared Scheduler executor.
			webSocket = HttpClient.newBuilder().executor(Scheduler.getExecutor()).build().newWebSocketBuilder().connectTimeout(Duration.ofMillis(60000)).buildAsync(new URI(url), new TdaStreamListener(this)).join();
			
			JSONObject lr = new JSONObject();
			lr.put("service", "ADMIN");
			lr.put("command", "LOGIN");
			
			// tokenTimestamp is parsed through parseTimestamp into epoch milliseconds, the form
			// the credential's timestamp field carries.
			long ts = parseTimestamp(jo.str("tokenTimestamp"));
			
			// The credential is built as a query string of login fields and then URL-encoded as a
			// whole, so it travels as a single parameter value.
			String init = "userid="+accountId+"&token="+jo.str("token")+"&company="+acct.str("company")+"&segment="+acct.str("segment")+"&cddomain="+acct.str("accountCdDomainId")+"&usergroup="+jo.str("userGroup")+"&accesslevel="+jo.str("accessLevel")+"&authorized=Y&timestamp="+ts+"&appid="+appId+"&acl="+jo.str("acl");
			JSONObject params = new JSONObject();
			params.put("credential", UrlUtil.encode(init));
			params.put("token", jo.str("token"));
			params.put("version", "1.0");
			params.put("qoslevel", 0);
			lr.put("parameters", params);
			
			try {
			  synchronized(connectionLock) {
			    // Reset before sending, under the lock that processMessage takes to set it from the
			    // LOGIN reply, so the reply cannot come before the wait.
			    loginCode = -1; // reset it
			    loginMessage = "";
			    sendRequests(lr);
			    // wait releases connectionLock while blocked, which lets processMessage enter it
			    // to notify; the wait also ends after 60 seconds with no reply.
			    connectionLock.wait(60000);
			  }
			}
			catch (Exception ex) { ex.printStackTrace(); }
		}		
		catch (Exception ex) {
		  messageConsumer.stop();
			ex.printStackTrace();
			throw new MWException(ConnectionErrorCode.E_CONNECTION_FAILED, ex.getMessage());
		}

		// Any code other than zero fails the connection, reported with the server's message. A
		// code of -1 means no LOGIN reply came within the wait.
		if (loginCode != 0) {
      messageConsumer.stop();
			throw new MWException(ConnectionErrorCode.E_CONNECTION_FAILED, loginMessage);
		}
		
    // Now subscribe to account activity
		JSONObject reg = new JSONObject();
		reg.put("service", "ACCT_ACTIVITY");
		reg.put("command", "SUBS");
		JSONObject params = new JSONObject();
		params.put("keys", subscriptionKey);
		params.put("fields", "0,1,2,3");
		reg.put("parameters", params);
		
		// send after a short delay
		Scheduler.schedule(() -> sendRequests(reg), 2000L);
	}
	
	/**
	 * Wraps any number of requests into one message with a requests array, stamping each with a
	 * fresh requestid, the login account and appId. The passed objects are modified in place. With
	 * no socket or a closed output side the requests are only logged and dropped.
	 */
	private void sendRequests(JSONObject... requests) {
		if (requests.length == 0) return;
		if (webSocket == null || webSocket.isOutputClosed()) {
			Util.log.warning("TDAService::send() connection lost! "+Util.separate(requests, "\n"));
			return;
		}
		JSONObject req = new JSONObject();
		JSONArray reqs = new JSONArray();
		for (JSONObject r : requests) {
			// The counter is sent as a string, 0 then 1 and so on, across the whole life of this
			// instance; disconnect does not reset it.
			r.put("requestid", ""+requestCounter++);
			r.put("account", accountId);
			r.put("source", appId);
			reqs.put(r);
		}
		req.put("requests", reqs);
		// sendText returns a future that is not awaited, so this method returns as soon as the
		// send is queued.
		webSocket.sendText(new StringBuffer(req.toString()), true);
	}
	
	/**
	 * Sends ADMIN LOGOUT and waits up to 60 seconds for processMessage to notify connectionLock on
	 * the LOGOUT reply, then sends a normal-closure frame. The account and source set here are
	 * overwritten by sendRequests with accountId and appId.
	 */
	private void disconnectStreamer() {
		if (webSocket == null) return;
		synchronized(webSocket) {
			JSONObject lr = new JSONObject();
			lr.put("service", "ADMIN");
			lr.put("command", "LOGOUT");
			lr.put("account", "LOGOUT");
			lr.put("source", "LOGOUT");
			try {
			  synchronized(connectionLock) {
			    sendRequests(lr);
			    connectionLock.wait(60000);
			  }
			}
			catch (Exception ex) { ex.printStackTrace(); }
			webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "ok");
		}
		// Cleared even when the logout wait failed, so sendRequests afterwards treats the service
		// as having no socket.
		webSocket = null;
	}
  
	@Override
	protected void refreshToken() throws MWException {
		Util.log.info("TDAService::refreshToken() refreshing token ");
		String url = API_BASE_URL+"oauth2/token";
    Map<String, String> params = new HashMap<>();
    params.put("grant_type", "refresh_token");
    params.put("refresh_token", tokenInfo.getRefreshToken());
    params.put("access_type", "offline");
    params.put("client_id", CLIENT_ID); 
    params.put("redirect_uri", REDIRECT_URI);

    ComponentTemplateJsonWriter cont = HttpUtil.postForm(url, params, 30000);
    if (!cont.isOk()) {
      Util.log.warning("TDAService::refreshToken() error refreshing token: "+cont.getStatusCode()+" url: "+url+" content: "+cont.getContent());
      throw new MWException(ConnectionErrorCode.E_GET_AUTH_TOKEN, cont.getStatusCode(), cont.getContent());
    }
    
    String content = cont.getContent();
    
    try {
      JSONObject jo = new JSONObject(content);
      tokenInfo = new TokenInfo();
      tokenInfo.setAccessToken(jo.str("access_token"));
      tokenInfo.setRefreshToken(jo.str("refresh_token"));
      tokenInfo.setRefreshTokenExpiresIn(jo.getInt("refresh_token_expires_in"));
      tokenInfo.setExpiresIn(jo.getInt("expires_in"));
      tokenInfo.setTokenType(jo.str("token_type"));
      tokenInfo.setScope(jo.str("scope"));
    }
    catch (Exception ex) {
      Util.log.severe(content);
      throw new MWException(ConnectionErrorCode.E_GET_AUTH_TOKEN_EXC, ex.getMessage());
    }
	}

	@Override
	protected List doFindInstruments(String symbol, String name, InstrumentType type, String defExchange, String filterExchange, boolean exactMatch) {
		List output = new ArrayList();
		String url = API_BASE_URL+"instruments/?symbol=";
		if (!Util.isEmpty(symbol)) {
			url += UrlUtil.encode(symbol)+".*&projection=symbol-regex";
		}
		else if (!Util.isEmpty(name)) {
		  url += UrlUtil.encode(name)+"&projection=desc-search";
		}
		
		System.err.println(url);
		
		ComponentTemplateJsonWriter cont = httpGet(url, 60000);
		// A failed status gives an empty list rather than an exception.
		if (cont.isOk() == false) {
			Util.log.warning("TDAService2::doFindInstruments() status code: "+cont.getStatusCode()+" url: "+url);
			return output;
		}
		
		try {
			System.err.println(cont.getContent());
			JSONObject jo = new JSONObject(cont.getContent());
			Set<String> set = jo.keySet();
			for (String key : set) {
				JSONObject ins = jo.obj(key);
				InstrumentType t2 = toInstrumentType2(ins.str("assetType"));
				// A null type accepts every asset type. ETF maps to STOCK in toInstrumentType2, so
				// a STOCK search also returns ETFs.
				if (type != null && type != t2) continue;
				String exch = ins.str("exchange");
				// UNKNOWN counts as no exchange, so when the caller passes a filterExchange such
				// entries are dropped by the check below.
				if (Util.compareIgnoreCase(exch, "UNKNOWN")) exch = "";
				if (!Util.isEmpty(filterExchange) && !Util.compareIgnoreCase(filterExchange, exch)) continue;
				output.add(parseInstrument(ins));
			}		
		}		
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return output;
	}	


	@Override
	@SneakyThrows
	protected List doGetOptionExpirations(String symbol, InstrumentType type, String exchange) {
		Map<String, String> params = new HashMap<>();
		params.put("apiKey", CLIENT_ID);
		params.put("symbol", symbol);
		params.put("includeQuotes", "FALSE");
		params.put("strikeCount", "1");
		ComponentTemplateJsonWriter cont = httpGetWithRetry(API_BASE_URL+"marketdata/chains", params, 60000);
		if (!cont.isOk()) throw new MWException(ConnectionErrorCode.E_GET_OPTIONS, symbol, cont.getContent());
		try {
			JSONObject jo = new JSONObject(cont.getContent());
			List<Long> times = new ArrayList<>();
			List<MWInstrument> contracts = parseOptionChain(jo, null, null, true);
			// List.contains keeps the first occurrence of each time, so the result follows the
			// chain's order, calls then puts, and is not sorted.
			contracts.forEach(c -> { Long t = c.getExpiryTime(); if (!times.contains(t)) times.add(t); });
			return times;
		}		
		catch (Exception ex) {
			ex.printStackTrace();
			return Collections.emptyList();
		}		
	}
	
	@Override
	protected List doGetOptionStrikes(String symbol, InstrumentType type, String exchange, Long expiry) throws MWException {
		// A null expiry returns null, not an empty list. The chain is queried from the day before
		// to the day after the expiry in EST, and parseOptionChain gets no expiry filter, so
		// strikes of every contract in that window, calls and puts, are collected without
		// duplicates.
		if (expiry == null) return null;
		Map<String, String> params = new HashMap<>();
		params.put("apiKey", CLIENT_ID);
		params.put("symbol", symbol);
		params.put("includeQuotes", "FALSE");
		// 86400000 ms is one day; the window is widened by a day on each side of the expiry's
		// date.
		params.put("fromDate", formatDate(expiry-86400000L));
		params.put("toDate", formatDate(expiry+86400000L));
		ComponentTemplateJsonWriter cont = httpGetWithRetry(API_BASE_URL+"marketdata/chains", params, 60000);
		if (!cont.isOk()) throw new MWException(ConnectionErrorCode.E_GET_OPTIONS, symbol, cont.getContent());
		
		try {
			JSONObject jo = new JSONObject(cont.getContent());
			List<Double> strikes = new ArrayList<>();
			List<MWInstrument> contracts = parseOptionChain(jo, null, null, true);
			contracts.forEach(c -> { Double s = c.getStrikePrice(); if (!strikes.contains(s)) strikes.add(s); });
			return strikes;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return Collections.emptyList();
		}
		
	}
	
	@Override
	@SneakyThrows
	protected List doGetOptionContracts(String symbol, InstrumentType type, String exchange, OptionType optionType, Long expiry, Double strike, boolean includeExpired) {
		Map<String, String> params = new HashMap<>();
		params.put("apiKey", CLIENT_ID);
		params.put("symbol", symbol);
		params.put("includeQuotes", "FALSE");
		if (strike != null) params.put("strike", Util.formatDouble(strike, 2));
		if (expiry != null) {
			params.put("fromDate", formatDate(expiry-86400000L));
			params.put("toDate", formatDate(expiry+86400000L));
		}
		ComponentTemplateJsonWriter cont = httpGetWithRetry(API_BASE_URL+"marketdata/chains", params, 60000);
		if (!cont.isOk()) throw new MWException(ConnectionErrorCode.E_GET_HISTORICAL_DATA, symbol, cont.getContent());
		
		try {
			JSONObject jo = new JSONObject(cont.getContent());
			return parseOptionChain(jo, expiry, strike, includeExpired);
		}		
		catch (Exception ex) {
			ex.printStackTrace();
			return Collections.emptyList();
		}
	}

	/**
	 * Walks callExpDateMap then putExpDateMap, each keyed by expiry and then strike, holding a
	 * list of contracts. A contract is kept when it is unexpired or includeExpired is set, when
	 * strike is null or equal after rounding both to two decimals, so 152.499 and 152.5 both
	 * become 152.5 and match, and when expiry is null or both fall on the same MM/DD/YYYY in EST.
	 */
	private List parseOptionChain(JSONObject jo, Long expiry, Double strike, boolean includeExpired) {
		List output = new ArrayList();
		String udl = jo.str("symbol");
		// Parse calls
		JSONObject calls = jo.obj("callExpDateMap");
		// Formatted once; contracts are compared by calendar day, so a different time of day on
		// the same date still matches.
		String expDate = expiry == null ? "":Util.formatMMDDYYYYEST(expiry);
		for (String expKey : (Set<String>) calls.keySet()) {
			JSONObject strikes = calls.obj(expKey);
			for (String strikeKey : (Set<String>) strikes.keySet()) {
				List<JSONObject> contracts = strikes.getObjList(strikeKey);
				for (JSONObject jc : contracts) {
  				MWInstrument c = parseOptionContract(jc, udl);
  				if ((includeExpired || !c.isExpired()) && (strike == null || Util.roundDouble(strike, 2) == Util.roundDouble(c.getStrikePrice(), 2)) && (expiry == null || Util.compare(expDate, Util.formatMMDDYYYYEST(c.getExpiryTime())))) output.add(c);
				}
			}
		}
		
		// Parse puts
		JSONObject puts = jo.obj("putExpDateMap");
		for (String expKey : (Set<String>) puts.keySet()) {
			JSONObject strikes = puts.obj(expKey);
			for (String strikeKey : (Set<String>) strikes.keySet()) {
				List<JSONObject> contracts = strikes.getObjList(strikeKey);
				for (JSONObject jc : contracts) {
  				MWInstrument c = parseOptionContract(jc, udl);
  				if ((includeExpired || !c.isExpired()) && (strike == null || Util.roundDouble(strike, 2) == Util.roundDouble(c.getStrikePrice(), 2)) && (expiry == null || Util.compare(expDate, Util.formatMMDDYYYYEST(c.getExpiryTime())))) output.add(c);
				}
			}
		}
		
		return output;
	}

	/**
	 * Reuses the registered MWInstrument for the symbol when one exists, refreshes it from the
	 * chain and publishes it with MWInstrument.update. For an unseen symbol a new object is built
	 * and returned without being registered.
	 */
	private MWInstrument parseOptionContract(JSONObject jc, String udl) {
	  String sym = jc.str("symbol");
	  MWInstrument out = MWInstrument.get(sym, getSourceType());
	  boolean isNew = out == null;
	  if (isNew) out = new MWInstrument(sym, InstrumentType.OPTION, jc.str("exchangeName"), "USD", getSource());
	  out.setDescription(jc.str("description"));
	  out.setUnderlying(udl);
	  out.setContractSize(jc.getInt("multiplier"));
    // new Date takes epoch milliseconds, so expirationDate is read as milliseconds.
    out.setExpiryDate(new Date(jc.getLong("expirationDate")));
    // Any value other than CALL, including a missing field, becomes PUT.
    out.setOptionType(Util.compare(jc.str("putCall"), "CALL") ? OptionType.CALL : OptionType.PUT);
    out.setMinTick(0.01);
    out.setStrikePrice(jc.getDouble("strikePrice"));
    // Built after expiry, strike and option type are set, because buildOptionTitle reads all
    // three.
    out.setSymbolDisplay(buildOptionTitle(out));
    out.setTitle(buildOptionTitle(out));
    if (!isNew) MWInstrument.update(out);
	  return out;
	}

	/**
	 * Takes the symbol up to its first underscore as the root, or the first three characters when
	 * there is none, then appends the expiry as MMM dd yyyy in EST, the strike and Put or Call.
	 * For ABC_120 with strike 50.0 as a call this gives ABC, the date, 50.0 and Call, separated by
	 * spaces. A symbol no longer than the cut point is used whole and logged; types other than PUT
	 * and CALL add nothing after the strike.
	 */
	String buildOptionTitle(MWInstrument ins) {
    if (ins == null) return null;
    String s = ins.getSymbol();
    int idx = s.indexOf('_');
    if (idx < 0) idx = 3;
    StringBuilder out = new StringBuilder();
    if (idx < s.length()) {
      out.append(s.substring(0, idx)).append(' ');
    }
    else {
      out.append(s).append(' ');
      Util.log.warning("MWUtil::genOptionTitle() bad symbol: "+s);
    }
    
    out.append(Util.format(ins.getExpiryTime(), displayDateFormat)).append(' ');
    out.append(ins.getStrikePrice()).append(' ');
    switch (ins.getOptionType()) {
      case PUT:
        out.append("Put");
        break;
      case CALL:
        out.append("Call");
        break;
    }
    return out.toString();
  }

	@Override
	protected boolean isTokenBased() {
		return true;
	}
	

	@Override
	protected void doDisconnect() {
		disconnect();
	}

	@Override
	public void disconnect() {
    disconnecting = true;
		try {
      stopPolling();
      disconnectStreamer();
		}
		finally {
      connected = false;
      messageConsumer.stop();
		  onDisconnected();
		  disconnecting = false;
		}
	}

	/*
	 * Accounts
	 */
	@Override
	public void loadAccounts() {
		boolean changed = false;
		JSONArray accounts = requestAccounts2();
		// A failed request or unparsable body leaves accounts and cached positions untouched.
		if (accounts == null) return;
		
		List<String> ids = new ArrayList<>();
		
		for (int i=0; i < accounts.length(); i++) {
			JSONObject obj = accounts.getJSONObject(i);
			JSONObject sa = obj.obj("securitiesAccount");
			if (sa == null) {
				System.err.println("securitiesAccount not found! "+obj);
				continue;
			}
			ids.add(sa.str("accountId"));
		}
		
		List accountIds = getAccountIds();
		// Both lists are sorted before comparing, so the same ids in a different order do not
		// reset the accounts.
		Util.sort(accountIds);
		List localIds = new ArrayList(ids);
		Util.sort(localIds);
		if (!Util.compare(accountIds, localIds)) {
			changed = true;
			resetAccounts();
			for (String id : ids) {
				addAccount(new Account(id));
			}
		}
		
		for (int i=0; i < accounts.length(); i++) {
			JSONObject obj = accounts.getJSONObject(i);
			JSONObject sa = obj.obj("securitiesAccount");
      if (sa == null) continue;
      String accountId = sa.str("accountId");
			Account acct = getAccount(accountId);
			if (acct == null) {
				System.err.println("internal account not found: "+accountId);
				continue;
			}
			acct.setType(sa.str("type"));
			acct.setDayTrading(sa.is("isDayTrader"));
			acct.setRoundTrips(sa.getInt("roundTrips"));

			// initialBalances and currentBalances are read without null checks; a response missing
			// either ends the load with an exception.
			JSONObject obj2 = sa.obj("initialBalances");
			acct.setAccountValue(obj2.getDouble("accountValue"));
			acct.setBuyingPower(obj2.getDouble("buyingPower"));
			acct.setMarginAvailable(obj2.getDouble("margin"));
			acct.setMarginBalance(obj2.getDouble("marginBalance"));
			acct.setMarginEquity(obj2.getDouble("marginEquity"));
			
			obj2 = sa.obj("currentBalances");
			acct.setCashBalance(obj2.getDouble("cashBalance"));
			acct.setNetLiquidationValue(obj2.getDouble("liquidationValue"));
			acct.setAccruedInterest(obj2.getDouble("accruedInterest"));
			// The current buying power, when present, overwrites the one from initialBalances.
			if (obj2.has("buyingPower")) acct.setBuyingPower(obj2.getDouble("buyingPower"));
			acct.setEquity(obj2.getDouble("equity"));
			acct.setMaintenanceRequirement(obj2.getDouble("maintenanceRequirement"));
			acct.setAvailableFunds(obj2.getDouble("availableFunds"));
		}
		// The same response fills the position cache, so a loadPositions call within 10 seconds
		// needs no request of its own.
		cachedPositions = createPositions(accounts);
		positionsCachedAt = System.currentTimeMillis();
		if (changed) fireAccountsChanged();
	}


	/**
	 * Returns the parsed accounts array, or null on a bad status or body, which every caller
	 * treats as no data.
	 */
	private JSONArray requestAccounts2() {
		String url = API_BASE_URL+"accounts?fields=positions";

		ComponentTemplateJsonWriter cont = httpGet(url, 60000);
		if (!cont.isOk()) {
			Util.log.warning("TDAService2::requestAccounts() error loading accounts: "+cont.getStatusCode()+" "+url);
			return null;
		}
		String body = cont.getContent();
		
		try {
		  return new JSONArray(body);
		}		
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}		
	}

	/**
	 * Builds one Position per account and instrument, with id "accountId:symbol", for example
	 * "123:ABC". Quantity is longQuantity less shortQuantity. Null accounts give an empty list.
	 */
	private List createPositions(JSONArray accounts) {
		List output = new ArrayList();
		if (accounts == null) return output;
		for (int i=0; i < accounts.length(); i++) {
			JSONObject obj = accounts.getJSONObject(i);
			JSONObject sacc = obj.obj("securitiesAccount");
			if (sacc == null) continue;
			String accountId = sacc.str("accountId");
			List<JSONObject> positions = sacc.getObjList("positions");
			for (JSONObject pos : positions) {
				JSONObject insObj = pos.obj("instrument");
				// An instrument not yet registered is created and registered from the position's
				// instrument JSON.
				MWInstrument instrument = findOrCreateInstrument(insObj);
				if (instrument == null) {
					Util.log.warning("TDAService2::loadAccounts() instrument not found! "+instrument);
					continue;
				}
				float shortQty = pos.getFloat("shortQuantity");
				float longQty = pos.getFloat("longQuantity");
				double marketVal = pos.getDouble("marketValue");
				
				String id = accountId+":"+instrument.getSymbol();
				Position p = new Position(id, accountId, null, LiveTicker.get(instrument), true, getSource());
				p.setAvgPrice(pos.getFloat("averagePrice"));
				// longQuantity 10 with shortQuantity 4 gives 6; a pure short of 5 gives -5.
				p.setQuantity(longQty-shortQty);
				p.setMarketValue(marketVal);
				// Computed after price, quantity and market value are set on the position.
				p.updateUnrealizedPnL();
				p.setMaintenanceMargin(pos.getDouble("maintenanceRequirement"));
				output.add(p);
			}
		}
		return output;
	}

	/**
	 * Replaces this service's orders in the order directory with the working orders from the REST
	 * API, skipping canceled, rejected, expired and replaced ones both at the top level and after
	 * parseOrders has flattened sub-orders.
	 */
	@Override
	public void loadOrders() throws MWException {
		// The flag only blocks re-entry while a load is running and is reset in finally. The
		// directory is cleared only once a response has been parsed.
		if (loadingOrders) return;
		loadingOrders = true;
		try {
			String url = API_BASE_URL+"orders";
			
			ComponentTemplateJsonWriter cont = httpGet(url, 60000);
			if (!cont.isOk()) {
				Util.log.warning("TDAService2::loadOrders() error loading orders: "+cont.getStatusCode()+" "+url);
				return;
			}
			String body = cont.getContent();
			
			// A parse error is caught below and only logged; an MWException is rethrown to the
			// caller.
			JSONArray orders = new JSONArray(body);
			OrderDirectory.clearOrders(this);
			for (JSONObject jo : (List<JSONObject>) orders.asObjList()) {
				String statusStr = jo.str("status");
				OrderStatus status = parseOrderStatus(statusStr);
				// Drops whole strategies in a final state; REJECTED arrives here as BUSTED through
				// parseOrderStatus. The inner check below filters children of a live parent, since
				// parseOrders returns each child as its own order.
				if (Util.in(status, OrderStatus.CANCELED, OrderStatus.BUSTED, OrderStatus.EXPIRED, OrderStatus.REPLACED)) continue;
				List<MWOrder> os = parseOrders(jo);
				for (MWOrder order : os) {
					if (Util.in(order.getStatus(), OrderStatus.CANCELED, OrderStatus.BUSTED, OrderStatus.EXPIRED, OrderStatus.REPLACED)) continue;
					OrderDirectory.createOrder(order); // may have sub orders so test status
				}
			}
		}
		catch (Exception ex) {
			if (ex instanceof MWException) throw (MWException)ex;
			ex.printStackTrace();
			Util.log.warning("TDAService2::loadOrders() error loading orders: "+ex.getMessage());
		}
		finally {
			loadingOrders = false;
		}
	}
	
	
	/** Returns a list of new orders */
	private List parseOrders(JSONObject jo) {
		List<MWOrder> output = new ArrayList<>();
		// Children are parsed first, depth first, so their orders exist before this node is
		// handled. An OCO node produces no order of its own, only a shared group id for its
		// children.
		List<JSONObject> children = jo.getObjList("childOrderStrategies");
		for (JSONObject child : children) {
			output.addAll(parseOrders(child));
		}
		
		String type = jo.str("orderStrategyType");
		// one cancel other
		if (Util.compare(type, "OCO")) {
			// assign common oco id
			String id = OrderDirectory.genOCOID();
			for (MWOrder o : output) {
				if (Util.isEmpty(o.getOCAId())) o.setOCAId(id);
			}
			return output;
		}
		
		
		String status = jo.str("status");
		OrderStatus st = parseOrderStatus(status);
		OrderType orderType = parseOrderType(jo.str("orderType"));
		MWInstrument instrument = null;
		OrderAction action = OrderAction.BUY;
		// Only the first leg sets the action and instrument; with no legs the action stays BUY and
		// the order is skipped below.
		List<JSONObject> legs = jo.getObjList("orderLegCollection");
		if (!Util.isEmpty(legs)) {
			JSONObject legInfo = legs.get(0);
			action = parseOrderAction(legInfo.str("instruction"));
			instrument = findOrCreateInstrument(legInfo.obj("instrument"));
		}
		
		if (instrument == null) {
			Util.log.warning("TDAService2::loadOrders() instrument not found! "+jo);
			return output;
		}
		MWOrder order = new MWOrder(jo.str("accountId"), jo.str("orderId"), LiveTicker.get(instrument), action, orderType, st);
		order.setTif(parseTif(jo));
		// A GTD order keeps its date only if the cancel time is still in the future. A
		// short-format date is parsed as yyyy-MM-dd, anything else as a timestamp; with no usable
		// date the order becomes GTC.
		if (order.getTif() == TIF.GTD) {
			JSONObject ct = jo.obj("cancelTime");
			if (ct != null && ct.has("date")) {
				String date = ct.str("date");
				boolean shortFormat = ct.is("shortFormat");
				long t = shortFormat ? parseDate(date, dateFormat) : parseTimestamp(date);
				if (t > getCurrentTime()) order.setGTD(new Date(t));
			}
			if (order.getGTD() == null) order.setTif(TIF.GTC); 
		}
		order.setQuantity((int)jo.getInt("quantity"));
		order.setFilled((int)jo.getInt("filledQuantity"));
		// A SEAMLESS session marks the order as allowed outside regular trading hours.
		order.setOutsideRTH(Util.compareIgnoreCase(jo.str("session"), "SEAMLESS"));
		if (orderType.isLimit()) order.setLimitPrice(jo.getFloat("price"));
		if (orderType.isStop()) order.setAuxPrice(jo.getFloat("stopPrice"));
		// The trail amount is stopPriceOffset. When that is zero it is the distance of stopPrice
		// from the last price, so stop 98.5 with last 100 gives 1.5. It stays unset when no last
		// price is known.
		if (orderType.isTrail()) {
			float offset = jo.getFloat("stopPriceOffset");
			if (offset != 0) order.setAuxPrice(offset);
			else if (jo.has("stopPrice")) {
				float p = order.getTicker().getLastPrice();
				if (p != 0) order.setAuxPrice(Math.abs(jo.getFloat("stopPrice") - p));
			}
		}
		
		// closeTime is taken as the fill time only for filled orders; any executionLegs time below
		// then overrides it, the last leg in list order winning.
		order.setCreated(parseTimestamp(jo.str("enteredTime")));
		if (order.isFilled()) order.setLastFillTime(parseTimestamp(jo.str("closeTime")));
		
		List<JSONObject> actvities = jo.getObjList("orderActivityCollection");
		for (JSONObject activity : actvities) {
			List<JSONObject> legs2 = activity.getObjList("executionLegs");
			for (JSONObject leg : legs2) {
				if (leg.has("time")) {
					order.setLastFillTime(parseTimestamp(leg.str("time")));
				}
			}
		}
		// For a TRIGGER strategy the children collected above become PRE_SUBMITTED and are
		// attached under this order, which is appended last, so the list ends with the parent.
		if (Util.compare(type, "TRIGGER")) {
			for (MWOrder o : output) {
				o.setStatus(OrderStatus.PRE_SUBMITTED);
				OrderActions.attachChild(order, o);
			}
		}
		output.add(order);
		return output;
	}
	
	
	/**
	 * Works in two passes. Filled or partly filled orders from the orders endpoint become
	 * executions with id orderId:legId; then each account's TRADE transactions since the newest
	 * execution rename matching executions to the transaction id and add commissions, or register
	 * new ones. loadingTransactions blocks re-entry and is cleared in finally.
	 */
	@Override
	public void loadTradeHistory() throws MWException {
		if (loadingTransactions) return;
		loadingTransactions = true;
		try {
			try {
	  		String url = API_BASE_URL+"orders";
	  		
	  		ComponentTemplateJsonWriter cont = httpGet(url, 60000);
	  		if (cont.isOk()) {
    			String body = cont.getContent();
    			JSONArray orders = new JSONArray(body);
    			for (JSONObject jo : (List<JSONObject>) orders.asObjList()) {
    				if (!Util.in(parseOrderStatus(jo.str("status")), OrderStatus.FILLED, OrderStatus.PARTIALLY_FILLED)) continue;
    				
    				String orderId = jo.str("orderId");
    				String acctId = jo.str("accountId");
    				
    				// cache the legs
    				Map<String, JSONObject> legs = new HashMap<>();
    				List<JSONObject> jlegs = jo.getObjList("orderLegCollection");
    				for (JSONObject lo : jlegs) {
    					legs.put(lo.str("legId"), lo);
    				}
    				
    				// create an exectution for each execution leg
    				List<JSONObject> actvities = jo.getObjList("orderActivityCollection");
    				for (JSONObject activity : actvities) {
    					if (!activity.ini("activityType", "EXECUTION")) continue;
    					List<JSONObject> eljs = activity.getObjList("executionLegs");
    					for (JSONObject elj : eljs) {
    						// Each execution leg is joined to its order leg by legId to get the
    						// instruction and instrument.
    						JSONObject lj = legs.get(elj.str("legId"));
    						OrderAction action = parseOrderAction(lj.str("instruction"));
    						MWInstrument instrument = findOrCreateInstrument(lj.obj("instrument"));
    						float qty = elj.getFloat("quantity");
    						long time = parseTimestamp(elj.str("time"));
    						float price = elj.getFloat("price");
    						// An id such as 55:1 for order 55, leg 1 lets the transaction pass
    						// find this execution by its orderId prefix and rename it.
    						String execId = orderId+":"+elj.str("legId");
    						// Skipping known ids keeps a repeated load from registering the same
    						// leg twice.
    						if (Executions.exists(acctId, execId)) continue;
    						Executions.register(instrument, execId, getSettings(), acctId, null, null, orderId, time, instrument.getExchange(), action, qty, price, 0.0, false, 0.0);
    					}
    				}
    			}
	  		}
			}
			catch (Exception ex) {
				if (ex instanceof MWException) throw (MWException)ex;
				ex.printStackTrace();
				Util.log.warning("TDAService2::loadOrders() error loading orders: "+ex.getMessage());
			}

			// startDate is the day of the newest execution for this source, formatted yyyy-MM-dd
			// in EST; with no execution yet the query carries no startDate.
			long latestTime = 0;
			Execution last = Executions.getLatest(getSourceType());
  		if (last != null) latestTime = last.getTime(); 
			Map<String, String> params = new HashMap<String, String>();
			params.put("type", "TRADE"); // data type
	    if (latestTime > 0) {
	    	params.put("startDate", Util.format(latestTime, dateFormat));
	    }
			
			List accounts = getAccountIds();
  		for (Object acct : accounts) {
  			String accountId = (String)acct;
  	    String url = API_BASE_URL+"accounts/"+accountId+"/transactions";
        System.err.println(url);
        ComponentTemplateJsonWriter cont = httpGetWithRetry(url, params, 60000);
        System.err.println(cont.getContent());
        if (!cont.isOk()) {
          Util.log.warning("TDAService::loadTradeHistory() error loading transactions: "+cont.getStatusCode()+" "+url);
          System.err.println(cont.getContent());
          continue;
        }
  
  	  	try {
  				String body = cont.getContent();
  				JSONArray transactions = new JSONArray(body);
  	    	for (JSONObject jo : (List<JSONObject>) transactions.asObjList()) {
  					if (!jo.ini("type", "TRADE")) continue;
        		String transId = jo.str("transactionId");
    				long time = parseTimestamp(jo.str("transactionDate"));
            String orderId = jo.str("orderId");
            // Transaction order ids may carry a leading T, which is stripped so they match the ids
            // used in the order pass.
            if (orderId.startsWith("T")) orderId = orderId.substring(1);
            
    				JSONObject ti = jo.obj("transactionItem");
    				MWInstrument instrument = findOrCreateInstrument(ti.obj("instrument"));
    				float execPrice = ti.getFloat("price");
    				float execQty = ti.getFloat("amount");
    				OrderAction action = parseOrderAction(ti.str("instruction"));
    				double comm = 0.0;
    				if (jo.has("fees")) comm = jo.obj("fees").getDouble("commission");
    				boolean found = false;
  
    				// An execution matches when it has the same instrument object, the same
    				// account and an id starting with the order id and a colon, e.g. 55:1 for
    				// order 55. It is renamed to the transaction id and given the commission; only
    				// the first match is updated per transaction.
    				List<Execution> execs = Executions.getAll();
    				for (Execution e : execs) {
              if (e.getInstrument() != instrument) continue;
              if (Util.compare(e.getAccountId(), accountId) && e.getId().startsWith(orderId+":")) {
        				e.setId(transId);
        				e.setTransId(transId);
        				e.setCommission(comm);
        				found = true;
        				break;
              }
    				}
    				// Otherwise the transaction becomes its own execution, unless one with that
    				// transaction id exists from an earlier load.
    				if (!found && !Executions.exists(accountId, transId)) {
    				  Executions.register(instrument, transId, getSettings(), accountId, transId, null, orderId, time, instrument.getExchange(), action, execQty, execPrice, comm, true, 0.0);
    				}
    			}
  			}
  			catch (Exception ex) {
  				ex.printStackTrace();
  			}
  		}
		}		
    catch (MWException ex) {
      throw ex;
    }		
		catch (Exception ex) {
			ex.printStackTrace();
		}		
		finally {
			loadingTransactions = false;
		}
	}
	
	@Override
	public void loadPositions() {
		// use the positions cached by loadAccounts while they are fresh
		if (loadingPositions) return;
		loadingPositions = true;
		try {
			List positions = cachedPositions;
			
			// cache expires after 10 seconds
			if (positions != null && System.currentTimeMillis() - positionsCachedAt > 10*1000) {
				positions = cachedPositions = null;
			}
			
			// When the cache is missing or stale the accounts are fetched again; a failed fetch
			// gives an empty list, so clearPositions runs with nothing to re-create.
			if (positions == null) {
				JSONArray accounts = requestAccounts2();
				positions = createPositions(accounts);
			}

			clearPositions();
			for (Object pos : positions) {
				Position p = (Position)pos;
				Positions.created(p);
			}
			// The cache is used once: it is dropped after publishing, so the next call fetches
			// fresh data unless loadAccounts fills it again.
			cachedPositions = null;
		}		
		finally {
			loadingPositions = false;
		}
	}
	
	/**
	 * Periods of 1440 minutes or more ask for daily bars over a yearly period; shorter ones ask
	 * for minute bars, with frequency set to the period unless it is 1, so a 5-minute request adds
	 * frequency=5. Candles become BaseBar objects, negative volume counts as 0 and bars failing
	 * isValid are dropped. A bad status throws E_HTTP_GET_CODE; a bad body returns whatever was
	 * parsed before the error.
	 */
	@Override
	public List getHistoricalData(BarDataRequest hdr, long startTime, long endTime) throws MWException {
    int freq = hdr.getPeriod();
    BarSize barSize = hdr.getBarSize();
    if (hdr.isCancelled()) return Collections.emptyList();
    startTime = Util.roundHour(startTime);
 		List candles = new ArrayList();
 		MWInstrument ins = hdr.getInstrument();
 		String url = API_BASE_URL+"marketdata/"+UrlUtil.encode(ins.getSymbol(getSourceType()))+"/pricehistory?";
 		if (freq >= 1440) { // day data
 			url += "periodType=year&frequencyType=daily";
 		}
 		else {
 			url += "periodType=day&frequencyType=minute";
 			if (freq != 1) url += "&frequency="+freq;
 		}
 		url += "&startDate="+startTime+"&endDate="+endTime;
 		ComponentTemplateJsonWriter cont = httpGet(url, 60000);
 		if (!cont.isOk()) {
 			Util.log.warning("TDAService2::getHistoricalData() error loading bars: "+Util.formatMMDDYYYYHHMM(startTime)+" - "+Util.formatMMDDYYYYHHMM(endTime));
 			Util.log.warning("TDAService2::getHistoricalData() "+url);
 			Util.log.warning("TDAService2::getHistoricalData() response code: "+cont.getStatusCode());
 			Util.log.warning("TDAService2::getHistoricalData() content: "+cont.getContent());
 			throw new MWException(cont.getStatusCode(), HttpErrorCode.E_HTTP_GET_CODE, url, cont.getStatusCode());
 		}
 		
 		try {
 			JSONObject jo = new JSONObject(cont.getContent());
 			List<JSONObject> cds = jo.getObjList("candles");
 			if (Util.isEmpty(cds)) return Collections.emptyList();
 			for (JSONObject can : cds) {
 				long vol = can.getLong("volume");
 				if (vol < 0) vol = 0;
 				BaseBar bar = new BaseBar(barSize, can.getLong("datetime"), can.getFloat("high"), can.getFloat("low"), can.getFloat("open"), can.getFloat("close"), vol);
 				if (bar.isValid(ins)) candles.add(bar);
 			}
 		}
 		catch (Exception ex) {
 			ex.printStackTrace();
 		}
 		return candles;
	}
	
	/**
	 * Sends one quotes request for all given tickers, symbols URL-encoded and comma-joined, so ABC
	 * and XYZ give symbol=ABC,XYZ. Each returned quote goes to the ticker of its registered
	 * instrument; quotes for unregistered symbols are skipped and failures only printed.
	 */
	private void loadQuotes(List tickers) {
		String symbols = "";
		for (Object tick : tickers) {
			LiveTicker t = (LiveTicker)tick;
			if (!Util.isEmpty(symbols)) symbols += ",";
			symbols += UrlUtil.encode(t.getSymbol(ServiceType.TDA2));
		}
		
		String url = API_BASE_URL+"marketdata/quotes?symbol="+symbols;
		try {
			ComponentTemplateJsonWriter cont = httpGet(url, 60000);
			
			if (cont.isOk()) {
				JSONObject jo = new JSONObject(cont.getContent());
				Set<String> keys = jo.keySet();
				for (String key : keys) {
					JSONObject o = jo.obj(key);
					MWInstrument ins = MWInstrument.get(o.str("symbol"), getSourceType());
					if (ins == null) {
						System.err.println("instrument not found for quote: "+o);
						continue;
					}
					LiveTicker ticker = LiveTicker.get(ins);
					updateTicker(ticker, o);
				}
			}
		}		
		catch (Exception ex) {
			ex.printStackTrace();
		}		
	}

	/**
	 * Copies one REST quote into the ticker, choosing field names by instrument type: futures,
	 * future options and forex read the InDouble names, stocks and options the plain ones. A zero
	 * or empty value is treated as absent and not pushed, so a real zero leaves the previous value
	 * in place. Prices go through ticker.round; types with no branch, such as BOND, get only the
	 * trade timestamp.
	 */
	private void updateTicker(LiveTicker ticker, JSONObject o) {
		long ts = o.getLong("tradeTimeInLong");
		if (ts != 0) ticker.update(TickType.LAST_TIMESTAMP, ts);
		
		InstrumentType type = ticker.getInstrumentType();
		if (type == InstrumentType.MUTUAL_FUND) {
			float z = o.getFloat("closePrice");
			if (z != 0f) {
				ticker.update(TickType.CLOSE, ticker.round(z));
			}
			z = o.getFloat("52WkHigh");
			if (z != 0f) {
				ticker.update(TickType.HIGH_52_WEEK, ticker.round(z));
			}
			z = o.getFloat("52WkLow");
			if (z != 0f) {
				ticker.update(TickType.LOW_52_WEEK, ticker.round(z));
			}
			long vol = o.getLong("totalVolume");
			if (vol != 0) {
				ticker.update(TickType.VOLUME, vol);
			}
			double pe = o.getDouble("peRatio");
			if (pe != 0) {
				ticker.update(TickType.PE, pe);
			}
			double divAmt = o.getDouble("divAmount");
			if (divAmt != 0) {
				ticker.update(TickType.DIVIDEND_AMT, divAmt);
			}
			double divYield = o.getDouble("divYield");
			if (divYield != 0) {
				ticker.update(TickType.DIVIDEND_YIELD, divYield);
			}
			String pd = o.str("divDate");
			if (!Util.isEmpty(pd)) {
				// Mutual funds parse divDate as a full timestamp, while the stock branch below
				// keeps only the date part and parses yyyy-MM-dd.
				ticker.update(TickType.DIVIDEND_PAY_DATE, parseTimestamp(pd));
			}
		}
		else if (type == InstrumentType.INDEX) {
			float z = o.getFloat("lastPrice");
			if (z != 0) {
				ticker.update(TickType.LAST_PRICE, ticker.round(z));
			}
			z = o.getFloat("openPrice");
			if (z != 0) {
				ticker.update(TickType.OPEN, ticker.round(z));
			}
			z = o.getFloat("highPrice");
			if (z != 0) {
				ticker.update(TickType.HIGH, ticker.round(z));
			}
			z = o.getFloat("lowPrice");
			if (z != 0) {
				ticker.update(TickType.LOW, ticker.round(z));
			}
			z = o.getFloat("closePrice");
			if (z != 0f) {
				ticker.update(TickType.CLOSE, ticker.round(z));
			}
			z = o.getFloat("52WkHigh");
			if (z != 0f) {
				ticker.update(TickType.HIGH_52_WEEK, ticker.round(z));
			}
			z = o.getFloat("52WkLow");
			if (z != 0f) {
				ticker.update(TickType.LOW_52_WEEK, ticker.round(z));
			}
			long vol = o.getLong("totalVolume");
			if (vol != 0) {
				ticker.update(TickType.VOLUME, vol);
			}
		}
		else if (type == InstrumentType.STOCK) {
			float z = o.getFloat("lastPrice");
			if (z != 0) {
				ticker.update(TickType.LAST_PRICE, ticker.round(z));
			}
			z = o.getFloat("bidPrice");
			if (z != 0) {
				ticker.update(TickType.BID_PRICE, ticker.round(z));
			}
			z = o.getFloat("askPrice");
			if (z != 0) {
				ticker.update(TickType.ASK_PRICE, ticker.round(z));
			}
			int s = o.getInt("bidSize");
			if (s != 0) {
				ticker.update(TickType.BID_SIZE, s);
			}
			s = o.getInt("askSize");
			if (s != 0) {
				ticker.update(TickType.ASK_SIZE, s);
			}
			s = o.getInt("lastSize");
			if (s != 0) {
				ticker.update(TickType.LAST_SIZE, s);
			}
			String bidEx = o.str("bidId");
			// An id of ? is skipped just like an empty one.
			if (!Util.isEmpty(bidEx) && !Util.compare(bidEx, "?")) {
				ticker.update(TickType.BID_EXCHANGE, bidEx);
			}
			String askEx = o.str("askId");
			if (!Util.isEmpty(askEx) && !Util.compare(askEx, "?")) {
				ticker.update(TickType.ASK_EXCHANGE, askEx);
			}
			String lastEx = o.str("lastId");
			if (!Util.isEmpty(lastEx) && !Util.compare(lastEx, "?")) {
				ticker.update(TickType.LAST_EXCHANGE, lastEx);
			}
			z = o.getFloat("openPrice");
			if (z != 0) {
				ticker.update(TickType.OPEN, ticker.round(z));
			}
			z = o.getFloat("highPrice");
			if (z != 0) {
				ticker.update(TickType.HIGH, ticker.round(z));
			}
			z = o.getFloat("lowPrice");
			if (z != 0) {
				ticker.update(TickType.LOW, ticker.round(z));
			}
			z = o.getFloat("closePrice");
			if (z != 0f) {
				ticker.update(TickType.CLOSE, ticker.round(z));
			}
			z = o.getFloat("52WkHigh");
			if (z != 0f) {
				ticker.update(TickType.HIGH_52_WEEK, ticker.round(z));
			}
			z = o.getFloat("52WkLow");
			if (z != 0f) {
				ticker.update(TickType.LOW_52_WEEK, ticker.round(z));
			}
			long vol = o.getLong("totalVolume");
			if (vol != 0) {
				ticker.update(TickType.VOLUME, vol);
			}
			double pe = o.getDouble("peRatio");
			if (pe != 0) {
				ticker.update(TickType.PE, pe);
			}
			double divAmt = o.getDouble("divAmount");
			if (divAmt != 0) {
				ticker.update(TickType.DIVIDEND_AMT, divAmt);
			}
			double divYield = o.getDouble("divYield");
			if (divYield != 0) {
				ticker.update(TickType.DIVIDEND_YIELD, divYield);
			}
			String pd = o.str("divDate");
			if (!Util.isEmpty(pd)) {
			  // A divDate with a time after a space keeps only the part before the space.
			  if (pd.indexOf(' ') > 0) pd = pd.substring(0, pd.indexOf(' '));
				ticker.update(TickType.DIVIDEND_PAY_DATE, parseDate(pd, dateFormat));
			}
		}
		else if (type == InstrumentType.OPTION) {
			float z = o.getFloat("lastPrice");
			if (z != 0) {
				ticker.update(TickType.LAST_PRICE, ticker.round(z));
			}
			z = o.getFloat("bidPrice");
			if (z != 0) {
				ticker.update(TickType.BID_PRICE, ticker.round(z));
			}
			z = o.getFloat("askPrice");
			if (z != 0) {
				ticker.update(TickType.ASK_PRICE, ticker.round(z));
			}
			int s = o.getInt("bidSize");
			if (s != 0) {
				ticker.update(TickType.BID_SIZE, s);
			}
			s = o.getInt("askSize");
			if (s != 0) {
				ticker.update(TickType.ASK_SIZE, s);
			}
			s = o.getInt("lastSize");
			if (s != 0) {
				ticker.update(TickType.LAST_SIZE, s);
			}
			z = o.getFloat("openPrice");
			if (z != 0) {
				ticker.update(TickType.OPEN, ticker.round(z));
			}
			z = o.getFloat("highPrice");
			if (z != 0) {
				ticker.update(TickType.HIGH, ticker.round(z));
			}
			z = o.getFloat("lowPrice");
			if (z != 0) {
				ticker.update(TickType.LOW, ticker.round(z));
			}
			z = o.getFloat("closePrice");
			if (z != 0f) {
				ticker.update(TickType.CLOSE, ticker.round(z));
			}
			s = o.getInt("openInterest");
			if (s != 0) {
				ticker.update(TickType.OPEN_INTEREST, s);
			}
			long vol = o.getLong("totalVolume");
			if (vol != 0) {
				ticker.update(TickType.VOLUME, vol);
			}
			double v = o.getDouble("volatility");
			if (v != 0) {
				ticker.update(TickType.IMPLIED_VOLATILITY, v);
			}
			v = o.getDouble("timeValue");
			if (v != 0) {
				ticker.update(TickType.TIME_VALUE, v);
			}
			v = o.getDouble("delta");
			if (v != 0) {
				ticker.update(TickType.DELTA, v);
			}
			v = o.getDouble("gamma");
			if (v != 0) {
				ticker.update(TickType.GAMMA, v);
			}
			v = o.getDouble("theta");
			if (v != 0) {
				ticker.update(TickType.THETA, v);
			}
			v = o.getDouble("vega");
			if (v != 0) {
				ticker.update(TickType.VEGA, v);
			}
			v = o.getDouble("rho");
			if (v != 0) {
				ticker.update(TickType.RHO, v);
			}
			v = o.getDouble("theoreticalOptionValue");
			if (v != 0) {
				ticker.update(TickType.THEORETICAL_VALUE, v);
			}
		}
		else if (type == InstrumentType.FUTURE) {
			float z = o.getFloat("bidPriceInDouble");
			if (z != 0) {
				ticker.update(TickType.BID_PRICE, ticker.round(z));
			}
			z = o.getFloat("askPriceInDouble");
			if (z != 0) {
				ticker.update(TickType.ASK_PRICE, ticker.round(z));
			}
			z = o.getFloat("lastPriceInDouble");
			if (z != 0) {
				ticker.update(TickType.LAST_PRICE, ticker.round(z));
			}
			int s = o.getInt("bidSizeInLong");
			if (s != 0) {
				ticker.update(TickType.BID_SIZE, s);
			}
			s = o.getInt("askSizeInLong");
			if (s != 0) {
				ticker.update(TickType.ASK_SIZE, s);
			}
			s = o.getInt("lastSizeInLong");
			if (s != 0) {
				ticker.update(TickType.LAST_SIZE, s);
			}
			String bidEx = o.str("bidId");
			if (!Util.isEmpty(bidEx) && !Util.compare(bidEx, "?")) {
				ticker.update(TickType.BID_EXCHANGE, bidEx);
			}
			String askEx = o.str("askId");
			if (!Util.isEmpty(askEx) && !Util.compare(askEx, "?")) {
				ticker.update(TickType.ASK_EXCHANGE, askEx);
			}
			String lastEx = o.str("lastId");
			if (!Util.isEmpty(lastEx) && !Util.compare(lastEx, "?")) {
				ticker.update(TickType.LAST_EXCHANGE, lastEx);
			}
			z = o.getFloat("highPriceInDouble");
			if (z != 0) {
				ticker.update(TickType.HIGH, ticker.round(z));
			}
			z = o.getFloat("lowPriceInDouble");
			if (z != 0) {
				ticker.update(TickType.LOW, ticker.round(z));
			}
			z = o.getFloat("closePriceInDouble");
			if (z != 0f) {
				ticker.update(TickType.CLOSE, ticker.round(z));
			}
			z = o.getFloat("openPriceInDouble");
			if (z != 0f) {
				ticker.update(TickType.OPEN, ticker.round(z));
			}
			s = o.getInt("openInterest");
			if (s != 0) {
				ticker.update(TickType.OPEN_INTEREST, s);
			}
			z = o.getFloat("futureSettlementPrice");
			if (z != 0) {
				ticker.update(TickType.SETTLE, ticker.round(z));
			}
    }
		
    // A separate if rather than else-if, but the type tests are exclusive, so at most one block
    // runs per quote.
    if (type == InstrumentType.FUTURE_OPTION) {
      float z = o.getFloat("bidPriceInDouble");
      if (z != 0) {
        ticker.update(TickType.BID_PRICE, ticker.round(z));
      }
      z = o.getFloat("askPriceInDouble");
      if (z != 0) {
        ticker.update(TickType.ASK_PRICE, ticker.round(z));
      }
      z = o.getFloat("lastPriceInDouble");
      if (z != 0) {
        ticker.update(TickType.LAST_PRICE, ticker.round(z));
      }
      z = o.getFloat("highPriceInDouble");
      if (z != 0) {
        ticker.update(TickType.HIGH, ticker.round(z));
      }
      z = o.getFloat("lowPriceInDouble");
      if (z != 0) {
        ticker.update(TickType.LOW, ticker.round(z));
      }
      z = o.getFloat("closePriceInDouble");
      if (z != 0f) {
        ticker.update(TickType.CLOSE, ticker.round(z));
      }
      z = o.getFloat("openPriceInDouble");
      if (z != 0f) {
        ticker.update(TickType.OPEN, ticker.round(z));
      }
      int s = o.getInt("openInterest");
      if (s != 0) {
        ticker.update(TickType.OPEN_INTEREST, s);
      }
      double v = o.getDouble("volatility");
      if (v != 0) {
        ticker.update(TickType.IMPLIED_VOLATILITY, v);
      }
      v = o.getDouble("timeValueInDouble");
      if (v != 0) {
        ticker.update(TickType.TIME_VALUE, v);
      }
      v = o.getDouble("deltaInDouble");
      if (v != 0) {
        ticker.update(TickType.DELTA, v);
      }
      v = o.getDouble("gammaInDouble");
      if (v != 0) {
        ticker.update(TickType.GAMMA, v);
      }
      v = o.getDouble("thetaInDouble");
      if (v != 0) {
        ticker.update(TickType.THETA, v);
      }
      v = o.getDouble("vegaInDouble");
      if (v != 0) {
        ticker.update(TickType.VEGA, v);
      }
      v = o.getDouble("rhoInDouble");
      if (v != 0) {
        ticker.update(TickType.RHO, v);
      }
    }
    
		if (type == InstrumentType.CASH) {
			float z = o.getFloat("bidPriceInDouble");
			if (z != 0) {
				ticker.update(TickType.BID_PRICE, ticker.round(z));
			}
			z = o.getFloat("askPriceInDouble");
			if (z != 0) {
				ticker.update(TickType.ASK_PRICE, ticker.round(z));
			}
			z = o.getFloat("lastPriceInDouble");
			if (z != 0) {
				ticker.update(TickType.LAST_PRICE, ticker.round(z));
			}
			z = o.getFloat("highPriceInDouble");
			if (z != 0) {
				ticker.update(TickType.HIGH, ticker.round(z));
			}
			z = o.getFloat("lowPriceInDouble");
			if (z != 0) {
				ticker.update(TickType.LOW, ticker.round(z));
			}
			z = o.getFloat("closePriceInDouble");
			if (z != 0f) {
				ticker.update(TickType.CLOSE, ticker.round(z));
			}
			z = o.getFloat("openPriceInDouble");
			if (z != 0f) {
				ticker.update(TickType.OPEN, ticker.round(z));
			}
			z = o.getFloat("52WkHighInDouble");
			if (z != 0f) {
				ticker.update(TickType.HIGH_52_WEEK, ticker.round(z));
			}
			z = o.getFloat("52WkLowInDouble");
			if (z != 0f) {
				ticker.update(TickType.LOW_52_WEEK, ticker.round(z));
			}
		}
	}
	
  /**
   * Handles each decoded stream message. LOGIN and LOGOUT replies wake the threads waiting on
   * connectionLock, ACCT_ACTIVITY batches are pre-parsed, paired with pending modifications and
   * passed to processAccountActivity one entry at a time, and the listed market-data services pass
   * through without output here; anything else is printed as unhandled.
   */
  @Override
	protected void processMessage(Object message) {
  	JSONObject jo = (JSONObject)message;
  	System.err.println(jo);
  	if (jo.has("command")) {
  	  String cmd = jo.str("command");
  	  switch (cmd) {
  	    case "LOGIN" -> {
  	      JSONObject c = jo.obj("content");
  	      // Wakes connectStreamer, which waits on connectionLock. A code other than zero there
  	      // fails the connection with this message.
  	      loginCode = c.getInt("code");
  	      loginMessage = c.str("msg");
          synchronized(connectionLock) {
            connectionLock.notifyAll();
          }
  	    }
  	    // Wakes disconnectStreamer; no code is recorded for a logout.
  	    case "LOGOUT" -> {
          synchronized(connectionLock) {
            connectionLock.notifyAll();
          }
  	    }
  	  }
  	}
  	
  	if (Util.compare(jo.str("service"), "ACCT_ACTIVITY") && jo.has("content")) {
			// Copied because entries are removed from this list while modifications are paired
			// below.
			List<JSONObject> content = new ArrayList<>(jo.getObjList("content"));
			
			// preload the xml; and cache the orderId for later
			for (JSONObject json : content) {
				// The XML in field 3 is parsed once and cached under xml, with its OrderKey under
				// orderId, so the pairing loop and processAccountActivity reuse them. A parse
				// failure leaves both keys unset for that entry.
				if (Util.isEmpty(json.str("3"))) continue;
				try {
					Element body = XmlUtil.parse(json.str("3")).getDocumentElement();
					json.put("xml", body); // cache the xml
          json.put("orderId", XmlUtil.xpathString("//Order/OrderKey", body));
				}		
				catch (Exception ex) {
					ex.printStackTrace();
				}		
			}
  		
  		// determine if each internal update is an order change request
    		// or an order entry request which is a new order
    		// because TDA will assign a new OrderKey to a modified order
    		// we need to track which ones have been modified and re-assign the order id
    		for (JSONObject json : new ArrayList<>(content)) {
    			if (!Util.compare(json.str("2"), "UROUT")) continue;
    			
    			// This is an order modified request which has been accepted
    			// Let's find the original order and remove it from the content map if can
    			MWOrder mod = pendingModifications.get(json.str("orderId"));
    			if (mod == null) continue;
    			
    			// Let's scan for an order entry request with the same product, account, side
    			for (JSONObject json2 : new ArrayList<>(content)) {
  	  			// An entry that already carries prevOrderId is skipped, so one entry is not paired
  	  			// with two modifications.
  	  			if (!Util.compare(json2.str("2"), "OrderEntryRequest") || json2.has("prevOrderId")) continue;
    				
  	  			// The candidate's order XML is read again to compare instrument, account, side and
  	  			// type with the pending modification.
  	  			ParsedOrder o = parseOrderElement(XmlUtil.getChild("Order", (Element)json2.get("xml")));
  	  			
    				if (mod.getAcctInstrument() == o.instrument && Util.compare(mod.getAccountID(), json2.str("1")) 
    						&& mod.isBuy() == o.action.isBuy() && mod.getType() == o.orderType) {
    					
    					// found one, it must be the one -- remove it and mark as modified
    					json2.put("prevOrderId", mod.getOrderId());
    					content.remove(json);
    					break;
    				}
    			}
    		}
  		
  		// Entries are processed in arrival order, after pairing has finished.
  		for (JSONObject json : content) {
  			processAccountActivity(json);
  		}
  		
  		return;
  	}
  	
		if (!Util.in(jo.str("service"), new String[] { "TIMESALE_EQUITY", "NASDAQ_BOOK", "QUOTE", "LISTED_BOOK", "FOREX_BOOK", "FUTURES_BOOK", "OPTIONS_BOOK", "OPTION", "TIMESALE_OPTIONS", "LEVELONE_FUTURES", "LEVELONE_FOREX", "TIMESALE_FOREX", "LEVELONE_FUTURES_OPTIONS" })) {
      System.err.println("unhandled command: "+jo);
  	}
	}
  
  /**
   * Dispatches one account-activity entry by the type in field 2, with field 1 as the account and
   * the XML cached by processMessage. Order events update MWOrder state in OrderDirectory and wake
   * any placeOrder, modifyOrder or cancelOrder call blocked on that order. Fills and manual
   * executions also schedule reloads 100 ms later; exceptions are printed, so one bad entry does
   * not stop the batch.
   */
  private void processAccountActivity(JSONObject con) {
		String accountId = con.str("1");
		String type = con.str("2");
		String data = con.str("3");
		// Entries without a body and subscription acknowledgements stop here; errors are only
		// logged.
		if (Util.isEmpty(data)) return;
    if (Util.compare(type, "SUBSCRIBED")) return;
    if (Util.compare(type, "ERROR")) {
      Util.log.warning("TDAService2::processAcctActivity() acctId: "+accountId+" Error: "+data);
      return;
    }
    
    try {
      System.err.println(data);
      Element root = (Element)con.get("xml");
      String orderId = con.str("orderId");
      MWOrder order = OrderDirectory.findOrder(orderId);
    	switch(type) {
    	// These events carry no order to update, so positions, trades and orders are reloaded off
    	// the stream thread after 100 ms.
    	case "ManualExecution", "BrokenTrade":
	  		Scheduler.schedule(() -> {
	  			loadPositions(); // reload positions
	  			loadTradeHistory(); // reload trades
	  			loadOrders(); // reload orders
	  		}, 100);
	  		break;
    	case "OrderCancelRequest":
    		break;
    	case "OrderCancelReplaceRequest": {
    		// The replacement names the old order id. A known order takes the new OrderKey; an
    		// unknown one is built from the replacement XML.
    		String origOrderId = XmlUtil.xpathString("//OriginalOrderId", root);
    		MWOrder orig = OrderDirectory.findOrder(origOrderId);
    		ParsedOrder replacement = parseOrderElement(XmlUtil.getChild("Order", root));
    		if (orig != null) {
    			if (!Util.isEmpty(replacement.orderId)) OrderDirectory.assignNewOrderId(orig, replacement.orderId);
    			else Util.log.info("processAcctActivity() new ID is empty: "+replacement.orderId);
    		}
    		else {
    			Util.log.warning("processAcctActivity() OrderCancelReplaceRequest-> order not found: "+origOrderId);
    			try {
    				orig = findOrCreateOrder(replacement, accountId);
    			}
    			catch (Exception ex) {
    				ex.printStackTrace();
    			}
    		}
    		// Removing the old id lets a cancelOrder waiting on it treat the cancel as done.
    		pendingCancels.remove(origOrderId);
    		if (orig != null) notifyOrderWaiters(orig);
    		break;
    	}
    	// A new order entry is matched to a local order in this sequence: the order already known
    	// by its OrderKey in the same account; the modification tagged by processMessage; a
    	// pending placement with the same instrument, account, side, type, TIF, limit and, for
    	// stops, stop price; any pending modification with the same instrument, account, side and
    	// type. A match takes the new id and its waiter is woken; with no match an order is built
    	// from the XML.
    	case "OrderEntryRequest":
    		ParsedOrder p = parseOrderElement(XmlUtil.getChild("Order", root));
    		MWOrder order2 = order;
  			// An id known under another account is treated as not found.
  			if (order2 != null && !Util.compare(order2.getAccountID(), accountId)) order2 = null;
  			if (order2 == null) { // new order
					String prevOrderId = con.str("prevOrderId"); // this is our own added key
					if (!Util.isEmpty(prevOrderId)) {
						order2 = pendingModifications.remove(prevOrderId);
					}
					if (order2 == null) {
						for (MWOrder pending : new ArrayList<>(pendingOrders)) {
							if (pending.getAcctInstrument() == p.instrument && Util.compare(pending.getAccountID(), accountId)
									&& pending.isBuy() == p.action.isBuy() && pending.getType() == p.orderType
									&& pending.getAdjustedTif() == p.tif && pending.getAdjustedLimitPrice() == p.limitPrice
									&& (!pending.isStop() || pending.getAdjustedAuxPrice() == p.stopPrice)) {
								order2 = pending;
								// Removing it from pendingOrders is what lets placeOrder see
								// success once it wakes.
								pendingOrders.remove(order2);
								break;
							}
						}
					}
					if (order2 == null) {
						for (MWOrder pending : new ArrayList<>(pendingModifications.values())) {
							if (pending.getAcctInstrument() == p.instrument && Util.compare(pending.getAccountID(), accountId)
									&& pending.isBuy() == p.action.isBuy() && pending.getType() == p.orderType) {
								order2 = pending;
								pendingModifications.remove(order2.getOrderId());
								break;
							}
						}
					}
  			}
    		if (order2 != null) {
    			OrderDirectory.assignNewOrderId(order2, p.orderId);
  	      notifyOrderWaiters(order2);
    		}
    		else {
    			try {
  					order2 = findOrCreateOrder(p, accountId);
  				}		
    			catch (Exception ex) {
    				ex.printStackTrace();
    			}
    		}
    		break;
    	
    	case "OrderRejection":
    		if (order == null) { 
  				Util.log.warning("processAcctActivity() OrderRejection->order not found: "+orderId);
  				break;
  			}
  			// The reject code and reason are stored before the directory marks the order rejected
  			// and the waiting call is woken.
  			order.setRejectCode(XmlUtil.xpathInt("//RejectCode", root));
  			order.setRejectReason(XmlUtil.xpathString("//RejectReason", root));
    		OrderDirectory.orderRejected(orderId);
  	    notifyOrderWaiters(order);
  	    break;
    	 	
    	case "OrderFill":
    		if (order == null) { 
  				Util.log.warning("processAcctActivity() OrderFill-> order not found: "+orderId);
  				return;
  			}
  			// The execution price becomes both the average and the last fill price, the original
  			// quantity the filled amount, and nothing remains.
  			Float price = XmlUtil.xpathFloat("//ExecutionPrice", root);
  			if (price != null) { 
  				order.setAvgFillPrice(price);
  				order.setLastFillPrice(price);
  			}
  			Double qty = XmlUtil.xpathDouble("//OriginalQuantity", root);
  			if (qty != null) {
  				order.setFilled(Util.toInt(qty));
  			}
  			order.setRemaining(0);
  			OrderDirectory.orderFilled(orderId);
  	    notifyOrderWaiters(order);
  	    Scheduler.schedule(() -> {
  				loadPositions(); // reload positions
  				loadTradeHistory(); // reload trades
  	    }, 100);
  	    break;
    	
    	case "OrderPartialFill":
    		if (order == null) { 
  				Util.log.warning("processAcctActivity() OrderPartialFill-> Order not found: "+orderId);
  				return;
  			}
  			// Filled is original minus remaining, so 100 ordered with 40 remaining gives 60 filled
  			// and 40 remaining.
  			Double rem = XmlUtil.xpathDouble("//RemainingQuantity", root);
  			order.setFilled(Util.toInt(XmlUtil.xpathDouble("//OriginalQuantity", root)) - Util.toInt(rem));
  			order.setRemaining(Util.toInt(rem));
  			price = XmlUtil.xpathFloat("//ExecutionPrice", root);
  			if (price != null) { 
  				order.setAvgFillPrice(price);
  				order.setLastFillPrice(price);
  			}
  			order.setStatus(OrderStatus.PARTIALLY_FILLED);
  			OrderDirectory.orderModified(orderId);
  			notifyOrderWaiters(order);
  	    Scheduler.schedule(() -> {
  				loadPositions(); // reload positions
  				loadTradeHistory(); // reload trades
  	    }, 100);
  	    break;
    	
    	case "OrderActivation": break;

    	// Each listed order that is known leaves pendingCancels and gets a too-late error in
    	// cancelErrors, which cancelOrder or modifyOrder throws once woken.
    	case "TooLateToCancel":
  			List<Element> orders = XmlUtil.xpathElements("//Order", root);
  			for (Element order3 : orders) {
    			String id = XmlUtil.xpathString("OrderKey", order3);
    			order = OrderDirectory.findOrder(id);
    			if (order == null) continue;
    			pendingCancels.remove(id);
    			cancelErrors.put(id, new MWException(ConnectionErrorCode.E_TDA_TOO_LATE_TO_CANCEL, id));
        	notifyOrderWaiters(order);
  			}
  			break;
  			
    	// Confirms cancels: each listed known order leaves pendingCancels, is canceled in the
    	// directory and its waiter woken.
    	case "UROUT": 
  			orders = XmlUtil.xpathElements("//Order", root);
  			for (Element order3 : orders) {
    			String id = XmlUtil.xpathString("OrderKey", order3);
    			order = OrderDirectory.findOrder(id);
    			if (order == null) continue;
    			pendingCancels.remove(id);
  				OrderDirectory.cancelOrder(id);
  	    	notifyOrderWaiters(order);
  			}
    		break;
    	
    	default:
    		System.err.println("TDAService::processAcctActivity() unhandled type: "+type+" content: "+data);
    	}
    }
    catch (Exception ex) {
    	ex.printStackTrace();
    }
  }
  
  /**
   * Sends all orders as one OCO strategy to the first order's account. On success each order
   * commits its local changes; on failure the broker's error text is thrown as E_PLACE_OCO_ORDER.
   * Unlike placeOrder it does not wait for a stream confirmation.
   */
  @Override
  @SneakyThrows
	public void placeOcoOrders(List orders) {
  	JSONObject req = buildOcoRequest(orders);
  	try {
			String url = API_BASE_URL+"accounts/"+((MWOrder)orders.get(0)).getAccountID()+"/orders";
			System.err.println(req);
			ComponentTemplateJsonWriter cont = httpPostJson(url, req.toString(), 60000);
			System.err.println(cont.getContent());
      if (!cont.isOk()) {
      	String msg = extractErrorMessage(cont.getContent());
        throw new MWException(ConnectionErrorCode.E_PLACE_OCO_ORDER, msg);
      }
      for (Object ord : orders) {
        MWOrder o = (MWOrder)ord;
        o.commitChanges();
      }
  	}
  	catch (MWException ex) {
  		throw ex;
  	}
  	catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Wraps one order request per order as childOrderStrategies of an OCO node; buildOrderRequest
	 * uses it for orders with two or more children.
	 */
	private JSONObject buildOcoRequest(List orders) {
		JSONObject req = new JSONObject();
  	req.put("orderStrategyType", "OCO");
  	List<JSONObject> children = new ArrayList<>();
  	for (Object o : orders) {
  		children.add(buildOrderRequest((MWOrder)o));
  	}
  	req.put("childOrderStrategies", new JSONArray(children));
  	return req;
	}

	/**
	 * Posts one order and waits up to 30 seconds for the stream to claim it. The order stays in
	 * pendingOrders until processAccountActivity matches its OrderEntryRequest, removes it and
	 * notifies; still pending after the wait means E_ORDER_TIMEOUT, otherwise it is marked
	 * SUBMITTED and committed. A child of an active parent returns at once, since the parent's
	 * request already carries its children.
	 */
	@Override
	public void placeOrder(MWOrder order) throws MWException {
		try {
			MWOrder parent = order.getParentOrder();
			if (parent != null && parent.isActive()) return;
			
	  	String url = API_BASE_URL+"accounts/"+order.getAccountID()+"/orders";
	  	JSONObject req = buildOrderRequest(order);
	  	System.err.println(req.toString());
	  	// Added before the POST so that an entry event arriving before the HTTP response can still
	  	// find it.
	  	pendingOrders.add(order);
	  	ComponentTemplateJsonWriter cont = httpPostJson(url, req.toString(), 60000);
			System.err.println(cont.getContent());
	    if (!cont.isOk()) {
	    	pendingOrders.remove(order);
	    	String msg = extractErrorMessage(cont.getContent());
	      throw new MWException(ConnectionErrorCode.E_PLACE_ORDER, msg);
	    }
	    if (pendingOrders.contains(order)) {
	      synchronized(order) { order.wait(30000); }
	    }
	    // This second check, not the wakeup itself, decides success, so a timed-out wait and a
	    // real notify are told apart by pendingOrders.
	    if (pendingOrders.contains(order)) {
	      pendingOrders.remove(order);
	      Util.log.warning("TDAService::placeOrder() "+order.getOrderId()+" TIMEOUT");
	      throw new MWException(ConnectionErrorCode.E_ORDER_TIMEOUT, order.getOrderId(), order.getAcctInstrument().getSymbol(), order.getAcctInstrument().getExchange());
	    }
	    
	    order.setStatus(OrderStatus.SUBMITTED);
			order.commitChanges();
			OrderDirectory.orderModified(order.getOrderId());
		}
		catch (MWException ex) {
			throw ex;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
		
	/**
	 * A child is modified through its parent, because buildOrderRequest rebuilds the whole
	 * strategy with its children. The order waits in pendingModifications under its current id
	 * until the stream pairs the replacement entry and assigns the new id. The call waits up to 30
	 * seconds, throws a too-late error from cancelErrors, and reports a timeout if the entry is
	 * still pending.
	 */
	@Override
	@SneakyThrows
	public void modifyOrder(MWOrder order) {
		try {
			if (order.hasParent()) {
				System.err.println("TDAService2::modifyOrder() modifying child order, switching to parent order");
				order = order.getParentOrder();
			}
	  	String url = API_BASE_URL+"accounts/"+order.getAccountID()+"/orders/"+order.getOrderId();
	    JSONObject req = buildOrderRequest(order);
	    System.err.println(req.toString());
	    // Holds the id from before the change, because a matched entry gives the order a new id
	    // through assignNewOrderId.
	    String execId = order.getOrderId();
	    pendingModifications.put(execId, order);
	    ComponentTemplateJsonWriter cont = HttpUtil.put(url, authHeaders(), req.toString(), "application/json", 60000);
	    if (!cont.isOk()) {
	    	pendingModifications.remove(execId);
	    	String msg = extractErrorMessage(cont.getContent());
	      throw new MWException(ConnectionErrorCode.E_MODIFY_ORDER, msg);
	    }
	    try {
	      if (pendingModifications.containsKey(execId)) {
					synchronized(order) { order.wait(30000); }
	
					MWException ex = cancelErrors.remove(execId);
					if (ex != null) throw ex;
  
		      if (pendingModifications.containsKey(execId)) {
		        Util.log.warning("TDAService::modifyOrder() "+order.getOrderId()+" TIMEOUT");
		        throw new MWException(ConnectionErrorCode.E_ORDER_TIMEOUT, order.getOrderId(), order.getAcctInstrument().getSymbol(), order.getAcctInstrument().getExchange());
		      }
	      }
	    }
	    catch (InterruptedException ex) {
	      ex.printStackTrace();
	    }
	    
	    order.setStatus(OrderStatus.SUBMITTED);
			order.commitChanges();
			OrderDirectory.orderModified(order.getOrderId());
		}
		catch (MWException ex) {
			throw ex;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Registers the id in pendingCancels, sends DELETE and waits up to 30 seconds for a UROUT,
	 * TooLateToCancel or cancel-replace event to remove it. A too-late error is thrown, a
	 * remaining entry is a timeout, and otherwise the order is canceled in the directory.
	 */
	@Override
	@SneakyThrows
	public void cancelOrder(MWOrder order) {
		try {
	  	String url = API_BASE_URL+"accounts/"+order.getAccountID()+"/orders/"+order.getOrderId();
	  	pendingCancels.put(order.getOrderId(), order);
	  	ComponentTemplateJsonWriter cont = HttpUtil.delete(url, authHeaders(), null, 60000);
	    if (!cont.isOk()) {
	    	pendingCancels.remove(order.getOrderId());
	    	String msg = extractErrorMessage(cont.getContent());
	      throw new MWException(ConnectionErrorCode.E_CANCEL_ORDER, msg);
	    }
	    try {
	      // Success is judged by the id being gone from pendingCancels, not by being woken; the
	      // stream may have taken it out already.
	      synchronized(order) { if (pendingCancels.containsKey(order.getOrderId())) order.wait(30000); }
	
	      MWException ex = cancelErrors.remove(order.getOrderId());
	      if (ex != null) throw ex;
	
	      if (pendingCancels.containsKey(order.getOrderId())) {
	        Util.log.warning("TDAService::cancelOrder() "+order.getOrderId()+" TIMEOUT");
	        throw new MWException(ConnectionErrorCode.E_ORDER_TIMEOUT, order.getOrderId(), order.getAcctInstrument().getSymbol(), order.getAcctInstrument().getExchange());
	      }
	      OrderDirectory.cancelOrder(order.getOrderId());
	    }
	    catch (MWException ex) {
	    	throw ex;
	    }
	    catch (Exception ex) {
	      ex.printStackTrace();
	    }
		}
		catch (MWException ex) {
			throw ex;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * XAM and XPM become DAY orders in the AM or PM session. Otherwise the session is SEAMLESS for
	 * non-stop orders allowed outside regular hours and NORMAL for the rest, and the duration is
	 * DAY, FILL_OR_KILL, GOOD_TILL_CANCEL with a cancelTime for a dated GTD, or GOOD_TILL_CANCEL
	 * for everything else, including GTD without a date.
	 */
	private JSONObject buildOrderRequest(MWOrder order) {
		JSONObject req = new JSONObject();
  	MWInstrument instr = order.getAcctInstrument();
  	TIF tif = order.getAdjustedTif();
  	if (tif == TIF.XAM) {
  		req.put("session", "AM");
  		req.put("duration", "DAY");
  	}
  	else if (tif == TIF.XPM) {
  		req.put("session", "PM");
  		req.put("duration", "DAY");
  	}
  	else {
    	req.put("session", (order.isAdjustedOutsideRTH() && !order.getType().isStop()) ? "SEAMLESS":"NORMAL");
    	if (tif == TIF.DAY) {
    		req.put("duration", "DAY");
    	}
    	else if (tif == TIF.FOK) {
    		req.put("duration", "FILL_OR_KILL");
    	}
    	else if (tif == TIF.GTD && order.getAdjustedGTD() != null) {
    		req.put("duration", "GOOD_TILL_CANCEL");
    		JSONObject ct = new JSONObject();
    		ct.put("date", formatTimestamp(order.getAdjustedGTD().getTime()));
    		req.put("cancelTime", ct);
    	}
    	else { // default to GTC
      	req.put("duration", "GOOD_TILL_CANCEL");
    	}
  	}
    
    switch (order.getType()) {
      case LMT:      req.put("orderType", "LIMIT"); break;
      case MKT:      req.put("orderType", "MARKET"); break;
      case STP:      req.put("orderType", "STOP"); break;
      case STPLMT:   req.put("orderType", "STOP_LIMIT"); break;
      case TRAIL:    req.put("orderType", "TRAILING_STOP"); break;
      case MOC:      req.put("orderType", "MARKET_ON_CLOSE"); break;
      case TRAILLMT: req.put("orderType", "TRAILING_STOP_LIMIT"); break;
      default: System.err.println("unsupported order type: "+order.getType()); break;
    }

    if (order.getType().isLimit()) {
    	req.put("price", order.getAdjustedLimitPrice());
    }
    if (order.getType().isStop()) {
    	req.put("stopPrice", order.getAdjustedAuxPrice());
    }
    
    // With one child the child's request is nested directly; with several they are nested as a
    // single OCO node. Either way the strategy becomes TRIGGER.
    List children = order.getChildOrders();

    // sub orders / one-cancel-other
    req.put("orderStrategyType", children.size() > 0 ? "TRIGGER":"SINGLE");

    // For options the instruction depends on this account's current position: buying with a
    // position of 0 or more opens, buying while short closes; selling with 0 or less opens,
    // selling while long closes. Long 2 contracts and selling gives SELL_TO_CLOSE.
    float pos = Positions.getPosition(instr, order.getAccount());
    
    String action = "BUY";
  	if (order.getAction().isBuy()) {
  		if (instr.getType().isOption()) action = pos >= 0 ? "BUY_TO_OPEN":"BUY_TO_CLOSE";
  	}
  	else {
  		action = "SELL";
  		if (instr.getType().isOption()) action = pos <= 0 ? "SELL_TO_OPEN":"SELL_TO_CLOSE";
  	}
  	
  	JSONObject legInfo = new JSONObject();
  	legInfo.put("instruction", action);
  	// Sent as an absolute value; the side comes only from the instruction.
  	legInfo.put("quantity", Math.abs(order.getAdjustedQuantity()));
  	JSONObject instrument = buildInstrumentJson(instr);
  	legInfo.put("instrument", instrument);
  	
  	req.put("orderLegCollection", new JSONArray(legInfo));
  	
  	if (children.size() > 0) {
    	if (children.size() == 1) {
    	  MWOrder o = (MWOrder)children.get(0);
    	  req.put("childOrderStrategies", new JSONArray(buildOrderRequest(o)));
    	}
    	else {
      	req.put("childOrderStrategies", new JSONArray(buildOcoRequest(children)));
    	}
  	}
  	return req;
	}
	
	/**
	 * A JSON content type plus a bearer token when one is held; GET, POST, PUT and DELETE calls
	 * all use these headers.
	 */
	Map authHeaders() {
    Map headers = new LinkedHashMap();
    headers.put("Content-Type", "application/json");
    if (tokenInfo != null) headers.put("Authorization", "Bearer "+tokenInfo.getAccessToken());
    return headers;
	}

  private ComponentTemplateJsonWriter httpGet(String url, int reqTimeout) {
    return httpGetWithRetry(url, (Map)null, reqTimeout);
  }
	
	/**
	 * Tries up to five times and stops at the first OK response. After each failed try the wait
	 * grows by 250 ms from 500: 500, 750, 1000 ms and so on. Non-IO exceptions propagate at once;
	 * ex is reset every try, so only an IO failure on the final try is thrown as E_HTTP_GET, while
	 * a non-OK final response is returned for the caller to check.
	 */
	@SneakyThrows
	private ComponentTemplateJsonWriter httpGetWithRetry(String url, Map parameters, int reqTimeout) {
		MWException ex = null;
		ComponentTemplateJsonWriter cont = null;
		long sleep = 500;
		for (int i=0; i < 5; i++) {
			ex = null;
			try {
				cont = HttpUtil.get(url, authHeaders(), parameters, 60000);
				if (cont.isOk()) break;
			}
			catch (Exception e) {
				if (!(e instanceof IOException)) throw e;
				Util.log.info("TDAService::get() error: "+e.getMessage()+" url: "+url+(i < 4 ? " retrying ("+(i+1)+")":""));
				ex = new MWException(e, HttpErrorCode.E_HTTP_GET, e.getMessage());
			}
			try { Thread.sleep(sleep); } catch (Exception ex2) {}
			sleep += 250;
		}
		if (ex != null) throw ex;
		return cont;
	}
	
	@SneakyThrows
	private ComponentTemplateJsonWriter httpPostJson(String url, String json, int reqTimeout) throws MWException {
		return HttpUtil.post(url, authHeaders(), json, "application/json", reqTimeout);
	}
	
	/**
	 * Replacing T with a space turns a value like yyyy-MM-ddTHH:mm:ss plus a numeric offset into
	 * timestampFormat's pattern; parseDate then gives epoch milliseconds.
	 */
	private long parseTimestamp(String ts) {
		return parseDate(ts.replace('T', ' '), timestampFormat);
	}

	/**
	 * The reverse of parseTimestamp: formats in the JVM's default zone with its offset, then puts
	 * the T back.
	 */
	private String formatTimestamp(long time) {
		return formatDate(time, timestampFormat).replace(' ', 'T');
	}

	private String formatDate(long time) {
		return formatDate(time, dateFormat);
	}
	
	/**
	 * Maps single-character exchange codes to exchange names; empty and unlisted codes give null.
	 */
	final String mapExchangeCode(String code) {
		if (Util.isEmpty(code)) return null;
		
		switch (code) {
		case "n": return "NYSE";
		case "a": return "AMEX";
		case "q": return "NASDAQ";
		case "u": return "OTCBB";
		case "p": return "PACIFIC";
		case "x": return "INDICES";
		case "g": return "AMEX_INDEX";
		case "m": return "MUTUAL_FUND";
		case "9": return "PINK_SHEET";
		}
		return null;
	}
	
	/**
	 * Types outside the switch, such as MUTUAL_FUND, are sent as EQUITY.
	 */
	JSONObject buildInstrumentJson(MWInstrument ins) {
		JSONObject o = new JSONObject();
		o.put("symbol", ins.getSymbol(getSourceType()));
		String type = "EQUITY";
  	switch (ins.getType()) {
  	case STOCK: type = "EQUITY"; break;
  	case CASH: type = "FOREX"; break;
  	case FUTURE: type = "FUTURE"; break;
      case FUTURE_OPTION: type = "FUTURE_OPTION"; break;
  	case INDEX: type = "INDEX"; break;
  	case OPTION: type = "OPTION"; break;
  	}
  	o.put("assetType", type);
  	return o;
	}

	/**
	 * ETF maps to STOCK. An empty string gives UNKNOWN, while an unlisted string is logged and
	 * treated as STOCK.
	 */
	InstrumentType toInstrumentType2(String str) {
		if (Util.isEmpty(str)) return InstrumentType.UNKNOWN;
		switch (str) {
		
		case "UNKNOWN": return InstrumentType.UNKNOWN;
		case "EQUITY": return InstrumentType.STOCK;
		case "ETF": return InstrumentType.STOCK;
		case "BOND": return InstrumentType.BOND;
		case "MUTUAL_FUND": return InstrumentType.MUTUAL_FUND;
		case "INDEX": return InstrumentType.INDEX;
		case "FOREX": return InstrumentType.CASH;
		case "FUTURE": return InstrumentType.FUTURE;
        case "FUTURE_OPTION": return InstrumentType.FUTURE_OPTION;
		case "OPTION": return InstrumentType.OPTION;
		case "INDICATOR": return InstrumentType.INDICATOR;
		case "MONEY_MARKET_FUND": return InstrumentType.MM_FUND;
		}
		Util.log.warning("TDAService2::toInstrumentType() Unknown asset type: "+str);
		return InstrumentType.STOCK;
	}
	
	/**
	 * The symbol is upper-cased before lookup, so abc finds ABC; an empty symbol gives null. An
	 * unregistered symbol is parsed and registered through MWInstrument.create, whose result is
	 * returned.
	 */
	MWInstrument findOrCreateInstrument(JSONObject insObj) {
		String symbol = insObj.str("symbol").toUpperCase();
		if (Util.isEmpty(symbol)) return null;
		MWInstrument instrument = MWInstrument.get(symbol, getSourceType());
		if (instrument == null) {
			instrument = parseInstrument(insObj);
			instrument = MWInstrument.create(instrument);
		}
		return instrument;
	}
	
	/**
	 * Sets the minimum tick by type: forex and futures from SymbolUtil, futures also taking
	 * underlying and expiry from the base symbol, everything else 0.01. Options add fields parsed
	 * from the symbol plus multiplier and deliverables, where a positive deliverableUnits
	 * overrides optionMultiplier. cusip becomes the service id; the result is not registered.
	 */
	MWInstrument parseInstrument(JSONObject insObj) {
		InstrumentType type = toInstrumentType2(insObj.str("assetType"));
		String exchange = insObj.str("exchange");
		if (Util.compareIgnoreCase(exchange, "UNKNOWN")) exchange = "";
		String symbol = insObj.str("symbol").toUpperCase();
		MWInstrument instrument = new MWInstrument(symbol, type, exchange, "USD", getSource());
		if (type == InstrumentType.CASH) {
			instrument.setMinTick(SymbolUtil.getForexMinTick(symbol));
		}
		else if (type == InstrumentType.FUTURE) {
			String base = SymbolUtil.getBaseSymbol(symbol);
			instrument.setUnderlying(base);
			instrument.setMinTick(SymbolUtil.getFutureMinTick(base));
			Date d = SymbolUtil.getFutureExpiry(base, symbol, ServiceType.TDA);
			if (d != null) instrument.setExpiryDate(d);
		}
		else {
			instrument.setMinTick(0.01);
		}
		
		if (type == InstrumentType.OPTION) {
  		instrument.updateFrom(OptionSymbolParser.parse(symbol, getSourceType()));
  		int i = insObj.getInt("optionMultiplier");
  		if (i > 0) instrument.setContractSize(i);
  		if (insObj.has("optionDeliverables")) {
  		  JSONObject op = insObj.obj("optionDeliverables");
  		  String s = op.str("currencyType");
        if (!Util.isEmpty(s)) instrument.setCurrency(s);
        i = op.getInt("deliverableUnits");
        if (i > 0) instrument.setContractSize(i);
        if (Util.isEmpty(instrument.getUnderlying())) instrument.setUnderlying(op.str("symbol"));
  		}
  		instrument.setSymbolDisplay(buildOptionTitle(instrument));
  		instrument.setTitle(buildOptionTitle(instrument));
  	}
		if (insObj.has("description")) instrument.setDescription(insObj.str("description"));
		instrument.setServiceId(insObj.str("cusip"));
		return instrument;
	}

  /**
   * Fetches current quotes for the new contracts, then resubscribes every subscribed ticker, not
   * just the new ones. Tickers are grouped as futures, forex, future options, options and equities
   * for the level-one and time-and-sales services, and depth tickers likewise for the book
   * services, with NASDAQ, OTCBB and PINK_SHEET equities on NASDAQ_BOOK and other equities on
   * LISTED_BOOK. Empty groups send nothing.
   */
  @Override
	protected void doSubscribe(List contracts, List flow, List flow2, List briefCast, List cqaCast, List cqeCast) {
  	if (!isConnected()) return;
  	
  	loadQuotes(contracts); // load latest quotes
  	
  	String equities = "";
  	String futures = "";
  	String forex = "";
  	String options = "";
    String futureOptions = "";
  	for (LiveTicker t : (List<LiveTicker>) getTickers()) {
  		MWInstrument ins = t.getInstrument();
  		// Each symbol gets a leading comma, building ,ABC,XYZ, and subscribeService strips the
  		// surrounding commas.
  		String sym = ","+ins.getSymbol(getSourceType());
  		if (ins.isFuture()) {
  			futures += sym;
  		}
  		else if (ins.isCash()) {
  			forex += sym;
  		}
      else if (ins.getType() == InstrumentType.FUTURE_OPTION) {
        futureOptions += sym;
      }
  		else if (ins.isOption()) {
  			options += sym;
  		}
  		else {
  			equities += sym;
  		}
		}
  	
    subscribeService("QUOTE", equities, "0,1,2,3,4,5,6,7,8,9,12,13,14,15,18,24,26,27,28,30,31,32,33,34,40,51");
    subscribeService("TIMESALE_EQUITY", equities, "0,1,2,3,4");
    
    subscribeService("OPTION", options, "0,2,3,4,5,6,7,8,9,10,13,18,19,20,21,22,29,32,33,34,35,36,38,39");
    subscribeService("TIMESALE_OPTIONS", options, "0,1,2,3,4");
    
    subscribeService("LEVELONE_FUTURES", futures, "0,1,2,3,4,5,6,7,8,9,11,12,13,14,17,18,23,25,31,33,35");
    subscribeService("TIMESALE_FUTURES", futures, "0,1,2,3,4");
    
    subscribeService("LEVELONE_FOREX", forex, "0,1,2,3,4,5,6,7,9,10,11,12,15,21,26,27");
    subscribeService("TIMESALE_FOREX", forex, "0,1,2,3,4");
    
    subscribeService("LEVELONE_FUTURES_OPTIONS", futureOptions, "0,1,2,3,4,5,6,7,8,9,11,12,13,17,18,23,25");

    
    // book subscriptions
  	String listed = "";
  	String futuresTick = "";
  	String forexTick = "";
  	String options2 = "";
  	String nasdaq = "";
  	for (LiveTicker t : (List<LiveTicker>) getDepthTickers()) {
  		MWInstrument ins = t.getInstrument();
  		String sym = ","+ins.getSymbol(getSourceType());
  		if (ins.isFuture()) {
  			futuresTick += sym;
  		}
  		else if (ins.isCash()) {
  			forexTick += sym;
  		}
  		else if (ins.getType() == InstrumentType.FUTURE_OPTION || ins.isOption()) {
  			options2 += sym;
  		}
  		else if (Util.in(ins.getExchange(), "NASDAQ", "OTCBB", "PINK_SHEET")) { 
  			nasdaq += sym;
  		}
  		else {
  			listed += sym;
  		}
  		// register market depth if missing
  		if (getMarketDepth(t) == null) {
        // A DepthBook is attached to any depth ticker lacking one so that book updates have a
        // target.
        setMarketDepth(t, new DepthBook(t));
  		}
		}
  	
    subscribeService("LISTED_BOOK", listed, "0,1,2,3");
    
    subscribeService("NASDAQ_BOOK", nasdaq, "0,1,2,3");
    
    subscribeService("OPTIONS_BOOK", options2, "0,1,2,3");
    
    subscribeService("FUTURES_BOOK", futuresTick, "0,1,2,3");
    
    subscribeService("FOREX_BOOK", forexTick, "0,1,2,3");
	}
  
  /**
   * Sends one SUBS request for a service with comma-joined keys; an empty key string sends
   * nothing.
   */
  private void subscribeService(String service, String keys, String fields) {
  	if (Util.isEmpty(keys)) return;
    JSONObject reg = new JSONObject();
		reg.put("service", service);
		reg.put("command", "SUBS");
		JSONObject params = new JSONObject();
		params.put("keys", Util.strip(keys, ",")); // remove surrounding commas
		params.put("fields", fields);
		reg.put("parameters", params);
    sendRequests(reg);
  }

  /**
   * Wakes every thread blocked in order.wait in placeOrder, modifyOrder or cancelOrder; those
   * calls then re-check the pending maps to decide the outcome.
   */
  private void notifyOrderWaiters(MWOrder order) {
  	if (order != null) { 
  		synchronized(order) {
  			order.notifyAll();
  		}
  	}
  }
	
	private SimpleDateFormat displayDateFormat = new SimpleDateFormat("MMM dd yyyy");
	/**
	 * The Z pattern reads and writes numeric offsets such as -0500.
	 */
	private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
	/**
	 * Used for query dates, short-format GTD dates and stock dividend dates.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Parses stream order entry times that carry milliseconds and an ISO offset such as Z or
	 * +05:00.
	 */
	private SimpleDateFormat preciseTimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSXXX");
	/**
	 * Shared by every request that sendRequests stamps.
	 */
	private int requestCounter = 0;
	/**
	 * Written by processMessage from the LOGIN reply and read by connectStreamer after its wait.
	 */
	int loginCode;
	String loginMessage;
	private String accountId;
	private String appId;
	private String subscriptionKey;
	private Map<String, String> accountNames = new HashMap<>();
	/**
	 * Positions parsed by loadAccounts, used once by loadPositions if younger than 10 seconds
	 * according to positionsCachedAt.
	 */
	private List cachedPositions;
	private long positionsCachedAt = 0;
	
	/**
	 * Orders posted but not yet matched to an OrderEntryRequest; placeOrder adds them and
	 * processAccountActivity removes them.
	 */
	private List<MWOrder> pendingOrders = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Orders under modification, keyed by their id from before the change.
	 */
	private Map<String, MWOrder> pendingModifications = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Orders awaiting cancel confirmation by id; removal by the stream signals success to
	 * cancelOrder.
	 */
	private Map<String, MWOrder> pendingCancels = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Too-late-to-cancel errors by order id, left for the waiting cancelOrder or modifyOrder to
	 * throw.
	 */
	private Map<String, MWException> cancelErrors = Collections.synchronizedMap(new HashMap<>());
	
	MessageConsumer messageConsumer = new TdaMessageConsumer(this, "TDA Msg Consumer");
	
	private WebSocket webSocket;
	/**
	 * A string literal is interned, so every instance of this class locks and waits on the same
	 * object.
	 */
	String connectionLock = "TDA_CONN_SYNC"; // sync object for connect and disconnect
			
  /**
   * Re-entry guards for loadTradeHistory, loadPositions and loadOrders.
   */
  private boolean loadingTransactions = false;
  private boolean loadingPositions = false;
  private boolean loadingOrders = false;
  
  /**
   * Session wins over duration: AM or PM give XAM or XPM, then DAY and FILL_OR_KILL, then any
   * cancel date means GTD, and everything else GTC, mirroring the mapping in buildOrderRequest.
   */
  TIF parseTif(JSONObject json) {
  	String session = json.str("session");
  	String dur = json.str("duration");
  	JSONObject cancel = json.obj("cancelTime");
  	if (Util.compare(session, "AM")) return TIF.XAM;
  	if (Util.compare(session, "PM")) return TIF.XPM;
  	if (Util.compare(dur, "DAY")) return TIF.DAY;
  	if (Util.compare(dur, "FILL_OR_KILL")) return TIF.FOK;
  	if (cancel != null && !Util.isEmpty(cancel.str("date"))) return TIF.GTD;
    return TIF.GTC;
  }
	
	/** Limit, Stop, StopLimit, Market, TrailStop, Trail Stop Limit */
  OrderType parseOrderType(String str) {
  	if (Util.isEmpty(str)) return OrderType.MKT;
    switch (str) {
      case "MARKET":               return OrderType.MKT;
      case "LIMIT":                return OrderType.LMT;
      case "STOP":                 return OrderType.STP;
      case "STOP_LIMIT":           return OrderType.STPLMT;
      case "TRAILING_STOP":        return OrderType.TRAIL;
      case "TRAILING_STOP_LIMIT":  return OrderType.TRAILLMT;
      case "MARKET_ON_CLOSE":      return OrderType.MOC;
      default: 
      	return OrderType.UNKNOWN;
    }
  }
  
  /**
   * Opening, closing and cover variants collapse to BUY or SELL. Empty and unknown strings give
   * BUY, the latter with a warning.
   */
  OrderAction parseOrderAction(String str) {
  	if (Util.isEmpty(str)) return OrderAction.BUY;
    switch (str) {
      case "BUY":               
      case "BUY_TO_COVER":      
      case "BUY_TO_OPEN":      
      case "BUY_TO_CLOSE":      return OrderAction.BUY;
      case "SELL":              
      case "SELL_SHORT":        
      case "SELL_TO_OPEN":        
      case "SELL_TO_CLOSE":     return OrderAction.SELL;
      case "EXCHANGE":          return OrderAction.EXCHANGE;
      
      default: 
      	Util.log.warning("TDAService2::toOrderAction() unhandled action: "+str);
      	return OrderAction.BUY;
    }
  }
	
  /**
   * Empty and unlisted statuses count as SUBMITTED; REJECTED maps to BUSTED, which loadOrders then
   * skips.
   */
  OrderStatus parseOrderStatus(String str) {
  	if (Util.isEmpty(str)) return OrderStatus.SUBMITTED;
    switch (str) {
	    case "AWAITING_PARENT_ORDER":
	    case "AWAITING_CONDITION":        return OrderStatus.PRE_SUBMITTED;
      case "AWAITING_MANUAL_REVIEW":    return OrderStatus.PENDING_REVIEW;
      case "AWAITING_UR_OUT":
      case "PENDING_CANCEL":            return OrderStatus.PENDING_CANCEL;
      case "CANCELED":                  return OrderStatus.CANCELED;
      case "ACCEPTED":                  return OrderStatus.SUBMITTED;
      case "PENDING_ACTIVATION":        return OrderStatus.PRE_SUBMITTED;
	    case "QUEUED":
      case "WORKING":                   return OrderStatus.SUBMITTED;
      case "PENDING_REPLACE":           return OrderStatus.PENDING_REPLACE;
      case "REPLACED":                  return OrderStatus.REPLACED;
      case "FILLED":                    return OrderStatus.FILLED;
      case "EXPIRED":                   return OrderStatus.EXPIRED;
      case "REJECTED":                  return OrderStatus.BUSTED;
      default: 
      	Util.log.warning("TDAService2::toOrderStatus() unhandled status: "+str);
        return OrderStatus.SUBMITTED;
    }
  }
  
  /**
   * Extracts actual error message from JSON error returned by TDA
   * rather than showing the entire JSON
   */
  private String extractErrorMessage(final String str) {
  	String out = str;
  	// Non-JSON bodies, bodies without an error field and unparsable ones come back unchanged.
  	if (JsonUtil.isJson(out)) {
      try {
        JSONObject jo = new JSONObject(out);
    		if (jo.has("error")) {
    		  out = jo.str("error");
    		}
      }
      catch (Exception ex) {
        
      }
  	}
  	return out;
  }
  
  /************************************************
   * Streaming
   ************************************************/
	private MWOrder findOrCreateOrder(ParsedOrder p, String accountId) {
		if (Util.isEmpty(accountId) || getAccount(accountId) == null) {
			Util.log.warning("TDAListener::createOrder() invalid acctId <"+accountId+"> using the first account.");
			if (!Util.isEmpty(getAccounts())) accountId = ((Account) getAccounts().get(0)).getAccountID();
		}
		
		boolean created = false;
		MWOrder order = OrderDirectory.findOrder(p.orderId);
		if (order == null) {
			order = new MWOrder(accountId, p.orderId, LiveTicker.get(p.instrument), p.action, p.orderType, OrderStatus.SUBMITTED);
			if (p.enteredTime > 0) order.setCreated(p.enteredTime);
			created = true;
		}

		order.setTif(p.tif);
		order.setOutsideRTH(p.outsideRTH);
		order.setGTD(p.gtd);
		switch (order.getType()) {
		case LMT:
			order.setLimitPrice(p.limitPrice);
			break;
		case STP:
			order.setAuxPrice(p.stopPrice);
			break;
		case STPLMT:
			order.setAuxPrice(p.stopPrice);
			order.setLimitPrice(p.limitPrice);
			break;
			
		case TRAIL:
			if (p.trailAmount == 0) {
				float last = p.lastPrice;
				if (last == 0) last = order.getTicker().getLastPrice();
				if (last != 0) p.trailAmount = Math.abs(p.stopPrice-last);
			}
			order.setAuxPrice(p.trailAmount);
			break;
		}
		if (p.quantity != 0) order.setQuantity(p.quantity);
		order.discardChanges();

		if (created) OrderDirectory.createOrder(order);
		else OrderDirectory.notifyModified(order);
		
		return order;
	}
  
  
	/**
	 * Reads one Order element into a ParsedOrder; a null element returns null. An unknown symbol
	 * registers a new instrument typed from SecurityType by substring or exact match, with tick
	 * 0.01 and no exchange, and options also take fields parsed from the symbol.
	 */
	private ParsedOrder parseOrderElement(Element body) {
  	if (body == null) return null;
  	
  	ParsedOrder p = new ParsedOrder();
  	p.orderId = XmlUtil.getChildString("OrderKey", body);
  	
  	Element secElem = XmlUtil.getChild("Security", body);
  	String symbol = XmlUtil.getChildText("Symbol", secElem);
  	p.instrument = MWInstrument.get(symbol, getSourceType());
  	
  	if (p.instrument == null) {
  		
  		String type = XmlUtil.getChildText("SecurityType", secElem).toUpperCase();
  		InstrumentType t = InstrumentType.STOCK;
  		double minTick = 0.01;
  		
  		if (type.indexOf("STOCK") >= 0) {
  			t = InstrumentType.STOCK;
  		}
  		else if (type.indexOf("OPTION") >= 0) {
  			t = InstrumentType.OPTION;
  		}
  		else if (type.equals("MUTUAL FUND")) {
  			t = InstrumentType.MUTUAL_FUND;
  		}
  		else if (type.equals("FUTURE")) {
  			t = InstrumentType.FUTURE;
  		}
  		else if (type.equals("FOREX")) {
  			t = InstrumentType.CASH;
  		}
  		else {
  			Util.log.warning("TDAService::extractInfo() Unknown Instrument Type: "+type);
  		}
  		
  		p.instrument = new MWInstrument(symbol, t, null, "USD", getSource());
  		p.instrument.setMinTick(minTick);
  		if (t == InstrumentType.OPTION) p.instrument.updateFrom(OptionSymbolParser.parse(symbol, getSourceType()));
  		p.instrument = MWInstrument.create(p.instrument);
  	}
  	
  	p.orderType = parseXmlOrderType(body);
  	p.action = parseXmlOrderAction(body);
  	p.tif = parseXmlTif(body);
  	
  	// Both Extended and Seamless mark the order as allowed outside regular hours.
  	p.outsideRTH = Util.in(XmlUtil.getChildText("MarketCode", body), new String[] { "Extended", "Seamless" });
		String date = XmlUtil.getChildText("GoodTilDate", body);
		if (!Util.isEmpty(date)) {
			try {
				p.gtd = Util.parseDate(date, "yyyy-MM-dd");
			}		
			catch (ParseException ex) {
				Util.log.warning("TDAListener::extractInfo() Unable to parse GoodTilDate: "+date);
				ex.printStackTrace();
			}
		}
		
  	Element pricing = XmlUtil.getChild("OrderPricing", body);
  	p.lastPrice = XmlUtil.getChildFloat("Last", pricing);
  	p.limitPrice = XmlUtil.getChildFloat("Limit", pricing);
  	p.trailAmount = XmlUtil.getChildFloat("Amount", pricing);
  	p.stopPrice = XmlUtil.getChildFloat("Stop", pricing);
  	p.quantity = XmlUtil.getChildFloat("OriginalQuantity", body);
  	
  	date = XmlUtil.getChildText("OrderEnteredDateTime", body);
  	if (!Util.isEmpty(date)) {
  		// Only T is swapped for a space; the format still expects milliseconds and an ISO offset
  		// after it.
  		p.enteredTime = parseDate(Util.replace(date, "T", " "), preciseTimestampFormat);
  	}
  	
  	return p;
	}
	
	/**
	 * MarketLimit counts as MKT; unlisted names give UNKNOWN with a warning.
	 */
	private OrderType parseXmlOrderType(Element body) {
  	String val = XmlUtil.getChildText("OrderType", body);
  	if (val.equals("Market") || val.equals("MarketLimit")) {
  		return OrderType.MKT;
  	}
  	else if (val.equals("Limit")) {
  		return OrderType.LMT;
  	}
  	else if (val.equals("Stop")) {
  		return OrderType.STP;
  	}
  	else if (val.equals("Stop Limit")) {
  		return OrderType.STPLMT;
  	}
  	else if (val.equals("Trailing Stop")) {
  		return OrderType.TRAIL;
  	}
  	else if (val.equals("On Close")) {
  		return OrderType.MOC;
  	}
  	else {
  		Util.log.warning("TDAService::getOrderType() Unknown Order Type: "+val);
  		return OrderType.UNKNOWN;
  	}
  }
  
	/**
	 * Any text starting with Short maps to SHORT, and unlisted text to BUY with a warning. Unlike
	 * parseOrderAction, BUY_TO_COVER and SHORT stay separate here.
	 */
	private OrderAction parseXmlOrderAction(Element body) {
  	String val = XmlUtil.getChildText("OrderInstructions", body);
  	if (val.equals("Buy")) {
  		return OrderAction.BUY;
  	}
  	else if (val.equals("Sell")) {
  		return OrderAction.SELL;
  	}
  	else if (val.startsWith("Short")) {
  		return OrderAction.SHORT;
  	}
  	else if (val.equals("Buy To Cover")) {
  		return OrderAction.BUY_TO_COVER;
  	}
  	else if (val.equals("Exchange")) {
  		return OrderAction.EXCHANGE;
  	}
  	else if (val.equals("Exercise")) {
  		return OrderAction.EXERCISE_OPTION;
  	}
  	else {
  		Util.log.warning("TDAListener::getOrderAction() Unknown order action: "+val);
  		return OrderAction.BUY;
  	}
  }
  
	/**
	 * Day in PreSession gives XAM and Good Till Cancel in Extended gives XPM; Good Till Night is
	 * also XPM, the month and week end durations fold into GTD, and unlisted durations into GTC.
	 */
	private TIF parseXmlTif(Element body) {
  	String dur = XmlUtil.getChildText("OrderDuration", body);
  	String code = XmlUtil.getChildText("MarketCode", body);
  	if (dur.equals("Day")) {
  		return code.equals("PreSession") ? TIF.XAM : TIF.DAY;
  	}
  	else if (dur.equals("Good Till Cancel")) {
  		return code.equals("Extended") ? TIF.XPM : TIF.GTC;
  	}
  	else if (dur.equals("Good Till Date")) {
  		return TIF.GTD;
  	}
  	else if (dur.equals("Next End Of Month")) {
  		return TIF.GTD;
  	}
  	else if (dur.equals("End Of Month")) {
  		return TIF.GTD;
  	}
  	else if (dur.equals("End Of Week")) {
  		return TIF.GTD;
  	}
  	else if (dur.equals("Good Till Night")) {
  		return TIF.XPM;
  	}
  	else if (dur.equals("Fill Or Kill")) {
  		return TIF.FOK;
  	}
  	else if (dur.equals("Market At Open")) {
  		return TIF.MAO;
  	}
  	else if (dur.equals("Immediate Or Cancel")) {
  		return TIF.IOC;
  	}
  	else {
  		Util.log.warning("TDAListener::createOrder() Unknown Order TIF: "+dur);
  		return TIF.GTC;
  	}
  }
}
