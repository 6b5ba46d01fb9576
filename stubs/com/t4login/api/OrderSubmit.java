package com.t4login.api;

import com.t4login.api.accounts.Order;
import com.t4login.definitions.BuySell;
import com.t4login.definitions.OrderLink;
import com.t4login.definitions.PriceType;
import com.t4login.definitions.TimeType;
import com.t4login.definitions.priceconversion.Price;

import java.util.ArrayList;
import java.util.List;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public class OrderSubmit
{
  /** One order of the submission; mOrder is the order once submitted. */
  public static class Item
  {
    public final String accountId, tag;
    public final Market market;
    public final BuySell side;
    public final PriceType priceType;
    public final TimeType timeType;
    public final int volume, maxShow;
    public final Price limit, stop, trail;
    public Order mOrder;

    Item(String accountId, Market market, BuySell side, PriceType priceType, TimeType timeType, int volume, int maxShow, Price limit, Price stop, Price trail, String tag)
    {
      this.accountId = accountId;
      this.market = market;
      this.side = side;
      this.priceType = priceType;
      this.timeType = timeType;
      this.volume = volume;
      this.maxShow = maxShow;
      this.limit = limit;
      this.stop = stop;
      this.trail = trail;
      this.tag = tag;
    }

    public Order getOrder() { return mOrder; }
  }

  public OrderLink Link = OrderLink.None;
  final List<Item> items = new ArrayList<>();
  private String validationMessage;
  SubmitResult result;
  String message;

  public void add(String accountId, Market market, BuySell side, PriceType priceType, TimeType timeType, int volume, int maxShow, Price limit, Price stop, Price trail, String tag)
  {
    items.add(new Item(accountId, market, side, priceType, timeType, volume, maxShow, limit, stop, trail, tag));
  }

  /**
   * Checks the orders before they are sent: a first (or stand-alone) order needs a volume, a
   * limit type a limit price, a stop type a stop price, each price on the market's increments.
   */
  public boolean validate(MarketDepth snapshot)
  {
    validationMessage = null;
    for (int i = 0; i < items.size(); i++)
    {
      Item it = items.get(i);
      boolean child = Link == OrderLink.AutoOCO && i > 0;
      if (!child && it.volume <= 0) validationMessage = "Invalid volume: " + it.volume;
      else if (it.priceType.isLimit() && (it.limit == null || (!child && it.limit.getDoubleValue() <= 0))) validationMessage = "A limit price is required";
      else if (it.priceType.isStop() && (it.stop == null || (!child && it.stop.getDoubleValue() <= 0))) validationMessage = "A stop price is required";
      else if (!onIncrement(it.limit, it.market) || !onIncrement(it.stop, it.market)) validationMessage = "Price not on the market's increment";
      if (validationMessage != null) return false;
    }
    return !items.isEmpty();
  }

  private static boolean onIncrement(Price p, Market m) { return p == null || p.getUnits() % m.getTickUnits() == 0; }

  public String getValidationMessage() { return validationMessage; }
  public SubmitResult getSubmitResult() { return result; }
  public String getSubmitMessage() { return message; }
  public int count() { return items.size(); }
  public Item get(int i) { return items.get(i); }
}
