package com.melsanex.platform.databean;

import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.DepthListener;
import com.melsanex.platform.service.TickType;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The live quote of an instrument, one per instrument once loaded; listeners hear of its changes. */
public class LiveTicker extends Ticker implements com.melsanex.platform.sdk.common.Instrument
{
  private static final Map<MWInstrument, LiveTicker> loaded = new ConcurrentHashMap<>();

  private final MWInstrument instrument;
  private final PropertyChangeSupport support = new PropertyChangeSupport(this);
  private final Map<TickType, Double> values = new ConcurrentHashMap<>();
  private final DepthBook depthBook = new DepthBook(this);
  private final List<DepthListener> depthListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

  private LiveTicker(MWInstrument instrument) { this.instrument = instrument; }

  /** The ticker of the instrument; null for none. */
  public static LiveTicker get(MWInstrument instrument) { return instrument == null ? null : loaded.computeIfAbsent(instrument, LiveTicker::new); }

  public static List<LiveTicker> getAllLoaded() { return new ArrayList<>(loaded.values()); }

  /** The loaded ticker of the registered instrument with the key, or null. */
  public static LiveTicker getByKey(String key)
  {
    MWInstrument i = MWInstrument.getByKey(key);
    return i == null ? null : loaded.get(i);
  }

  public MWInstrument getInstrument() { return instrument; }

  /** The factor the service's prices of the instrument are multiplied by. */
  public double getPriceMagnifier() { return instrument.getPriceMagnifier(); }

  /** The latest value of the type, or NaN before the service sent one. */
  public double get(TickType type) { return values.getOrDefault(type, Double.NaN); }

  /** Takes the value the service sent; listeners hear of it under the type's name. */
  public void update(TickType type, double value)
  {
    Double old = values.put(type, value);
    support.firePropertyChange(type.name(), old, (Double) value);
  }

  /** The instrument's depth book, which the service that streams its depth keeps up to date. */
  public DepthBook getDepthBook() { return depthBook; }

  /** The first listener has the connected service stream the depth (and quotes and trades). */
  public void addDepthListener(DepthListener l)
  {
    if (depthListeners.contains(l)) return;
    depthListeners.add(l);
    if (depthListeners.size() == 1) com.melsanex.platform.service.AccountService.subscribe(this, true);
  }

  public void removeDepthListener(DepthListener l) { depthListeners.remove(l); }

  public boolean hasDepthListeners() { return !depthListeners.isEmpty(); }

  /** Tells the depth listeners that the book changed. */
  public void notifyDepthListeners() { for (DepthListener l : depthListeners) l.bookUpdate(depthBook); }

  public void addPropertyChangeListener(PropertyChangeListener l) { support.addPropertyChangeListener(l); }

  public void removePropertyChangeListener(PropertyChangeListener l) { support.removePropertyChangeListener(l); }

  /** True while a view or an alert listens to the ticker. */
  public boolean isWatched() { return support.hasListeners(null) || !depthListeners.isEmpty() || !tickListeners.isEmpty(); }

  /** Tells the listeners that the change is to be computed again, e.g. from another base price. */
  public void updateChange() { support.firePropertyChange("change", null, null); }

  /**
   * Takes a value of any kind the service sent: numbers (and booleans as 1 or 0) as update does;
   * a text (an exchange, a description) only goes to the listeners.
   */
  public void update(TickType type, Object value)
  {
    if (value instanceof Number n) update(type, n.doubleValue());
    else if (value instanceof Boolean b) update(type, b ? 1 : 0);
    else support.firePropertyChange(type.name(), null, value);
  }

  public String getSymbol(com.melsanex.platform.common.Enums.ServiceType sourceType) { return instrument.getSymbol(sourceType); }
  public String getSymbol(ConnectionID source) { return instrument.getSymbol(source); }
  /** The code of the exchange the instrument trades on. */
  public String getExchangeSymbol() { return instrument.getExchange(); }
  public com.melsanex.platform.common.Enums.InstrumentType getInstrumentType() { return instrument.getType(); }
  public double getTickSize() { return instrument.getMinTick(); }
  public double getPLDivisor() { return instrument.getPLDivisor(); }
  public Double getStrikePrice() { return instrument.getStrikePrice(); }
  public String getUnderlying() { return instrument.getUnderlying(); }
  public java.util.Date getExpiryDate() { return instrument.getExpiryDate(); }

  /** The day's volume so far, 0 before the service sent one. */
  public double getDayVolume() { return value(TickType.VOLUME); }

  // Sizes and fundamentals as the services compare them with a quote; 0 before the service sent one.
  public int getBidSize() { return (int) value(TickType.BID_SIZE); }
  public int getAskSize() { return (int) value(TickType.ASK_SIZE); }
  public int getLastSize() { return (int) value(TickType.LAST_SIZE); }
  public int getOpenInterest() { return (int) value(TickType.OPEN_INTEREST); }
  public double getPE() { return value(TickType.PE); }
  public double getEPS() { return value(TickType.EPS); }
  public double getDividendAmount() { return value(TickType.DIVIDEND_AMT); }
  public int getCommonSharesOutstanding() { return (int) value(TickType.COMMON_SHARES_OUTSTANDING); }
  /** The ex-dividend date in ms, 0 while unknown. */
  public long getExDividendDateAsLong() { return (long) get(TickType.DIVIDEND_EX_DATE); }

