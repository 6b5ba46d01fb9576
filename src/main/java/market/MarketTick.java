package market;

import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.sdk.common.Enums.BarData;

/**
 * One market event as charts build bars from it: a time, a trade price and size, and the bid and
 * ask at that moment. A synthetic tick was made up, e.g. from bars for a replay. Ticks sort by
 * time.
 */
public class MarketTick implements Comparable<MarketTick>, com.melsanex.platform.sdk.common.Tick
{
  private final long time;
  private final float price, bidPrice, askPrice;
  private final double volume;
  private boolean synthetic;
  private LiveTicker ticker;

  public MarketTick(long time, float price, double volume, float bidPrice, float askPrice)
  {
    this.time = time;
    this.price = price;
    this.volume = volume;
    this.bidPrice = bidPrice;
    this.askPrice = askPrice;
  }

  public long getTime() { return time; }
  public float getPrice() { return price; }
  public double getVolume() { return volume; }
  public float getBidPrice() { return bidPrice; }
  public float getAskPrice() { return askPrice; }

  public float getVolumeAsFloat() { return (float)volume; }

  /** Set when the service tells which side the trade hit: true when a buyer took the offer. */
  private Boolean atAsk;

  public void setAtAsk(boolean b) { atAsk = b; }

  /** A trade by a buyer takes the ask (as setAtAsk). */
  public void setBuy(boolean buy) { setAtAsk(buy); }

  /** The exchange the trade was made on. */
  private String exchange;
  public String getExchange() { return exchange; }
  public void setExchange(String exchange) { this.exchange = exchange; }

  /** True for a trade at the ask (a buy): as the service said, else when the price reached the ask. */
  public boolean isAskTick()
  {
    if (atAsk != null) return atAsk;
    if (askPrice > 0 && price >= askPrice) return true;
    if (bidPrice > 0 && price <= bidPrice) return false;
    return askPrice > 0 && bidPrice > 0 && price >= (askPrice + bidPrice) / 2;
  }

  /** The price of the data kind; a missing bid or ask is the trade price. */
  public float getValue(BarData data)
  {
    if (data == null || data == BarData.PRICE) return price;
    float b = bidPrice > 0 ? bidPrice : price, a = askPrice > 0 ? askPrice : price;
    switch (data)
    {
      case BID: return b;
      case ASK: return a;
      default: return (b + a) / 2;
    }
  }

  public boolean isSynthetic() { return synthetic; }
  public void setSynthetic(boolean b) { synthetic = b; }

  /** The ticker the tick came from. */
  public LiveTicker getTicker() { return ticker; }
  public void setTicker(LiveTicker ticker) { this.ticker = ticker; }

  @Override
  public int compareTo(MarketTick o) { return Long.compare(time, o.time); }

  @Override
  public String toString() { return time + " " + price + " x " + volume + " (" + bidPrice + "/" + askPrice + ")"; }
}
