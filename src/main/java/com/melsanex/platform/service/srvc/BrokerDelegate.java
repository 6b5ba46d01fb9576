package com.melsanex.platform.service.srvc;

import com.melsanex.common.ErrorCodes;
import com.melsanex.common.MWException;
import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.LoginInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import model.InstrumentInfo;
import model.OrderInfo;

/**
 * A broker reached through its own SDK, as a DelegateService hosts it: the requests come in as
 * the hooks below and answer with results; what the broker tells by itself (accounts, positions,
 * fills, orders, connection changes, new instruments) goes out as events (fireEvent) to the
 * listeners. instruments holds the instruments the platform knows, by key.
 */
public abstract class BrokerDelegate
{
  /** A request run by execute. */
  public interface Task
  {
    void run() throws Exception;
  }

  protected final Map<String, InstrumentInfo> instruments = new ConcurrentHashMap<>();
  private final List<Consumer<Object>> listeners = new CopyOnWriteArrayList<>();
  private volatile boolean connected;

  public abstract LoginResult login(LoginInfo settings, Object state, boolean demo);
  public abstract LoginResult logout();
  /** Streams quotes (bids), depth with trades (ts); stops them (bars), or cuts depth back to the best (depth). */
  public abstract void subscribe4(List bids, List bars, List ts, List depth, List trades, List depth5);
  public abstract void refreshAccounts();
  public abstract void refreshPositions();
  public abstract void refreshTrades(long since);
  public abstract void refreshOrders();
  public abstract SearchResult searchInstruments(String type, String text, Enums.InstrumentType instrumentType, String exchange, String ids);
  public abstract BarsResult getBars4(InstrumentInfo instrument, BarSize size, long startTime, long endTime, boolean waitForAllData);
  public abstract TimeAndSalesResult getTimeAndSales2(InstrumentInfo instrument, long startTime, long endTime);
  public abstract OrdersResult sendOrders(List orders);
  public abstract OrderResult sendOrder2(OrderInfo order);
  public abstract OrderResult cancelOrder(OrderInfo order);

  public void addListener(Consumer<Object> l) { listeners.add(l); }
  public void removeListener(Consumer<Object> l) { listeners.remove(l); }

  protected void fireEvent(Object event)
  {
    for (Consumer<Object> l : listeners)
    {
      try
      {
        l.accept(event);
      }
      catch (RuntimeException e)
      {
        Util.log.warning("Broker event " + event + ": " + Util.getMessage(e));
      }
    }
  }

  /** The instrument the platform knows under the key, given to the delegate. */
  public void addInstrument(InstrumentInfo instrument) { instruments.put(instrument.getKey(), instrument); }

  /** True once logged in, until logged out; set by the hosting service. */
  public boolean isConnected() { return connected; }
  public void setConnected(boolean connected) { this.connected = connected; }

  public long getCurrentTime() { return System.currentTimeMillis(); }

  protected long parseTime(String text, DateFormat format)
  {
    try
    {
      synchronized (format) { return format.parse(text).getTime(); }
    }
    catch (ParseException e)
    {
      throw new IllegalArgumentException("Not a time: " + text, e);
    }
  }

  /** Runs the request now, on the caller's thread; a failure comes back as an MWException. */
  protected void execute(Task task) throws MWException
  {
    try
    {
      task.run();
    }
    catch (MWException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new MWException(e, ErrorCodes.E_HTTP_POST, new Object[] { Util.getMessage(e) });
    }
  }
}
