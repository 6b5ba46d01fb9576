package app.trading;

import com.melsanex.platform.databean.MWOrder;

import javafx.scene.Node;

/**
 * Decides a control's enabled state from the trading state, kept in the node's properties under
 * "DISABLE_ACTION".
 */
public interface DisableAction
{
  void onDisable(Node node, TradeContext context, MWOrder order, float position, boolean hasCancellableOrders);
}
