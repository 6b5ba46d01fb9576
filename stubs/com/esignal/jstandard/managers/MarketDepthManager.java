package com.esignal.jstandard.managers;

import com.esignal.jstandard.beans.marketdepth.DefaultMarketDepthRequest;
import com.esignal.jstandard.beans.marketdepth.MarketDepth;
import com.esignal.jstandard.beans.marketdepth.MarketDepth.OPERATION;
import com.esignal.jstandard.event.MarketDepthEvent;
import com.esignal.jstandard.event.MarketDepthListener;
import com.esignal.jstandard.event.StatusEvent;
import com.esignal.jstandard.event.SymbolEvent;
import com.esignal.jstandard.managers.dbc.DbcCodes.DBCAPI_ERROR;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.esignal.ESignalMarket;
import standin.esignal.ESignalMarket.Symbol;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
/*
 * Streams five bid and five ask levels a tick apart below the bid and above the ask of the walk:
 * new levels as ADD, levels still there as UPDATE, levels gone as DELETE.
 */
public class MarketDepthManager extends ResourceManager
{
  static final int LEVELS = 5;

  MarketDepthManager() { }

  public void subscribe(String symbol, MarketDepthListener listener, DefaultMarketDepthRequest request)
  {
    Symbol s = ESignalMarket.find(symbol);
    if (!isConnected())
      later(() -> listener.onError(new StatusEvent(DBCAPI_ERROR.NOT_CONNECTED, "Not connected")));
    else if (s == null)
      later(() -> listener.onError(new SymbolEvent(symbol, DBCAPI_ERROR.INVALID_SYMBOL, "Unknown symbol " + symbol)));
    else
    {
      later(() -> listener.onAdded(new SymbolEvent(symbol, DBCAPI_ERROR.NO_ERROR, "Added")));
      Set<Double> bids = new HashSet<>(), asks = new HashSet<>();
      stream(new Key(symbol, listener, request.getId()), () -> listener.onUpdate(new MarketDepthEvent(step(s, System.currentTimeMillis(), bids, asks))));
    }
  }

  public void unsubscribe(String symbol, MarketDepthListener listener, long id)
  {
    if (stop(new Key(symbol, listener, id))) later(() -> listener.onDeleted(new SymbolEvent(symbol, DBCAPI_ERROR.NO_ERROR, "Deleted")));
  }

  /** The level changes from the book sent before (its prices in bids and asks, updated) to the book now. */
  static List<MarketDepth> step(Symbol s, long now, Set<Double> bids, Set<Double> asks)
  {
    double last = ESignalMarket.price(s, now);
    List<MarketDepth> list = new ArrayList<>();
    Set<Double> newBids = new HashSet<>(), newAsks = new HashSet<>();
    for (int i = 1; i <= LEVELS; i++)
    {
      double bid = ESignalMarket.round(s, last - i * s.tick()), ask = ESignalMarket.round(s, last + i * s.tick());
      newBids.add(bid);
      newAsks.add(ask);
      list.add(new MarketDepth(new MarketDepth.Bid(bid, ESignalMarket.size(s, now, 10 + i)), null, bids.contains(bid) ? OPERATION.UPDATE : OPERATION.ADD));
      list.add(new MarketDepth(null, new MarketDepth.Ask(ask, ESignalMarket.size(s, now, 20 + i)), asks.contains(ask) ? OPERATION.UPDATE : OPERATION.ADD));
    }
    for (double bid : bids) if (!newBids.contains(bid)) list.add(new MarketDepth(new MarketDepth.Bid(bid, 0), null, OPERATION.DELETE));
    for (double ask : asks) if (!newAsks.contains(ask)) list.add(new MarketDepth(null, new MarketDepth.Ask(ask, 0), OPERATION.DELETE));
    bids.clear();
    bids.addAll(newBids);
    asks.clear();
    asks.addAll(newAsks);
    return list;
  }
}
