/*
 * Wraps an order book view in a dockable console panel whose title follows the view's instrument,
 * with one action that opens the full order book for that instrument. A listener on
 * instrumentProperty keeps the title current, and destroy tears down the wrapped view before the
 * panel itself.
 */
package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.dock.DockFactory;
import com.melsanex.platform.common.InstrumentViews;

import listeners.DockContentListener;

public class OrderBookPanel extends ConsolePanel implements DockContentListener {
    public OrderBookPanel(app.orderbook.OrderBookPanel orderBook) {
        super(orderBook);
        setFactoryName("orderBook2Factory");
        setIcon(Icon.BOOK);

        addAction("OPEN_ORDER_BOOK", Icon.POPOUT, e -> InstrumentViews.openOrderBook(orderBook.getInstrument()));
        orderBook.instrumentProperty().addListener((p,o,n) -> updateTitle() );
        updateTitle();
        orderBook.setCompactMode(true);
    }

    private void updateTitle() {
        var ob = getContent();
        // Without content or an instrument, the placeholder title is shown instead.
        if (ob != null && ob.getInstrument() != null) setTitle("Order Book:" + ob.getInstrument().getSymbolDisplay());
        else setTitle("<Order Book>");
    }


    @Override
    public app.orderbook.OrderBookPanel getContent() {
        return (app.orderbook.OrderBookPanel)super.getContent();
    }

    @Override
    public void destroy() {
        app.orderbook.OrderBookPanel ob = getContent();
        // The view is destroyed first, so its own cleanup runs before the base panel cleanup.
        if (ob != null) ob.destroy();
        super.destroy();
    }

    public static DockFactory createDockFactory() {
        return new OrderBookPanelSerializer();
    }
}
