package com.melsanex.platform.databean;

import com.melsanex.platform.ui.draw.DataManager;

import java.beans.PropertyChangeListener;

import market.MarketTick;

/**
 * The ticker of an instrument as a chart reads it: the live ticker, except while the chart
 * replays, when the quote is the one the replay has reached.
 */
public class InstrumentImpl extends Ticker
{
  private final DataManager data;
  private final LiveTicker live;
  private MarketTick replayStart;

  public InstrumentImpl(DataManager data, LiveTicker live)
  {
    this.data = data;
    this.live = live;
  }

  @Override
  public MWInstrument getInstrument() { return live.getInstrument(); }

  @Override
  public void addPropertyChangeListener(PropertyChangeListener l) { live.addPropertyChangeListener(l); }

  @Override
  public void removePropertyChangeListener(PropertyChangeListener l) { live.removePropertyChangeListener(l); }

  @Override
  public boolean isReplay() { return data != null && data.isReplaying(); }

  /** True while the chart replays; the DOM of a replaying chart stops showing the live book. */
  public javafx.beans.value.ObservableValue<Boolean> replayProperty()
  {
    return data == null ? new javafx.beans.property.SimpleBooleanProperty(false) : data.getReplayingProperty();
  }

  /** The replay starts at the tick: its prices are the quote until the replay moves on. */
  public void initReplayValues(MarketTick first) { replayStart = first; }

  private float replay(float value, float fallback) { return value != 0 ? value : fallback; }

  @Override
  public float getLastPrice()
  {
    if (!isReplay()) return live.getLastPrice();
    return replay(data.getLastPrice(getInstrument()), replayStart == null ? 0 : replayStart.getPrice());
  }

  @Override
  public float getBidPrice()
  {
    if (!isReplay()) return live.getBidPrice();
    return replay(data.getLastBid(getInstrument()), replayStart == null ? 0 : replayStart.getBidPrice());
  }

  @Override
  public float getAskPrice()
  {
    if (!isReplay()) return live.getAskPrice();
    return replay(data.getLastAsk(getInstrument()), replayStart == null ? 0 : replayStart.getAskPrice());
  }

  @Override
  public float getHigh() { return isReplay() ? data.getDayHigh(getInstrument()) : live.getHigh(); }

  @Override
  public float getLow() { return isReplay() ? data.getDayLow(getInstrument()) : live.getLow(); }

  /** The time of the last trade. */
  public long getLastTimestamp()
  {
    if (isReplay()) return data.getLastTickTime(getInstrument());
    MarketTick t = live.getLastTick();
    return t == null ? 0 : t.getTime();
  }

  /** Ends the chart's hold of the ticker. */
  public void destroy() { replayStart = null; }
}
