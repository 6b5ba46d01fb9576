/*
 * Connects to the dxFeed endpoint with the login's user name and password, and keeps a map from
 * each watched ticker's service symbol to its ticker. The feed subscription is kept in step with
 * that map. Events arriving on the subscription's listener are looked up by symbol and passed to
 * an updater chosen by event class. The map outlives the connection: disconnect drops only the
 * endpoint and subscription, so resubscribe can re-add every symbol still known.
 */
package tickers;

import com.dxfeed.api.DXEndpoint;
import com.dxfeed.api.DXFeedSubscription;
import com.dxfeed.event.EventType;
import com.dxfeed.event.market.Trade;
import com.dxfeed.event.market.TradeETH;
import com.dxfeed.event.option.Underlying;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.ConnectionErrorCode;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.service.Credentials;
import com.melsanex.platform.service.srvc.BaseDataService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The dxFeed data connection: it subscribes the watched instruments to trades, extended-hours
 * trades and option underlying statistics, and hands each event to the ticker updater of its type.
 */
public class DxFeedService extends BaseDataService {
  /**
   * Concurrent because subscription changes and incoming feed events may touch it from different
   * threads.
   */
  private final Map<String, LiveTicker> bySymbol = new ConcurrentHashMap<>();
  private DXEndpoint endpoint;
  private DXFeedSubscription<EventType> subscription;

  public DxFeedService() { super(new DxFeedSettings()); }

  @Override
  public boolean connect2(Credentials credentials, boolean snapshot) {
    DXEndpoint ep;
    try {
      ep = DXEndpoint.create().user(credentials.getUsername()).password(credentials.getPassword()).connect();
    } catch (IllegalStateException e) {
      throw new MWException(ConnectionErrorCode.E_CONNECTION_INVALID_CREDENTIALS, e.getMessage());
    }
    // A snapshot connect only checks the login: the endpoint is closed and nothing is subscribed
    // or marked connected.
    if (snapshot) {
      ep.close();
      return true;
    }
    endpoint = ep;
    subscription = ep.getFeed().createSubscription(Trade.class, TradeETH.class, Underlying.class);
    // Events are delivered in batches to eventsReceived.
    subscription.addEventListener(this::eventsReceived);
    connected = true;
    onConnected();
    return true;
  }

  @Override
  public void resubscribe() {
    if (subscription != null) subscription.addSymbols(bySymbol.keySet());
  }

  @Override
  protected void updateSubscriptions(List add, List remove, List addDepth, List removeDepth, List addMsgLines, List removeMsgLines) {
    List<String> added = new ArrayList<>(), removed = new ArrayList<>();
    for (Object o : add) {
      LiveTicker t = (LiveTicker) o;
      bySymbol.put(t.getSymbol(getServiceKey()), t);
      added.add(t.getSymbol(getServiceKey()));
    }
    for (Object o : remove) removed.add(((LiveTicker) o).getSymbol(getServiceKey()));
    bySymbol.keySet().removeAll(removed);
    // The map is changed before this check, so tickers added while no subscription exists are kept
    // and later picked up by resubscribe.
    if (subscription == null) return;
    subscription.addSymbols(added);
    subscription.removeSymbols(removed);
  }

  /** The feed takes any symbol. */
  @Override
  protected boolean isCustomSymbolSupported() { return true; }

  void eventsReceived(List<EventType> events) {
    for (EventType e : events) {
      LiveTicker ticker = bySymbol.get(e.getEventSymbol());
      // Events for symbols no longer in the map, such as one just removed, are dropped.
      if (ticker == null) continue;
      TickUpdater updater;
      // Only the three subscribed event classes arrive, so anything that is not a trade is cast to
      // Underlying.
      if (e instanceof TradeETH) updater = new ExtendedTradeTicker(ticker, (TradeETH) e);
      else if (e instanceof Trade) updater = new TradeTicker(ticker, (Trade) e);
      else updater = new UnderlyingTicker(ticker, (Underlying) e);
      updater.updateTicker(ticker, this);
    }
  }

  @Override
  public void disconnect() {
    if (endpoint != null) endpoint.close();
    // Clearing both makes updateSubscriptions stop after the map update and makes resubscribe do
    // nothing until the next connect.
    endpoint = null;
    subscription = null;
    super.disconnect();
  }
}
