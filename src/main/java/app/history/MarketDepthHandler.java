/*
 * Applies eSignal market-depth updates for one LiveTicker to the DepthBook that DataService holds
 * for it, then asks the service to publish the change. onUpdate turns each MarketDepth entry into
 * rounded bid and ask prices and sizes. Operations other than ADD or UPDATE become size-zero
 * writes. A side is written only when the ticker's price check accepts it. The other callbacks
 * only log a warning or do nothing. Only the getter and setter read or write lastUpdate.
 */
package app.history;

import com.esignal.jstandard.beans.marketdepth.MarketDepth;
import com.esignal.jstandard.beans.marketdepth.MarketDepth.OPERATION;
import com.esignal.jstandard.event.MarketDepthEvent;
import com.esignal.jstandard.event.MarketDepthInfoEvent;
import com.esignal.jstandard.event.MarketDepthListener;
import com.esignal.jstandard.event.NetOrderImbalanceEvent;
import com.esignal.jstandard.event.StatusEvent;
import com.esignal.jstandard.event.SymbolEvent;
import com.melsanex.common.Util;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.srvc.DataService;

import java.util.List;

public class MarketDepthHandler implements MarketDepthListener {
    public MarketDepthHandler(String symbol, LiveTicker ticker, DataService service) {
        this.symbol = symbol;
        this.ticker = ticker;
        this.service = service;
    }
    
    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void onAdded(SymbolEvent evt) {
    }

    public void onDeleted(SymbolEvent evt) {
    }

    public void onError(StatusEvent evt) {
        Util.log.warning("ESDepthListener::onError(status) symbol: " + symbol + " evt: " + evt.getStatusString());
    }

    public void onError(MarketDepthEvent evt) {
        Util.log.warning("ESDepthListener::onError(depth) symbol: " + symbol + " evt: " + evt.getStatusString());
    }

    public void onError(MarketDepthInfoEvent evt) {
        Util.log.warning("ESDepthListener::onError(depthInfoEvent) symbol: " + symbol + " evt: " + evt.getStatusString());
    }

    public void onError(NetOrderImbalanceEvent evt) {
        Util.log.warning("ESDepthListener::onError(NetOrderImbalanceEvent) symbol: " + symbol + " evt: " + evt.getStatusString());        
    }

    public void onInfo(MarketDepthInfoEvent evt) {
        Util.log.warning("ESDepthListener::onInfo(MarketDepthInfoEvent) symbol: " + symbol + " evt: " + evt.getStatusString());
    }

    public void onUpdate(NetOrderImbalanceEvent evt) {
        Util.log.warning("ESDepthListener::onUpdate(NetOrderImbalanceEvent) symbol: " + symbol + " evt: " + evt.getStatusString());
    }

    public void onUpdate(MarketDepthEvent evt) {
        
        List<MarketDepth> depths = evt.getMarketDepthList();
        // An empty list returns before the book lookup, so no depth notification is sent.
        if (Util.isEmpty(depths)) return;
        MWInstrument instrument = ticker.getInstrument();
        // With no book registered for this ticker, the whole batch is dropped and nothing is
        // notified.
        DepthBook book = service.getDepthBook(ticker);
        if (book == null) return;
        for (MarketDepth depth : depths) {
            MarketDepth.Ask ask = depth.getAsk();
            MarketDepth.Bid bid = depth.getBid();
            // A missing side gives price 0 and size 0. Present prices are rounded to the
            // instrument's precision before they reach the book.
            float bidPrice = bid == null ? 0 : instrument.round(Util.toFloat(bid.getValue()));
            float askPrice = ask == null ? 0 : instrument.round(Util.toFloat(ask.getValue()));
            int bidSize = bid == null ? 0 : bid.getSize().intValue();
            int askSize = ask == null ? 0 : ask.getSize().intValue();
            // entries that are not added or updated clear their price level
            if (!Util.in(depth.getOperation(), OPERATION.ADD, OPERATION.UPDATE)) {
                // For example, a delete entry with bid 10.25 and size 300 ends up as
                // updateBid(10.25, 0).
                bidSize = 0;
                askSize = 0;
            }
            // Each side is written to the book only when the ticker's isValidAsk accepts its
            // price.
            if (ticker.isValidAsk(askPrice)) {
                book.updateAsk(askPrice, askSize);
            }
            if (ticker.isValidAsk(bidPrice)) {
                book.updateBid(bidPrice, bidSize);
            }
        }
        // One notification follows the whole batch, so listeners see all levels of an event
        // together and not one at a time.
        service.notifyDepthUpdate(ticker);
    }

    
    private String symbol;
    private LiveTicker ticker;
    private DataService service;
    /**
     * Starts at 0 and changes only through setLastUpdate.
     */
    private long lastUpdate = 0;

}
