/*
 * An order starts Working with change SubmissionSuccess; getIsWorking and getWorkingVolume read
 * status, and the working volume is volume minus filled only while Working, else 0.
 */
package com.t4login.api.accounts;

import com.t4login.datetime.NDateTime;
import com.t4login.definitions.BuySell;
import com.t4login.definitions.OrderChange;
import com.t4login.definitions.OrderLink;
import com.t4login.definitions.OrderStatus;
import com.t4login.definitions.PriceType;
import com.t4login.definitions.TimeType;
import com.t4login.definitions.priceconversion.Price;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public class Order
{
  /** The last change's detail (a rejection's reason). */
  public static class Update
  {
    public String StatusDetail = "";
  }

  // Kept by the stand-in's order book (AccountData)
  public final String uniqueID, marketID, tag, accountID;
  public final BuySell side;
  public final PriceType priceType;
  public final TimeType timeType;
  public OrderLink link = OrderLink.None;
  public String linked = "";
  public volatile OrderStatus status = OrderStatus.Working;
  public volatile OrderChange change = OrderChange.SubmissionSuccess;
  public volatile Price limit, stop, trail, newLimit, newStop;
  public volatile int volume, newVolume, maxShow, filled;
  public volatile boolean triggered;
  public volatile NDateTime lastFillTime;
  public final Update lastUpdate = new Update();
  public final List<Trade> trades = new CopyOnWriteArrayList<>();

  public Order(String uniqueID, String accountID, String marketID, String tag, BuySell side, PriceType priceType, TimeType timeType)
  {
    this.uniqueID = uniqueID;
    this.accountID = accountID;
    this.marketID = marketID;
    this.tag = tag;
    this.side = side;
    this.priceType = priceType;
    this.timeType = timeType;
  }

  public String getMarketID() { return marketID; }
  public String getUniqueID() { return uniqueID; }
  public String getTag() { return tag; }
  public OrderLink getOrderLink() { return link; }
  public boolean getIsWorking() { return status == OrderStatus.Working; }
  public String getOrdersLinked() { return linked; }
  public Price getNewLimitPrice() { return newLimit; }
  public Price getCurrentLimitPrice() { return limit; }
  public Price getNewStopPrice() { return newStop; }
  public Price getCurrentStopPrice() { return stop; }
  public Price getTrailPrice() { return trail; }
  public int getNewVolume() { return newVolume; }
  public int getCurrentVolume() { return volume; }
  public int getMaxShow() { return maxShow; }
  public int getTotalFillVolume() { return filled; }
  public int getWorkingVolume() { return status == OrderStatus.Working ? volume - filled : 0; }
  public BuySell getSide() { return side; }
  public OrderStatus getOrderStatus() { return status; }
  public TimeType getTimeType() { return timeType; }
  public PriceType getPriceType() { return priceType; }
  public OrderChange getChange() { return change; }
  public Update getLastUpdate() { return lastUpdate; }
  public NDateTime getLastFillTime() { return lastFillTime; }
  public List<Trade> getTrades() { return trades; }

  @Override
  public String toString() { return uniqueID + " " + side + " " + volume + " " + priceType + " " + status; }
}
