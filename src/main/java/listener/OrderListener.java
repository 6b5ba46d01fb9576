package listener;

import com.melsanex.platform.databean.MWOrder;

/** Hears of the orders of the order directory. Every callback does nothing by default. */
public interface OrderListener
{
  default void orderCreated(MWOrder order) { }
  default void orderModified(MWOrder order) { }
  default void orderUpdated(MWOrder order) { }
  default void orderFilled(MWOrder order) { }
  default void orderCancelled(MWOrder order) { }
  default void orderRejected(MWOrder order) { }
  default void orderRemoved(MWOrder order) { }
  default void orderIdChanged(String oldId, String newId) { }
  default void removeAllOrders() { }
}
