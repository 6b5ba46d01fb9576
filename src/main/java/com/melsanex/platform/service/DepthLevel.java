/*
 * Holds one price level of a depth book: its display price, the int key that DepthBook orders its
 * sides by, which side it is on, and a size and order count that can be changed so that PriceLevel
 * can grow them as orders are added.
 */
package com.melsanex.platform.service;

import java.util.List;

/** A price level on one side of the book. */
public class DepthLevel implements DepthEntry
{
  private final float price;
  private final int priceInt;
  private final boolean bid;
  private float size;
  private int orderCount;
  private List<DepthOrder> orders;

  public DepthLevel(float price, int priceInt, float size, boolean bid, List<DepthOrder> orders)
  {
    this.price = price;
    this.priceInt = priceInt;
    this.size = size;
    this.bid = bid;
    this.orders = orders;
    // A null order list counts as 0 orders; a later setOrders call leaves this count as it was.
    this.orderCount = orders == null ? 0 : orders.size();
  }

  @Override public float getPrice() { return price; }
  public int getPriceInt() { return priceInt; }
  public boolean isBid() { return bid; }
  @Override public float getSize() { return size; }
  public void setSize(float size) { this.size = size; }
  public int getOrderCount() { return orderCount; }
  public void setOrderCount(int orderCount) { this.orderCount = orderCount; }
  @Override public List<DepthOrder> getOrders() { return orders; }
  public void setOrders(List orders) { this.orders = orders; }
}
