package com.t4login.api;

import com.t4login.definitions.priceconversion.Price;

import java.util.ArrayList;
import java.util.List;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public class MarketDepth
{
  public record Level(Price price, int volume) { }

  public final String MarketID;
  public final List<Level> Bids = new ArrayList<>(), Offers = new ArrayList<>();
  public Price LastTradePrice;
  public int LastTradeVolume;

  public MarketDepth(String marketID) { MarketID = marketID; }
}
