package events;

import java.util.List;

/** Orders of a feed changed; a snapshot holds all of its orders. */
public class OrderUpdateEvent
{
  private final List orders;
  private final boolean snapshot;

  public OrderUpdateEvent(List orders, boolean snapshot)
  {
    this.orders = orders;
    this.snapshot = snapshot;
  }

  public List getOrders() { return orders; }
  public boolean isSnapshot() { return snapshot; }
}
