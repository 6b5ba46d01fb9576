package com.melsanex.platform.service;

import com.melsanex.platform.databean.LiveTicker;

/**
 * One quote message of a service for a ticker, as the service read it: prices, sizes and times
 * left at 0 were not in the message. trade is set when the message reports a trade of
 * tradeVolume at the last price.
 */
public class QuoteUpdate
{
  public final LiveTicker ticker;
  public float bid, ask, last, high, low, open, close, exchangeBid, exchangeAsk;
  public int bidSize, askSize, lastSize, openInterest;
  public float tradeSize;
  public long volume, time, tradeTime;
  public boolean trade;
  public double tradeVolume;
  // As the line services name them (a price or size left at 0 was not in the message):
  // timestamp is the quote's time, dayVolume / totalVolume the day's volume so far.
  public float lastPrice, bidPrice, askPrice, highPrice, lowPrice, openPrice, prevClose, yearHigh, yearLow, percentChange, settle;
  public long timestamp, dayVolume, totalVolume, prevDayVolume;
  public boolean isTrade;
  public java.util.Date yearHighDate, yearLowDate, settlementDate;
  public String askText, bidText, marketCenter;
  public double netAssetValue, averageMaturity, sevenDayYield, peRatio, percentOffAvgVolume, volatility, marketCap;
  /** The direction of the last trade of a cash instrument; null before one is known. */
  public Boolean upTick;

  public QuoteUpdate(LiveTicker ticker) { this.ticker = ticker; }
}
