package coinbase;

import com.melsanex.platform.service.srvc.ConnectionState;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import model.Order;
import model.Product;

/**
 * The Coinbase Advanced feed, as its socket listener and message handler use it: the products by
 * ID, the feed's orders by ID, the state of its connection, and the events it publishes to its
 * listeners.
 */
class CoinbaseAdvancedFeed {
  static final Map<String, Product> instruments = new ConcurrentHashMap<>();

  final Map<String, Order> orders = new ConcurrentHashMap<>();
  final Connection connection = new Connection();
  final CoinbaseAdvancedMessageHandler messageHandler = new CoinbaseAdvancedMessageHandler(this, "Coinbase Advanced Consumer");
  /** The connection that reads the feed's orders at the server. */
  CBDelegate delegate;
  private final List<Consumer<Object>> listeners = new CopyOnWriteArrayList<>();

  /** The state of the feed's connection. */
  static class Connection {
    volatile ConnectionState state = ConnectionState.DISCONNECTED;

    ConnectionState getState() { return state; }
  }

  void addListener(Consumer<Object> l) { listeners.add(l); }

  void publish(Object event) {
    for (Consumer<Object> l : listeners) l.accept(event);
  }

  /** An ISO-8601 time (for example 2024-01-02T03:04:05.123456Z) in milliseconds. */
  long parseTime(String time) { return Instant.parse(time).toEpochMilli(); }

  /** The feed's order of the ID, its status read again from the server; null when the feed does not know it. */
  Order findOrder(String orderId)
  {
    Order o = orders.get(orderId);
    if (o != null && delegate != null) delegate.refreshOrder(o);
    return o;
  }
}
