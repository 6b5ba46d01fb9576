package com.esignal.jstandard.managers;

import com.esignal.jstandard.beans.quote.QUOTEFIELDS;
import com.esignal.jstandard.beans.quote.Quote;
import com.esignal.jstandard.event.QuoteEvent;
import com.esignal.jstandard.event.QuoteListener;
import com.esignal.jstandard.event.StatusEvent;
import com.esignal.jstandard.event.SymbolEvent;
import com.esignal.jstandard.managers.dbc.DbcCodes.DBCAPI_ERROR;

import standin.esignal.ESignalMarket;
import standin.esignal.ESignalMarket.Symbol;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
/* Streams the quote of a symbol from the stand-in market's walk: last, bid and ask a tick apart, the day's open, high, low and volume. */
public class QuoteManager extends ResourceManager
{
  private static final long DAY = 86400000L;

  QuoteManager() { }

  /**
   * Unlike the eSignal SDK, which streams quotes received from eSignal's servers, this stub builds
   * every field locally from ESignalMarket's price walk at each interval.
   */
  public void subscribe(String symbol, QuoteListener listener)
  {
    Symbol s = ESignalMarket.find(symbol);
    if (!isConnected())
      later(() -> listener.onError(new StatusEvent(DBCAPI_ERROR.NOT_CONNECTED, "Not connected")));
    else if (s == null)
      later(() -> listener.onError(new SymbolEvent(symbol, DBCAPI_ERROR.INVALID_SYMBOL, "Unknown symbol " + symbol)));
    else
    {
      later(() -> listener.onAdded(new SymbolEvent(symbol, DBCAPI_ERROR.NO_ERROR, "Added")));
      stream(new Key(symbol, listener, 0), () -> listener.onUpdate(new QuoteEvent(quote(s, symbol, System.currentTimeMillis()))));
    }
  }

  public void unsubscribe(String symbol, QuoteListener listener)
  {
    if (stop(new Key(symbol, listener, 0))) later(() -> listener.onDeleted(new SymbolEvent(symbol, DBCAPI_ERROR.NO_ERROR, "Deleted")));
  }

  static Quote quote(Symbol s, String symbol, long now)
  {
    double last = ESignalMarket.price(s, now);
    long dayStart = Math.floorDiv(now, DAY) * DAY;
    double[] day = ESignalMarket.bar(s, dayStart, now - dayStart + 1);
    Quote q = new Quote(symbol);
    q.setField(QUOTEFIELDS.LAST_QUOTE_FIELD, last);
    q.setField(QUOTEFIELDS.LASTSIZE_QUOTE_FIELD, ESignalMarket.size(s, now, 0));
    q.setField(QUOTEFIELDS.BID_QUOTE_FIELD, ESignalMarket.round(s, last - s.tick()));
    q.setField(QUOTEFIELDS.BIDSIZE_QUOTE_FIELD, ESignalMarket.size(s, now, 1));
    q.setField(QUOTEFIELDS.ASK_QUOTE_FIELD, ESignalMarket.round(s, last + s.tick()));
    q.setField(QUOTEFIELDS.ASKSIZE_QUOTE_FIELD, ESignalMarket.size(s, now, 2));
    q.setField(QUOTEFIELDS.OPEN_QUOTE_FIELD, day[0]);
    q.setField(QUOTEFIELDS.HIGH_QUOTE_FIELD, Math.max(day[1], last));
    q.setField(QUOTEFIELDS.LOW_QUOTE_FIELD, Math.min(day[2], last));
    q.setField(QUOTEFIELDS.PREV_QUOTE_FIELD, ESignalMarket.price(s, dayStart - 1));
    q.setField(QUOTEFIELDS.TOTALVOL_QUOTE_FIELD, (long) day[4]);
    if (s.type().equals("Future")) q.setField(QUOTEFIELDS.OPENINTEREST_QUOTE_FIELD, (long) (day[4] * 3));
    q.setField(QUOTEFIELDS.DATETIMELAST_QUOTE_FIELD, now);
    q.setField(QUOTEFIELDS.DATETIMETRADE_QUOTE_FIELD, now);
    q.setField(QUOTEFIELDS.DATETIMEBID_QUOTE_FIELD, now);
    q.setField(QUOTEFIELDS.DATETIMEASK_QUOTE_FIELD, now);
    q.setField(QUOTEFIELDS.LASTSEQNUM_QUOTE_FIELD, now / 1000);
    return q;
  }
}
