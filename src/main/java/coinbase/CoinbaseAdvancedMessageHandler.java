/*
 * Turns decoded JSON messages from the Coinbase Advanced websocket into platform events published
 * through the owning feed, choosing the branch by the channel field. Ticker messages become
 * FlashState 52-week high and low updates, market_trades become TradeUpdate events, l2_data
 * becomes one BookUpdate per event, and user messages become OrderUpdateEvent lists. Each branch
 * looks up product_id or order_id in the feed's shared state and skips what it cannot resolve.
 */
package coinbase;

import events.Bounds2;
import events.OrderUpdateEvent;

import market.BookUpdate;
import market.FlashState;
import market.TradeUpdate;

import model.Order;
import model.Product;

import com.melsanex.common.Util;
import com.melsanex.platform.service.MessageConsumer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class CoinbaseAdvancedMessageHandler extends MessageConsumer {
  final CoinbaseAdvancedFeed feed;
  
  CoinbaseAdvancedMessageHandler(CoinbaseAdvancedFeed feed, String name) {
    super(name);
    this.feed = feed;
  }
  
  /**
   * A message with no channel is printed and dropped; subscription acknowledgements pass silently,
   * and any other channel is printed by the last branch.
   */
  protected void handleMessage(JSONObject obj, long instr) {
    if(obj == null) return;
    String channel = obj.str("channel");
    if(Util.isEmpty(channel)) {
      System.err.println("bad message: " + obj);
      return;
    }
    if(Util.compare(channel, "subscriptions")) {
      // subscription acknowledgements need no handling
    }
    else if(Util.compare(channel, "ticker")) {
      for(JSONObject event : obj.getObjList("events")) {
        for(JSONObject data : event.getObjList("tickers")) {
          // An unknown product_id skips only this entry; the rest of the message is still
          // processed.
          Product instr2 = CoinbaseAdvancedFeed.instruments.get(data.str("product_id"));
          if(instr2 == null) {
            Util.log.warning("product not found: " + data.str("product_id"));
            continue;
          }
          FlashState fs = new FlashState(instr2.getInstrument());
          fs.setHigh52Week(data.getFloat("high_52_w"));
          fs.setLow52Week(data.getFloat("low_52_w"));
          feed.publish(fs);
        }
      }
    }
    else if(Util.compare(channel, "market_trades")) {
      for(JSONObject event : obj.getObjList("events")) {
        for(JSONObject trade : event.getObjList("trades")) {
          Product instr2 = CoinbaseAdvancedFeed.instruments.get(trade.str("product_id"));
          if(instr2 == null) { 
            Util.log.warning("product not found: " + trade.str("product_id"));
            continue;
          }
          TradeUpdate td = new TradeUpdate(instr2.getInstrument());
          td.setPrice(trade.getFloat("price"));
          td.setTime(feed.parseTime(trade.str("time")));
          td.setSize(trade.getFloat("size"));
          // setBuy is called only when side is present, so a trade without it keeps the
          // TradeUpdate's default.
          if(trade.has("side"))
            td.setBuy(trade.in("side", "BUY"));
          feed.publish(td);
        }
      }
    }
    else if(Util.compare(channel, "l2_data")) {
      for(JSONObject event : obj.getObjList("events")) {
        Product instr2 = CoinbaseAdvancedFeed.instruments.get(event.str("product_id"));
        if(instr2 == null) { 
          Util.log.warning("product not found: " + event.str("product_id"));
          continue;
        }
        BookUpdate book = new BookUpdate(instr2.getInstrument());
        for(JSONObject upd : event.getObjList("updates")) {
          if(upd.in("side", "bid")) {
            book.addBid(upd.getFloat("price_level"), upd.getFloat("new_quantity"), 0);
          }
          else {
            book.addAsk(upd.getFloat("price_level"), upd.getFloat("new_quantity"), 0);
          }
        }
        // Each event is published as one complete book, flagged as a snapshot only when its type
        // is snapshot.
        book.setSnapshot(event.in("type", "snapshot"));
        book.setComplete(true);
        feed.publish(book);
      }
    }
    else if(Util.compare(channel, "user")) {
      for(JSONObject event : obj.getObjList("events")) {
        List<Order> updates = new ArrayList<>();
        boolean orderUpdate = false;
        for(JSONObject order : event.getObjList("orders")) {
          String status = order.str("status");
          String orderId = order.str("order_id");
          // Orders are skipped when they have no order_id, a PENDING status, or an id that
          // findOrder cannot resolve. The feed's own Order objects are published, and nothing from
          // the message is copied onto them.
          if(!Util.isEmpty(orderId) && !Util.in(status, "PENDING")) {
            Order feedOrder = feed.findOrder(orderId);
            if(feedOrder == null)
              continue;
            updates.add(feedOrder);
            if(feedOrder.isFilled() || feedOrder.isCancelled())
              orderUpdate = true;
          }
        }
        // An event with no matched orders publishes nothing; otherwise Bounds2 follows the
        // OrderUpdateEvent once if any matched order is filled or cancelled.
        if(!updates.isEmpty()) {
          feed.publish(new OrderUpdateEvent(updates, false));
          if(orderUpdate)
            feed.publish(new Bounds2()); 
        }
      }
    }
    else {
      System.err.println("unhandled: " + obj);
    }
  }


  @Override
  protected void process(Object obj, long instr) {
    // The cast assumes every queued object is a JSONObject; instr is passed on, but handleMessage
    // does not use it.
    handleMessage((JSONObject)obj, instr);
  }
}
