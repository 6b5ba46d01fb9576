package com.t4login.api.chartdata;

import com.t4login.definitions.BidOffer;
import com.t4login.definitions.chartdata.ChartDataChange;
import com.t4login.definitions.priceconversion.Price;
import com.t4login.messages.MsgChartDataBatch;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public class ChartDataReader
{
  /** The state after the last record read: the last trade and what changed. */
  public static class State
  {
    public ChartDataChange Change;
    public int TradeVolume;
    public boolean DueToSpread;
    public Price LastTradePrice;
    public long LastTimeTicks;
    public BidOffer AtBidOrOffer;
    Price increment;
    double pointValue;

    public Price getMinPriceIncrement() { return increment; }
    /** The value of one point of price per contract. */
    public double getPointValue() { return pointValue; }
  }

  private final MsgChartDataBatch batch;
  private final State state = new State();
  private int next;

  public ChartDataReader(MsgChartDataBatch batch, boolean tradesOnly)
  {
    this.batch = batch;
    state.increment = new Price(batch.Increment, batch.Decimals);
    state.pointValue = batch.IncrementValue / state.increment.getDoubleValue();
  }

  public boolean read()
  {
    if (next >= batch.Records.size()) return false;
    MsgChartDataBatch.Record r = batch.Records.get(next++);
    state.Change = ChartDataChange.Trade;
    state.TradeVolume = r.volume();
    state.DueToSpread = r.dueToSpread();
    state.LastTradePrice = new Price(r.priceUnits(), batch.Decimals);
    state.LastTimeTicks = r.timeTicks();
    state.AtBidOrOffer = r.atOffer() ? BidOffer.Offer : BidOffer.Bid;
    return true;
  }

  public State getState() { return state; }
}