  /** True when the price can stand in the book: a valid price of the instrument. */
  public boolean isValidAsk(float price) { return instrument.isValueValid(price); }

  /** The sequence number of the last trade the service reported, which tells a new trade from a repeated quote. */
  private volatile long lastPriceSequence;
  public long getLastPriceSequence() { return lastPriceSequence; }
  public void setLastPriceSequence(long seq) { lastPriceSequence = seq; }

  /** The position the account service reported for the instrument, and its average price. */
  private volatile int position;
  private volatile float avgPrice;

  public int getPosition() { return position; }
  public void setPosition(int position) { this.position = position; }
  public float getAvgPrice() { return avgPrice; }
  public void setAvgPrice(float avgPrice) { this.avgPrice = avgPrice; }

  // ---------------------------------------------------------------------------------------------
  // Quote and trades as the trading panels read them

  private static final int MAX_TICKS = 200000;
  private final List<market.MarketTick> ticks = new ArrayList<>();
  private final List<ladder.LadderObserver> tickListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
  private volatile profile.VolumeProfile volumeProfile;

  private float value(TickType type)
  {
    double v = get(type);
    return Double.isNaN(v) ? 0 : (float)v;
  }

  @Override public float getBidPrice() { return value(TickType.BID_PRICE); }
  @Override public float getAskPrice() { return value(TickType.ASK_PRICE); }
  @Override public float getLastPrice() { return value(TickType.LAST_PRICE); }
  @Override public float getHigh() { return value(TickType.HIGH); }

  public float getOpen() { return value(TickType.OPEN); }
  public float getClose() { return value(TickType.CLOSE); }

  /** Tells the listeners that the property of the source changed, e.g. for a chart that just opened. */
  public void notifyProperty(Object source, String name) { support.firePropertyChange(new java.beans.PropertyChangeEvent(source, name, null, null)); }

  /** The time of the last trade: the last one kept, else the time the service reported. */
  @Override
  public long getLastTimestamp()
  {
    market.MarketTick t = getLastTick();
    if (t != null) return t.getTime();
    double v = get(TickType.LAST_TIMESTAMP);
    return Double.isNaN(v) ? 0 : (long) v;
  }
  @Override public float getLow() { return value(TickType.LOW); }

  // As the quote tables read the ticker
  public String getSymbolDisplay() { return instrument.getSymbolDisplay(); }
  /** Ask minus bid, or null while either is unknown. */
  public Double getSpread() { return getBidPrice() > 0 && getAskPrice() > 0 ? (double)instrument.round(getAskPrice() - getBidPrice()) : null; }

  @Override public void addTickListener(ladder.LadderObserver l) { if (!tickListeners.contains(l)) tickListeners.add(l); }
  @Override public void removeTickListener(ladder.LadderObserver l) { tickListeners.remove(l); }

  /**
   * Takes a trade the service reported: it is kept (the oldest go past MAX_TICKS), counted in the
   * volume profile and passed to the tick listeners.
   */
  public void recordTick(market.MarketTick tick)
  {
    tick.setTicker(this);
    synchronized (ticks) {
      ticks.add(tick);
      if (ticks.size() > MAX_TICKS) ticks.subList(0, ticks.size() - MAX_TICKS).clear();
    }
    profile.VolumeProfile vp = volumeProfile;
    if (vp != null) vp.add(tick);
    for (ladder.LadderObserver l : tickListeners) l.tick(tick);
  }

  /** The last trade, or null. */
  public market.MarketTick getLastTick()
  {
    synchronized (ticks) { return ticks.isEmpty() ? null : ticks.get(ticks.size() - 1); }
  }

  /** Counts the kept trades in a new volume profile, which the next trades are added to. */
  public void calcVolumeProfile() { volumeProfile = buildProfile(Long.MIN_VALUE); }

  private profile.VolumeProfile buildProfile(long since)
  {
    profile.VolumeProfile vp = new profile.VolumeProfile(instrument);
    forEachTick(since, Long.MAX_VALUE, true, vp::add);
    return vp;
  }

  @Override
  public profile.VolumeProfile getVolumeProfile(int range)
  {
    if (range > 0) return buildProfile(System.currentTimeMillis() - range * 60000L);
    if (volumeProfile == null) calcVolumeProfile();
    return volumeProfile;
  }

  @Override
  public void forEachTick(long start, long end, boolean ascending, java.util.function.Consumer<market.MarketTick> consumer)
  {
    List<market.MarketTick> copy;
    synchronized (ticks) { copy = new ArrayList<>(ticks); }
    if (!ascending) java.util.Collections.reverse(copy);
    for (market.MarketTick t : copy) if (t.getTime() >= start && t.getTime() <= end) consumer.accept(t);
  }
}
