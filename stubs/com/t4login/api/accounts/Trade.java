/*
 * An immutable fill whose fields are all final and set once by the constructor.
 */
package com.t4login.api.accounts;

import com.t4login.datetime.NDateTime;
import com.t4login.definitions.BuySell;
import com.t4login.definitions.priceconversion.Price;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public class Trade
{
  private final String orderID, marketID;
  private final int tradeSeq, volume;
  private final BuySell side;
  private final Price price;
  private final NDateTime time;

  public Trade(String orderID, int tradeSeq, String marketID, BuySell side, int volume, Price price, NDateTime time)
  {
    this.orderID = orderID;
    this.tradeSeq = tradeSeq;
    this.marketID = marketID;
    this.side = side;
    this.volume = volume;
    this.price = price;
    this.time = time;
  }

  public String getOrderID() { return orderID; }
  public int getTradeSeq() { return tradeSeq; }
  public String getMarketID() { return marketID; }
  public BuySell getSide() { return side; }
  public int getVolume() { return volume; }
  public Price getPrice() { return price; }
  public NDateTime getTime() { return time; }
}
