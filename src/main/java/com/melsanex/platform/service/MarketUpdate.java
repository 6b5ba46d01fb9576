package com.melsanex.platform.service;

import com.melsanex.platform.databean.LiveTicker;

/**
 * One market message of a broker for a ticker: a quote, a trade (isTrade, size traded at last) or
 * the depth book (isDepth: bidCount bids and askCount asks, best first). Values left at 0 were not
 * in the message.
 */
public class MarketUpdate
{
  public final LiveTicker ticker;
  public long time, volume;
  public float last, bid, ask, open, close, high, low;
  public int size, bidSize, askSize, numTrades;
  public boolean isTrade, isDepth;
  public float[] bidPrices, bidSizes, askPrices, askSizes;
  public int bidCount, askCount;

  public MarketUpdate(LiveTicker ticker) { this.ticker = ticker; }

  /** A quote: last trade and its size, bid and ask with their sizes, the day's prices and volume. */
  public MarketUpdate(LiveTicker ticker, long time, float last, int lastSize, float bid, int askSize, float ask, int bidSize,
      float open, float close, float high, float low, long volume, int numTrades)
  {
    this(ticker);
    this.time = time;
    this.last = last;
    this.size = lastSize;
    this.bid = bid;
    this.askSize = askSize;
    this.ask = ask;
    this.bidSize = bidSize;
    this.open = open;
    this.close = close;
    this.high = high;
    this.low = low;
    this.volume = volume;
    this.numTrades = numTrades;
  }
}
