package tordaria;

import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.service.BaseOrderHandler;

/** Works an order with TordaRia; the order's updates are heard by the listener service. */
class OrderHandler extends BaseOrderHandler {
	final TordaRiaService listener;

	OrderHandler(TordaRiaService service, MWOrder order, TordaRiaService listener) {
		super(service, order);
		this.listener = listener;
	}
}
