package com.t4login.api;

import com.t4login.datetime.NDateTime;
import com.t4login.definitions.BidOffer;
import com.t4login.definitions.priceconversion.Price;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public interface MarketDataHandler
{
  /** The depth of a subscribed market (best only, or all levels, as subscribed). */
  void onMarketDepthUpdate(Market market, MarketDepth depth);

  /** A trade in a market subscribed with trades. */
  void onMarketTrade(Market market, Price price, int volume, BidOffer atBidOrOffer, NDateTime time);
}
