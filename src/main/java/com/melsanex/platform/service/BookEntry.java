package com.melsanex.platform.service;

/** An order of a market maker (or exchange) at a price level of a depth book. */
public class BookEntry extends DepthOrder
{
  private final int priceInt;
  private final float price;

  public BookEntry(String marketMaker, int priceInt, float price, float size)
  {
    super(marketMaker, size);
    this.priceInt = priceInt;
    this.price = price;
  }

  public int getPriceInt() { return priceInt; }
  public float getPrice() { return price; }
}
