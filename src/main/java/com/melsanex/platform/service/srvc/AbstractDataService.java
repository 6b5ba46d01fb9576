package com.melsanex.platform.service.srvc;

import com.melsanex.common.MWException;
import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.databean.ConnectionID;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.BarDataRequest;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.Credentials;
import com.melsanex.platform.service.QuoteUpdate;
import com.melsanex.platform.service.TickType;

import java.util.ArrayList;
import java.util.List;

import market.TickFactory;

/**
 * A BaseDataService under the hook names of the line-protocol data services: they connect with
 * the connection's settings (connect), load history as getHistoricalData / getTickData, news as
 * loadNews and option chains as getExpiryDates / getStrikePrices / getOptions, and hand each quote
 * line to publishQuote. The server's clock offset (setTimeOffset) moves getCurrentTime.
 */
public abstract class AbstractDataService extends BaseDataService
{
  private volatile long timeOffset;

  public AbstractDataService(ServiceSettings settings) { super(settings); }

  @Override
  public abstract boolean connect(ConnectionInfo info, boolean init) throws MWException;

  @Override
  public boolean connect2(Credentials credentials, boolean snapshot) { return connect(credentials, snapshot); }

  public abstract List getHistoricalData(BarDataRequest req, long startTime, long endTime);

  public abstract List getTickData(BarDataRequest req, long startTime, long endTime);

  @Override
  public List loadBars(BarDataRequest request, long startTime, long endTime) { return getHistoricalData(request, startTime, endTime); }

  @Override
  public List loadTicks(BarDataRequest request, long startTime, long endTime) { return getTickData(request, startTime, endTime); }

  /** Registers the ticker's news stories since the time. */
  public void loadNews(LiveTicker ticker, long startTime) { }

  protected List getExpiryDates(String sym, InstrumentType type, String exch) { return new ArrayList(); }
  protected List getStrikePrices(String sym, InstrumentType type, String exch, Long expiry) { return new ArrayList(); }
  protected List getOptions(String sym, InstrumentType type, String exch, OptionType optType, Long expiry, Double strike, boolean exactKey) { return new ArrayList(); }

  protected void onConnect() { onConnected(); }

  protected void onDisconnect() { onDisconnected(); }

  public ConnectionID getInstrumentSource() { return getServiceInfo(); }

  public void setTimeOffset(long offset) { timeOffset = offset; }

  @Override
  public long getCurrentTime() { return System.currentTimeMillis() + timeOffset; }

  /** The streamed ticker of the service's symbol, or null. */
  public LiveTicker findTicker(String symbol)
  {
    for (LiveTicker t : getTickers()) if (Util.compare(t.getSymbol(getServiceKey()), symbol)) return t;
    return null;
  }

  /** Keeps the price as the instrument's last and returns the one kept before (the price itself the first time). */
  protected float getPreviousPrice(MWInstrument inst, float price) { return updateLastPrice(inst, price); }

  /** The quote's values go to its ticker (under either name a service fills); a trade is recorded as a tick. */
  protected void publishQuote(QuoteUpdate q)
  {
    LiveTicker t = q.ticker;
    MWInstrument i = t.getInstrument();
    price(t, i, TickType.BID_PRICE, q.bid, q.bidPrice);
    price(t, i, TickType.ASK_PRICE, q.ask, q.askPrice);
    price(t, i, TickType.LAST_PRICE, q.last, q.lastPrice);
    price(t, i, TickType.HIGH, q.high, q.highPrice);
    price(t, i, TickType.LOW, q.low, q.lowPrice);
    price(t, i, TickType.OPEN, q.open, q.openPrice);
    price(t, i, TickType.CLOSE, q.close, q.prevClose);
    price(t, i, TickType.HIGH_52_WEEK, q.yearHigh, 0);
    price(t, i, TickType.LOW_52_WEEK, q.yearLow, 0);
    price(t, i, TickType.SETTLE, q.settle, 0);
    if (q.yearHighDate != null) t.update(TickType.HIGH_52_WEEK_DATE, q.yearHighDate);
    if (q.yearLowDate != null) t.update(TickType.LOW_52_WEEK_DATE, q.yearLowDate);
    if (q.bidSize > 0) t.update(TickType.BID_SIZE, q.bidSize);
    if (q.askSize > 0) t.update(TickType.ASK_SIZE, q.askSize);
    if (q.lastSize > 0) t.update(TickType.LAST_SIZE, q.lastSize);
    if (q.openInterest > 0) t.update(TickType.OPEN_INTEREST, q.openInterest);
    long volume = Math.max(q.volume, Math.max(q.dayVolume, q.totalVolume));
    if (volume > 0) t.update(TickType.VOLUME, volume);
    long time = q.timestamp > 0 ? q.timestamp : q.time > 0 ? q.time : getCurrentTime();
    t.update(TickType.LAST_TIMESTAMP, time);
    if (q.trade || q.isTrade)
    {
      float last = i.isValueValid(q.lastPrice) ? q.lastPrice : i.isValueValid(q.last) ? q.last : t.getLastPrice();
      t.recordTick(TickFactory.create(last, q.tradeSize, t.getBidPrice(), t.getAskPrice(), q.tradeTime > 0 ? q.tradeTime : time));
    }
  }

  private static void price(LiveTicker t, MWInstrument i, TickType type, float v, float v2)
  {
    float p = i.isValueValid(v) ? v : v2;
    if (i.isValueValid(p)) t.update(type, p);
  }
}
