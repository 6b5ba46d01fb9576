package com.esignal.jstandard.managers;

import com.esignal.jstandard.beans.history.HistoricalBar;
import com.esignal.jstandard.beans.history.HistoricalBarRequest;
import com.esignal.jstandard.event.HistoricalBarEvent;
import com.esignal.jstandard.event.HistoricalBarListener;
import com.esignal.jstandard.event.StatusEvent;
import com.esignal.jstandard.event.SymbolEvent;
import com.esignal.jstandard.managers.dbc.DbcCodes.DBCAPI_ERROR;
import com.esignal.jstandard.managers.dbc.DbcCodes.HIST_RESPONSE_ERROR;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.esignal.ESignalMarket;
import standin.esignal.ESignalMarket.Symbol;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
/* Daily bars (UTC days) of the walk from the request's begin to its end, up to now; history starts in 2000. */
public class HistoryManager extends ResourceManager
{
  static final long START = 946684800000L; // 2000-01-01 UTC

  HistoryManager() { }

  public void request(String symbol, HistoricalBarListener listener, HistoricalBarRequest request)
  {
    later(() -> {
      Symbol s = ESignalMarket.find(symbol);
      if (!isConnected())
      {
        listener.onError(new StatusEvent(DBCAPI_ERROR.NOT_CONNECTED, "Not connected"));
        return;
      }
      if (s == null)
      {
        listener.onError(new SymbolEvent(symbol, DBCAPI_ERROR.INVALID_SYMBOL, "Unknown symbol " + symbol));
        return;
      }
      listener.onRequested(new SymbolEvent(symbol, DBCAPI_ERROR.NO_ERROR, "Requested"));
      List<HistoricalBar> bars = bars(s, request.getBeginDate().getTime(), request.getEndDate().getTime(), 1440);
      if (bars.isEmpty())
        listener.onError(new SymbolEvent(symbol, HIST_RESPONSE_ERROR.NO_DATA, "No data"));
      else
      {
        listener.onResponse(new HistoricalBarEvent(bars));
        listener.onComplete(new SymbolEvent(symbol, DBCAPI_ERROR.NO_ERROR, "Complete"));
      }
    });
  }

  /** The bars of so many minutes, at multiples of their length since 1970, that start from begin to before end and now. */
  static List<HistoricalBar> bars(Symbol s, long begin, long end, int minutes)
  {
    long length = minutes * 60000L, now = System.currentTimeMillis();
    end = Math.min(end, now);
    List<HistoricalBar> list = new ArrayList<>();
    for (long t = Math.floorDiv(Math.max(begin, START), length) * length; t < end; t += length)
    {
      if (t < begin) continue;
      double[] b = ESignalMarket.bar(s, t, Math.min(length, now - t));
      list.add(new HistoricalBar(new Date(t), minutes, b[0], b[1], b[2], b[3], (long) b[4], s.type().equals("Future") ? (int) (b[4] * 3) : 0));
    }
    return list;
  }
}
