package com.melsanex.platform.service.srvc;

import com.melsanex.common.MWException;
import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.ConnectionID;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.BarDataRequest;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.Credentials;
import com.melsanex.platform.service.DepthBook;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A market data service (no trading) that logs in with a user name and password. The platform's
 * calls come in as the hooks a data service implements: the login (connect2), the streams of
 * quotes and depth (updateSubscriptions; resubscribe once connected again), history (loadBars,
 * loadTicks) and the symbol search (searchInstruments, lookupInstrument, validateInstrument).
 * A lost connection is made again with the login's settings.
 */
public abstract class BaseDataService extends BaseService implements DataService
{
  private final Map<MWInstrument, Float> lastPrices = new ConcurrentHashMap<>();

  public BaseDataService(ServiceSettings settings) { super(settings); }

  // ---------------------------------------------------------------------------------------------
  // Hooks a data service implements

  /** Connects with the credentials (snapshot: only checks them). Returns true or throws with the reason. */
  public abstract boolean connect2(Credentials credentials, boolean snapshot);

  /** Starts and stops the streams of quotes and depth (and message lines). */
  protected abstract void updateSubscriptions(List add, List remove, List addDepth, List removeDepth, List addMsgLines, List removeMsgLines);

  /** Subscribes the streams again, e.g. on a new connection. */
  public void resubscribe() { }

  public List loadBars(BarDataRequest request, long startTime, long endTime) { return new java.util.ArrayList(); }

  public List loadTicks(BarDataRequest request, long startTime, long endTime) { return new java.util.ArrayList(); }

  /** True when the service knows the instrument. */
  public boolean validateInstrument(MWInstrument inst) { return true; }

  /** The instrument of the symbol, or null. */
  public MWInstrument lookupInstrument(String sym, InstrumentType type, String market, String exchange) { return MWInstrument.get(sym, getServiceKey()); }

  protected boolean isCustomSymbolSupported() { return false; }

  /** As the base; a service that takes any symbol (isCustomSymbolSupported) makes the instrument of one it does not know, as its settings make instruments. */
  @Override
  public MWInstrument findInstrument(String symbol, InstrumentType type, String exchange, String currency)
  {
    MWInstrument i = super.findInstrument(symbol, type, exchange, currency);
    return i != null || symbol == null || !isCustomSymbolSupported() ? i : MWInstrument.create(getSettings().createInstrument(symbol, null, exchange, .01));
  }

  // ---------------------------------------------------------------------------------------------
  // As the platform drives a service

  @Override
  public boolean connect(ConnectionInfo info, boolean isPreview) throws MWException { return connect2(Credentials.of(info), isPreview); }

  @Override
  public List getBars2(BarDataRequest request, long startTime, long endTime)
  {
    return request.isTickBased() ? loadTicks(request, startTime, endTime) : loadBars(request, startTime, endTime);
  }

  @Override
  protected void subscribe2(List added, List removed, List depth, List removedDepth, List trades, List removedTrades)
  {
    addTickers(added);
    updateSubscriptions(added, removed, depth, removedDepth, trades, removedTrades);
  }

  @Override
  protected boolean supportsLiveData() { return true; }

  /** The key of the service's symbols. */
  public ServiceType getServiceKey() { return getSourceType(); }

  /** The connection new instruments of the service belong to. */
  public ConnectionID getServiceInfo() { return getSource(); }

  public boolean isSuspended() { return AccountService.isSuspended(); }

  /** True while the service or the program closes on purpose: a closed connection is then not made again. */
  public boolean isShuttingDown() { return disconnecting || isClosed() || AccountService.isShuttingDown(); }

  /** A connection was lost: it is made again once, however many of its parts report the loss. */
  @Override
  public void reconnect()
  {
    if (!connected || isShuttingDown()) return;
    connected = false;
    disconnecting = true;
    try
    {
      disconnect();
    }
    finally
    {
      disconnecting = false;
    }
    super.reconnect();
  }

  /** The service is connected: the wake-up starts, and the streams are subscribed again. */
  protected void onConnected()
  {
    startServices();
    resubscribe();
  }

  protected void onDisconnected() { Util.log.info(getSourceType() + ": disconnected"); }

  /** Keeps the instrument's last price when valid and returns the one kept before (the price itself the first time). */
  protected float updateLastPrice(MWInstrument inst, float price)
  {
    if (!inst.isValueValid(price)) return price;
    Float prev = lastPrices.put(inst, price);
    return prev == null ? price : prev;
  }

  /** The last price changed at the time. */
  protected void lastPriceChanged(long time) { }

  // ---------------------------------------------------------------------------------------------
  // Depth

  @Override
  public DepthBook getDepthBook(LiveTicker ticker) { return ticker.getDepthBook(); }

  @Override
  public void notifyDepthUpdate(LiveTicker ticker) { notifyDepth(ticker); }
}
