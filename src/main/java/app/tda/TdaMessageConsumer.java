package app.tda;

import com.melsanex.common.Util;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.service.BookEntry;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.MessageConsumer;
import com.melsanex.platform.service.PriceLevel;
import com.melsanex.platform.service.TickType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hands the streamer's messages to TdaService.processMessage, in order, on a thread of its own.
 * The market data that processMessage passes over reaches the tickers here: the QUOTE service's
 * bid ("1"), ask ("2") and last ("3") price of a symbol ("key"), and the data of the book services (LISTED_BOOK, NASDAQ_BOOK, OPTIONS_BOOK, FUTURES_BOOK,
 * FOREX_BOOK), which processMessage passes over, goes to the depth books of the service's depth
 * tickers: each entry is a symbol ("key") with its bid ("2") and ask ("3") levels, each level
 * a price ("0"), a size ("1") and the market makers ("3") with their sizes ("1").
 */
class TdaMessageConsumer extends MessageConsumer
{
  private final TdaService service;

  TdaMessageConsumer(TdaService service, String name)
  {
    super(name);
    this.service = service;
  }

  @Override
  protected void process(Object message, long time)
  {
    JSONObject jo = (JSONObject) message;
    String data = jo.get("content") instanceof JSONArray ? jo.str("service") : "";
    if (data.endsWith("_BOOK")) for (JSONObject c : jo.getObjList("content")) updateBook(c);
    else if (data.equals("QUOTE")) for (JSONObject c : jo.getObjList("content")) updateQuote(c);
    else service.processMessage(message);
  }

  private void updateQuote(JSONObject content)
  {
    TickType[] fields = { null, TickType.BID_PRICE, TickType.ASK_PRICE, TickType.LAST_PRICE };
    for (LiveTicker t : service.getTickers())
    {
      if (!Util.compare(t.getInstrument().getSymbol(service.getSourceType()), content.str("key"))) continue;
      for (int f = 1; f < fields.length; f++) if (content.has(Integer.toString(f))) t.update(fields[f], t.round(content.getFloat(Integer.toString(f))));
    }
  }

  private void updateBook(JSONObject content)
  {
    for (LiveTicker t : service.getDepthTickers())
    {
      if (!Util.compare(t.getInstrument().getSymbol(service.getSourceType()), content.str("key"))) continue;
      DepthBook book = service.getMarketDepth(t);
      book.update(levels(t, book, content.getObjList("2"), false), levels(t, book, content.getObjList("3"), true));
      t.notifyDepthListeners();
    }
  }

  private static List levels(LiveTicker t, DepthBook book, List<JSONObject> side, boolean ask)
  {
    List levels = new ArrayList();
    for (JSONObject l : side)
    {
      float price = (float) t.getInstrument().round(l.getDouble("0"));
      int priceInt = t.getInstrument().priceToInt(price);
      PriceLevel level = new PriceLevel(price, priceInt, 0, ask, book);
      for (JSONObject mm : l.getObjList("3")) level.add(new BookEntry(mm.str("0"), priceInt, price, mm.getFloat("1")));
      levels.add(level);
    }
    return levels;
  }
}
