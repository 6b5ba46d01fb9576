package com.melsanex.platform.service;

import java.util.ArrayList;

/** A price level of a depth book as a feed builds it: the orders (BookEntry) added make up its size. */
public class PriceLevel extends DepthLevel
{
  /** A level of the book's ask side (ask) or bid side. */
  public PriceLevel(float price, int priceInt, float size, boolean ask, DepthBook book)
  {
    super(price, priceInt, size, !ask, new ArrayList<>());
  }

  public void add(BookEntry entry)
  {
    getOrders().add(entry);
    setSize(getSize() + entry.getSize());
    setOrderCount(getOrders().size());
  }
}
