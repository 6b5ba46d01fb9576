package bars;

import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.BarSize;

import lombok.Getter;
import lombok.Setter;

import market.MarketTick;

/** A price bar: its size, start time, open, high, low, close and volume; bars sort by start time. */
@Getter @Setter
public class BaseBar implements Bar2, Comparable<BaseBar>
{
  private final BarSize barSize;
  private final long startTime;
  private float open, high, low, close;
  private double volume;
  /** The open contracts at the bar's end (futures); 0 when the service sends none. */
  private int openInterest;
  /** The number of trades in the bar; 0 when the service sends none. */
  private int tradeCount;
  private float openBid, highBid, lowBid, closeBid, openAsk, highAsk, lowAsk, closeAsk;
  private long endTime;
  private boolean closed;
  private Bar2 previous, percentChangeBase;
  private MWInstrument instrument;

  public BaseBar(BarSize barSize, long startTime)
  {
    this.barSize = barSize;
    this.startTime = startTime;
  }

  public BaseBar(BarSize barSize, long startTime, float high, float low, float open, float close, double volume)
  {
    this(barSize, startTime);
    this.high = high;
    this.low = low;
    this.open = open;
    this.close = close;
    this.volume = volume;
  }

  /** True when the prices are positive and open and close lie within high and low. */
  public boolean isValid(MWInstrument instrument)
  {
    return low > 0 && high >= low && open >= low && open <= high && close >= low && close <= high;
  }

  /** As isValid. */
  public boolean isValidFor(MWInstrument instrument) { return isValid(instrument); }

  @Override
  public int compareTo(BaseBar o) { return Long.compare(startTime, o.startTime); }

  @Override
  public String toString() { return startTime + " O" + open + " H" + high + " L" + low + " C" + close + " V" + volume; }

  // ---- as charts read and build bars ----

  /** The end set for the bar, else its start plus the bar size (for sizes of a fixed length). */
  @Override
  public long getEndTime()
  {
    if (endTime > 0) return endTime;
    return barSize != null && barSize.isFixedSize() ? startTime + barSize.getSizeMillis() : startTime;
  }

  /** The price of the data kind from the trade, bid and ask prices; a missing bid or ask is the trade price. */
  private static float value(BarData data, float trade, float bid, float ask)
  {
    if (data == null || data == BarData.PRICE) return trade;
    float b = bid > 0 ? bid : trade, a = ask > 0 ? ask : trade;
    switch (data)
    {
      case BID: return b;
      case ASK: return a;
      default: return (b + a) / 2;
    }
  }

  @Override public float getOpen(BarData data) { return value(data, open, openBid, openAsk); }
  @Override public float getHigh(BarData data) { return value(data, high, highBid, highAsk); }
  @Override public float getLow(BarData data) { return value(data, low, lowBid, lowAsk); }
  @Override public float getClose(BarData data) { return value(data, close, closeBid, closeAsk); }
  /** Written out: lombok makes no getter beside another method of the name. */
  public float getClose() { return close; }

  /** Percent-change bars give the change in percent from the base bar's close; other types the price. */
  private float byType(float v, BarData data, BarType type)
  {
    if (type != BarType.PERCENT_CHANGE || percentChangeBase == null) return v;
    float base = percentChangeBase.getClose(data);
    return base == 0 ? v : (v - base) / base * 100f;
  }

  @Override public float getOpen(BarData data, BarType type) { return byType(getOpen(data), data, type); }
  @Override public float getHigh(BarData data, BarType type) { return byType(getHigh(data), data, type); }
  @Override public float getLow(BarData data, BarType type) { return byType(getLow(data), data, type); }
  @Override public float getClose(BarData data, BarType type) { return byType(getClose(data), data, type); }
  @Override public float getValue(BarData data, BarType type) { return getClose(data, type); }

  /** Closed once the bar was closed, or when its end has passed. */
  @Override
  public boolean isComplete() { return closed || getEndTime() <= System.currentTimeMillis(); }

  /** Bars a day or longer may be ten days apart (holidays); shorter ones four (weekends). */
  @Override
  public long getMaxGap() { return barSize != null && !barSize.isIntraday() ? 10 * 86400000L : 4 * 86400000L; }

  @Override
  public void init(LiveTicker ticker, long start, long end)
  {
    if (end > start) endTime = end;
    closed = false;
  }

  /** Takes the tick's trade, bid and ask prices and its volume into the bar. */
  @Override
  public boolean update(MarketTick tick, MWInstrument instrument)
  {
    if (tick == null) return false;
    boolean changed = false;
    float p = tick.getPrice(), b = tick.getBidPrice(), a = tick.getAskPrice();
    if (valid(p, instrument))
    {
      if (p > high || high == 0) { high = p; changed = true; }
      if (p < low || low == 0) { low = p; changed = true; }
      if (open == 0) open = p;
      if (p != close) { close = p; changed = true; }
      if (tick.getVolume() > 0) { volume += tick.getVolume(); changed = true; }
    }
    if (valid(b, instrument))
    {
      if (b > highBid || highBid == 0) highBid = b;
      if (b < lowBid || lowBid == 0) lowBid = b;
      if (openBid == 0) openBid = b;
      if (b != closeBid) { closeBid = b; changed = true; }
    }
    if (valid(a, instrument))
    {
      if (a > highAsk || highAsk == 0) highAsk = a;
      if (a < lowAsk || lowAsk == 0) lowAsk = a;
      if (openAsk == 0) openAsk = a;
      if (a != closeAsk) { closeAsk = a; changed = true; }
    }
    return changed;
  }

  private static boolean valid(float v, MWInstrument instrument)
  {
    return instrument != null ? instrument.isValueValid(v) : v > 0 && !Float.isNaN(v);
  }
}
