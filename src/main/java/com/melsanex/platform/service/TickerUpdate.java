package com.melsanex.platform.service;

import com.melsanex.platform.databean.LiveTicker;

/**
 * What a stream reports for a ticker at once: a trade (isTrade: price, quantity, side, time,
 * exchange) or a quote (best bid and ask with their quantities, the day's high, low and volume,
 * and optionally the book's price levels, best first). Values not given stay 0.
 */
public class TickerUpdate
{
  public final LiveTicker ticker;
  public boolean isTrade, buy;
  public long time;
  public String exchange;
  public float lastPrice, quantity, bid, bidQty, ask, askQty, high, low, volume;
  public int bidLevels, askLevels;
  public float[] bidPrices, bidSizes, askPrices, askSizes;

  public TickerUpdate(LiveTicker ticker) { this.ticker = ticker; }
}
