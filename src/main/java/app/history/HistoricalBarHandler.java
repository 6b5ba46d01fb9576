/*
 * Collects historical bars for one symbol into a list the caller supplies, and wakes a shared
 * monitor when the request completes or fails. onResponse turns each HistoricalBar into a Bar3 of
 * the resolved size. For cash or futures instruments with trading hours it first moves the
 * timestamp to the trading day's start. It rounds the prices with the instrument and keeps only
 * bars that pass isValid. The error callbacks record statusMessage and hasError, set noData for
 * the three no-data codes and call notifyAll, as onComplete does. A waiting caller then reads
 * these public flags.
 */
package app.history;

import com.esignal.jstandard.beans.history.HistoricalBar;
import com.esignal.jstandard.event.HistoricalBarEvent;
import com.esignal.jstandard.event.HistoricalBarListener;
import com.esignal.jstandard.event.StatusEvent;
import com.esignal.jstandard.event.SymbolEvent;
import com.esignal.jstandard.managers.dbc.DbcCodes.HIST_RESPONSE_ERROR;
import com.esignal.jstandard.managers.dbc.DbcCodes.TICSRV_RESPONSE_ERROR;
import com.esignal.jstandard.managers.dbc.DbcCodes.eSTATUS_NO_DATA;
import com.melsanex.common.Util;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;

import java.util.List;

import bars.Bar3;
import bars.BaseBar;

/**
 * Simple handler for historical bar responses that collects them into the given list.
 */
public class HistoricalBarHandler implements HistoricalBarListener {
    /**
     * Creates the instance. 
     * 
     * @param monitor - the object to notify on the various state changes.
     * @param symbol - the symbol for the response.
     * @param instrument - the MW instrument.
     * @param bars - the list to receive bars.
     * @param barSize - the bar size.
     */
    public HistoricalBarHandler(Object monitor, String symbol, MWInstrument instrument, List bars, int barSize, boolean startOfDay) {
        this.monitor = monitor;
        this.symbol = symbol;
        this.instrument = instrument;
        this.bars = bars;
        this.barSize = barSize;
        // The size is resolved once here, so each bar built in onResponse reuses it.
        this.resolvedBarSize = BarSize.getBarSize(barSize);
        this.startOfDay = startOfDay;
    }

    /**  
     * @see com.esignal.jstandard.event.HistoricalBarListener 
     */
    public void onResponse(HistoricalBarEvent evt) {
        // Any exception while converting is caught. Bars added before the failure stay in the
        // list, and hasError is set, but the monitor is not woken here.
        try {
            List<HistoricalBar> hbars = evt.getHistoricalBarList();
            for (HistoricalBar hbar: hbars) {
                long date = hbar.getDate().getTime();
                // The date is adjusted only when trading hours are known and the instrument is
                // cash or a future; startOfDay is passed on unchanged to getStartOfDay.
                if (instrument.getTradingHours() != null && (instrument.isCash() || instrument.isFuture())) {
                    date = instrument.getTradingHours().getStartOfDay(date, startOfDay);
                }
                BaseBar bar = new Bar3(resolvedBarSize, date);
                bar.setOpen(instrument.round(Util.toFloat(hbar.getOpen())));
                bar.setHigh(instrument.round(Util.toFloat(hbar.getHigh())));
                bar.setLow(instrument.round(Util.toFloat(hbar.getLow())));
                bar.setClose(instrument.round(Util.toFloat(hbar.getClose())));
                bar.setVolume(Util.toLong(hbar.getVolume()));
                bar.setOpenInterest(Util.toInt(hbar.getOpenInterest()));
                // Bars that fail the instrument's validity check are dropped without notice, so
                // the list can end up shorter than the response.
                if (bar.isValid(instrument))
                    bars.add(bar);
            }  
        }
        catch(Exception ex) {
            // No notify happens on this path; the caller still depends on onComplete or onError to
            // wake.
            ex.printStackTrace();
            statusMessage = String.valueOf(ex);
            hasError = true;
        }
    }

    /**  
     * @see com.esignal.jstandard.event.HistoricalBarListener 
     */
    public void onRequested(SymbolEvent evt) {
    }

    /**  
     * @see com.esignal.jstandard.event.HistoricalBarListener 
     */
    public void onError(SymbolEvent evt) {
        statusMessage = evt.getStatusString();
        hasError = true;
        // The no-data statuses set noData as well as hasError and skip the warning. A caller can
        // therefore tell an empty history from a real failure.
        if (Util.in(evt.getStatus(), HIST_RESPONSE_ERROR.NO_DATA, TICSRV_RESPONSE_ERROR.NO_DATA, eSTATUS_NO_DATA.NODATA)) {
            noData = true;
        }        
        else 
            Util.log.warning("HDListener::onError() symbol: " + symbol + " code: " + evt.getStatusCode() + " type: " + evt.getStatusType() + " msg : " + evt.getStatusString() + " enum: " + evt.getStatus());
        // notifyAll wakes every thread waiting on the shared monitor, not just one.
        synchronized (monitor) {
            monitor.notifyAll();
        }
    }

    /**  
     * @see com.esignal.jstandard.event.HistoricalBarListener 
     */
    public void onError(StatusEvent evt) {
        statusMessage = evt.getStatusString();
        hasError = true;
        // Same handling as the SymbolEvent overload: the same no-data codes, the same flags and
        // the same wake-up.
        if (Util.in(evt.getStatus(), HIST_RESPONSE_ERROR.NO_DATA, TICSRV_RESPONSE_ERROR.NO_DATA, eSTATUS_NO_DATA.NODATA)) {
            noData = true;
        }
        else 
            Util.log.warning("HDListener::onError() symbol: " + symbol + " code: " + evt.getStatusCode() + " type: " + evt.getStatusType() + " msg : " + evt.getStatusString() + " enum: " + evt.getStatus());
        synchronized (monitor) {
            monitor.notifyAll();
        }
    }

    /**
     * Completion sets no flag; success is judged by hasError still being false after the wake-up.
     */
    public void onComplete(SymbolEvent evt) {
        synchronized (monitor) {
            monitor.notifyAll();
        }
    }

    /**
     * The caller reads statusMessage, hasError and noData after the monitor wakes it. An error
     * overwrites statusMessage with the latest status text.
     */
    public String statusMessage;
    public boolean hasError = false;
    public boolean noData = false;
    protected Object monitor;
    protected String symbol;
    protected MWInstrument instrument;
    /**
     * A raw List; each bar added is a Bar3 held as a BaseBar.
     */
    protected List bars;
    protected int barSize;
    protected BarSize resolvedBarSize;
    protected boolean startOfDay = false;
}
