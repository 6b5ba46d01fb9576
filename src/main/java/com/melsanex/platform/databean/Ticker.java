package com.melsanex.platform.databean;

import java.beans.PropertyChangeListener;

/**
 * The quote of an instrument as the program reads it: listeners hear of each value that changes,
 * under the name of that value. LiveTicker is the live one.
 */
public abstract class Ticker extends base.DataBean
{
  public abstract MWInstrument getInstrument();

  public abstract void addPropertyChangeListener(PropertyChangeListener l);

  public abstract void removePropertyChangeListener(PropertyChangeListener l);

  /** Listeners of one property hear of every change of the quote; they read the value they show. */
  @Override
  public void addPropertyChangeListener(String name, PropertyChangeListener l) { addPropertyChangeListener(l); }

  @Override
  public void removePropertyChangeListener(String name, PropertyChangeListener l) { removePropertyChangeListener(l); }

  /** The time of the last trade; 0 while unknown. */
  public long getLastTimestamp() { return 0; }

  /** When the property last changed: the time of the last trade. */
  public long getLastUpdate(String property) { return getLastTimestamp(); }

  /** A property of the quote (bidPrice, lastPrice, ...) as a number, or null. */
  public Double getDouble(String property)
  {
    Object v = getProperty(property);
    return v instanceof Number n ? n.doubleValue() : null;
  }

  /** The key of the instrument. */
  public String getKey() { return getInstrument().getKey(); }

  /** True for a ticker that plays back recorded data. */
  public boolean isReplay() { return false; }

  /** A price of the instrument as text. */
  public String format(double value) { return getInstrument().formatValue(value); }

  public String getSymbol() { return getInstrument().getSymbol(); }

  /** The price rounded to the instrument's tick. */
  public float round(float price) { return getInstrument().round(price); }
  public double round(double price) { return getInstrument().round((float)price); }

  public int priceToInt(float price) { return getInstrument().priceToInt(price); }

  // The quote; 0 while unknown.
  public float getBidPrice() { return 0; }
  public float getAskPrice() { return 0; }
  public float getLastPrice() { return 0; }
  public float getHigh() { return 0; }

  /** The price a buy pays now: the ask, else the last price; a sell gets the bid, else the last price. */
  public float getBuyPrice() { return getAskPrice() > 0 ? getAskPrice() : getLastPrice(); }
  public float getSellPrice() { return getBidPrice() > 0 ? getBidPrice() : getLastPrice(); }
  public float getLow() { return 0; }

  /** The middle of the bid and ask when both are known, else the last trade price. */
  public float getMidOrLast()
  {
    float bid = getBidPrice(), ask = getAskPrice();
    return bid > 0 && ask > 0 ? round((bid + ask) / 2) : getLastPrice();
  }

  /** The depth book, or null for a ticker without depth. */
  public com.melsanex.platform.service.DepthBook getDepthBook() { return null; }
  public void addDepthListener(com.melsanex.platform.service.DepthListener l) { }
  public void removeDepthListener(com.melsanex.platform.service.DepthListener l) { }

  /** The listener hears of each trade. */
  public void addTickListener(ladder.LadderObserver l) { }
  public void removeTickListener(ladder.LadderObserver l) { }

  /** The volume traded at each price over the last minutes of the range (all trades kept when 0), or null. */
  public profile.VolumeProfile getVolumeProfile(int range) { return null; }

  /** Passes the trades kept from start to end (times in ms) to the consumer, oldest first. */
  public void forEachTick(long start, long end, boolean ascending, java.util.function.Consumer<market.MarketTick> consumer) { }
}
