/*
 * Receives quote callbacks for one symbol and forwards updates to ESignalService.postQuote2 for
 * the bound LiveTicker. With a monitor, every callback calls notifyAll on it, so a requester can
 * block until the subscription is added or deleted, an update arrives or an error occurs. Without
 * a monitor no callback notifies. Errors set errorFlag and lastError, which hasError and
 * getLastError expose. With no ticker, updates are not forwarded but still wake the monitor.
 */
package app.history;

import com.esignal.jstandard.event.QuoteEvent;
import com.esignal.jstandard.event.QuoteListener;
import com.esignal.jstandard.event.StatusEvent;
import com.esignal.jstandard.event.SymbolEvent;
import com.melsanex.common.Util;
import com.melsanex.platform.databean.LiveTicker;

public class QuoteHandler implements QuoteListener {

    public QuoteHandler(Object monitor, String symbol, LiveTicker ticker, ESignalService handler) {
        this.symbol = symbol;
        this.ticker = ticker;
        this.monitor = monitor;
        this.handler = handler;
    }

    /**
     * The monitor stays null here, so every notify step is skipped.
     */
    public QuoteHandler(String symbol, LiveTicker ticker, ESignalService handler) {
        this.symbol = symbol;
        this.ticker = ticker;
        this.handler = handler;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.esignal.jstandard.event.QuoteListener#onAdded(com.esignal.jstandard.event.SymbolEvent)
     */
    public void onAdded(SymbolEvent evt) {
        if (monitor != null) {
            synchronized (monitor) {
                monitor.notifyAll();
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.esignal.jstandard.event.QuoteListener#onDeleted(com.esignal.jstandard.event.SymbolEvent)
     */
    public void onDeleted(SymbolEvent evt) {
        if (monitor != null) {
            synchronized (monitor) {
                monitor.notifyAll();
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.esignal.jstandard.event.QuoteListener#onError(com.esignal.jstandard.event.StatusEvent)
     */
    public void onError(StatusEvent evt) {
        // errorFlag stays set for the life of the handler; lastError keeps only the latest status
        // text.
        errorFlag = true;
        lastError = evt.getStatusString();
        // Errors are logged only when a ticker is bound; without one they show only through the
        // flags.
        if (ticker != null) Util.log.warning("ESQuoteListener::onError(status) symbol: " + symbol + " evt: " + evt.getStatusString());
        if (monitor != null) {
            synchronized (monitor) {
                monitor.notifyAll();
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.esignal.jstandard.event.QuoteListener#onError(com.esignal.jstandard.event.SymbolEvent)
     */
    public void onError(SymbolEvent evt) {
        errorFlag = true;
        lastError = evt.getStatusString();
        if (ticker != null) Util.log.warning("ESQuoteListener::onError(symbol) symbol: " + symbol + " evt: " + evt.getStatusString());
        if (monitor != null) {
            synchronized (monitor) {
                monitor.notifyAll();
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.esignal.jstandard.event.QuoteListener#onUpdate(com.esignal.jstandard.event.QuoteEvent)
     */
    public void onUpdate(QuoteEvent evt) {
        // Without a ticker the update is not posted; the monitor is only woken, so a waiter learns
        // that a quote arrived.
        if (ticker == null) {
            if (monitor != null) {
                synchronized (monitor) {
                    monitor.notifyAll();
                }
            }
            return;
        }
        // The quote is posted before the monitor is notified.
        handler.postQuote2(evt, ticker);
        if (monitor != null) {
            synchronized (monitor) {
                monitor.notifyAll();
            }
        }
    }
    
    public String getLastError() {
        return lastError;
    }

    public boolean hasError() {
        return errorFlag;
    }


    private String lastError = null;
    private boolean errorFlag = false;
    private ESignalService handler;
    private String symbol;
    private LiveTicker ticker;
    private Object monitor;
}
