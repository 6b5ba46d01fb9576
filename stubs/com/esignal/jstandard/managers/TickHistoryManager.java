package com.esignal.jstandard.managers;

import com.esignal.jstandard.beans.requestoption.DbcForwardRequestOption;
import com.esignal.jstandard.beans.tick.HistoricalTickRecord;
import com.esignal.jstandard.beans.tick.HistoricalTickRequest;
import com.esignal.jstandard.beans.tick.IntradayHistoricalTickRequest;
import com.esignal.jstandard.beans.tick.QuoteTickRecord;
import com.esignal.jstandard.beans.tick.TradeTickRecord;
import com.esignal.jstandard.event.HistoricalTickEvent;
import com.esignal.jstandard.event.HistoricalTickListener;
import com.esignal.jstandard.event.StatusEvent;
import com.esignal.jstandard.event.SymbolEvent;
import com.esignal.jstandard.managers.dbc.DbcCodes.DBCAPI_ERROR;
import com.esignal.jstandard.managers.dbc.DbcCodes.TICSRV_RESPONSE_ERROR;
import com.esignal.jstandard.managers.dbc.DbcCodes.eSTATUS_NO_DATA;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import standin.esignal.ESignalMarket;
import standin.esignal.ESignalMarket.Symbol;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
/*
 * Intraday bars (an IntradayHistoricalTickRequest) or ticks of the walk: every 10 s a quote
 * (bid and ask a tick around the price) and 5 s later a trade; tick history reaches back 7 days
 * from the request's end. DbcForwardRequestOption(false) sends the newest first.
 */
public class TickHistoryManager extends ResourceManager
{
  static final long TICK_DEPTH = 7 * 86400000L;

  TickHistoryManager() { }

  public void request(String symbol, HistoricalTickListener listener, HistoricalTickRequest request)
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
      long begin = request.getBeginDate().getTime(), end = request.getEndDate().getTime();
      boolean intraday = request.getPeriod() == HistoricalTickRequest.PERIOD.INTRADAY && request instanceof IntradayHistoricalTickRequest;
      List<?> list = intraday ? HistoryManager.bars(s, begin, end, ((IntradayHistoricalTickRequest) request).getInterval()) : ticks(s, begin, end);
      for (Object o : request.getOptions()) if (o instanceof DbcForwardRequestOption f && !f.getValue()) Collections.reverse(list);
      if (list.isEmpty())
        listener.onError(new SymbolEvent(symbol, intraday ? eSTATUS_NO_DATA.NODATA : TICSRV_RESPONSE_ERROR.NO_DATA, "No data"));
      else
      {
        if (intraday) listener.onIntradayResponse(new HistoricalTickEvent(list));
        else listener.onTickRecordResponse(new HistoricalTickEvent(list));
        listener.onComplete(new SymbolEvent(symbol, DBCAPI_ERROR.NO_ERROR, "Complete"));
      }
    });
  }

  /**
   * Unlike the eSignal SDK, which returns recorded ticks from its servers, this stub generates a
   * quote every 10 s and a trade 5 s after it from ESignalMarket's walk, going back at most 7 days
   * before the end.
   */
  static List<HistoricalTickRecord> ticks(Symbol s, long begin, long end)
  {
    end = Math.min(end, System.currentTimeMillis());
    List<HistoricalTickRecord> list = new ArrayList<>();
    for (long t = Math.floorDiv(Math.max(begin, end - TICK_DEPTH), 10000) * 10000; t <= end; t += 10000)
    {
      double p = ESignalMarket.price(s, t);
      if (t >= begin)
        list.add(new HistoricalTickRecord(new Date(t), HistoricalTickRecord.TYPE.QUOTE,
            new QuoteTickRecord(ESignalMarket.round(s, p - s.tick()), ESignalMarket.size(s, t, 1), ESignalMarket.round(s, p + s.tick()), ESignalMarket.size(s, t, 2))));
      if (t + 5000 >= begin && t + 5000 <= end)
        list.add(new HistoricalTickRecord(new Date(t + 5000), HistoricalTickRecord.TYPE.TRADE, new TradeTickRecord(ESignalMarket.price(s, t + 5000), ESignalMarket.size(s, t + 5000, 0))));
    }
    return list;
  }
}
