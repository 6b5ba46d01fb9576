package com.melsanex.platform.service;

import com.melsanex.platform.databean.LiveTicker;

import market.BookUpdate;

/** A full picture of a ticker's depth book, as a service reads it in one request. */
public class AlertSnapshot extends BookUpdate
{
  private final LiveTicker ticker;

  public AlertSnapshot(LiveTicker ticker)
  {
    super(ticker.getInstrument());
    this.ticker = ticker;
    setSnapshot(true);
    setComplete(true);
  }

  public LiveTicker getTicker() { return ticker; }

  public void addAsk(float price, float size) { addAsk(price, size, 0); }

  public void addBid(float price, float size) { addBid(price, size, 0); }

  // The ticker's time and sales: the last trade, and each new trade recorded on the ticker
  private volatile float lastPrice;
  private volatile int lastSize;

  public float getLastPrice() { return lastPrice; }
  public int getLastSize() { return lastSize; }

  /** The last trade as the feed's snapshot gives it: not a new trade. */
  public void snapshot(float price, int size)
  {
    lastPrice = price;
    lastSize = size;
  }

  /** A new trade: it becomes the last, and the ticker records it as a tick. */
  public void addTrade(float price, int size)
  {
    snapshot(price, size);
    ticker.recordTick(market.TickFactory.create(price, size, ticker.getBidPrice(), ticker.getAskPrice(), System.currentTimeMillis()));
  }
}
