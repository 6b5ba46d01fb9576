/*
 * Receives the callbacks of a historical data request and turns them into platform objects. Quote
 * and trade tick responses become MarketTick entries in the shared sorted set, and intraday bar
 * responses become BaseBar entries in the shared results list. Error and completion callbacks
 * record status in the public fields and wake every thread waiting on the shared lock object. The
 * collections and lock come from the constructor and are filled in place, and the flags are
 * written before notifyAll is called.
 */
package app.history;

import com.esignal.jstandard.beans.history.HistoricalBar;
import com.esignal.jstandard.beans.tick.HistoricalTickRecord;
import com.esignal.jstandard.beans.tick.HistoricalTickRecordCID;
import com.esignal.jstandard.beans.tick.QuoteTickRecord;
import com.esignal.jstandard.beans.tick.TradeTickRecord;
import com.esignal.jstandard.event.HistoricalTickEvent;
import com.esignal.jstandard.event.HistoricalTickListener;
import com.esignal.jstandard.event.StatusEvent;
import com.esignal.jstandard.event.SymbolEvent;
import com.esignal.jstandard.managers.dbc.DbcCodes.HIST_RESPONSE_ERROR;
import com.esignal.jstandard.managers.dbc.DbcCodes.TICSRV_RESPONSE_ERROR;
import com.esignal.jstandard.managers.dbc.DbcCodes.eSTATUS_NO_DATA;
import com.melsanex.common.Util;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;

import java.util.List;
import java.util.SortedSet;

import bars.BaseBar;

import market.MarketTick;
import market.TickFactory;

public class HistoricalDataListener implements HistoricalTickListener {
  protected Object lock;
  protected String symbol;
  protected MWInstrument instrument;
  protected List results;
  protected SortedSet ticks;
  protected int barLength;
  protected BarSize barSize;
  public boolean hasError = false;
  public boolean noData = false;
  public String statusMessage;

  public HistoricalDataListener(Object lock, String symbol, MWInstrument instr, List result, SortedSet ticks, int barLength) {
    this.lock = lock;
    this.symbol = symbol;
    instrument = instr;
    results = result;
    this.ticks = ticks;
    this.barLength = barLength;
    // The bar size is worked out once here, but onIntradayResponse uses it only when barLength is
    // positive.
    barSize = BarSize.getBarSize(barLength); 
  }
  
  @Override
  public void onTickRecordResponse(HistoricalTickEvent evt) {
    LiveTicker ticker = LiveTicker.get(instrument);
    // The double cast lets the untyped event list be walked as tick records; an element of any
    // other class would throw ClassCastException.
    for (HistoricalTickRecord rec : (List<HistoricalTickRecord>) (List) evt.getHistoricalTickList()) {
      long time = rec.getTime().getTime();
      // Records that are neither QUOTE nor TRADE are skipped without notice.
      if (rec.getType().equals(HistoricalTickRecord.TYPE.QUOTE)) {
        QuoteTickRecord quoteRecord = (QuoteTickRecord) rec.getValue();
        float ask = instrument.round(Util.toFloat(quoteRecord.getAskPrice()));
        float bid = instrument.round(Util.toFloat(quoteRecord.getBidPrice()));
        // A quote is dropped unless both rounded sides pass the instrument's validity check.
        if (instrument.isValueValid(bid) && instrument.isValueValid(ask)) {
          // The price is the rounded midpoint, so a bid of 1.10 and an ask of 1.30 give 1.20
          // before rounding.
          MarketTick tick = TickFactory.createQuoteTick(instrument.round((ask + bid) / 2), 0, bid, quoteRecord.getBidSize(), ask, quoteRecord.getAskSize(), time);
          // Only quote ticks get the ticker attached; trade ticks below are added without one.
          tick.setTicker(ticker);
          ticks.add(tick);
        }
      } else if (rec.getType().equals(HistoricalTickRecord.TYPE.TRADE)) {
        TradeTickRecord trade = (TradeTickRecord) rec.getValue();
        // Validity is checked on the unrounded price, while the stored price is the rounded float.
        if (!instrument.isValueValid(trade.getPrice().doubleValue())) continue;
        // The volume is narrowed to int, so values beyond the int range wrap.
        MarketTick tick = TickFactory.createTradeTick(instrument.round(Util.toFloat(trade.getPrice())), (int) trade.getVolume(), time);
        ticks.add(tick);
      }
    }
  }

  @Override
  public void onTickRecordCIDResponse(HistoricalTickEvent evt) {
    LiveTicker ticker = LiveTicker.get(instrument);
    // Records carrying a CID are handled exactly as in onTickRecordResponse.
    for (HistoricalTickRecordCID rec : (List<HistoricalTickRecordCID>) (List) evt.getHistoricalTickList()) {
      long time = rec.getTime().getTime();
      if (rec.getType().equals(HistoricalTickRecord.TYPE.QUOTE)) {
        QuoteTickRecord quoteRecord = (QuoteTickRecord) rec.getValue();
        float ask = instrument.round(Util.toFloat(quoteRecord.getAskPrice()));
        float bid = instrument.round(Util.toFloat(quoteRecord.getBidPrice()));
        if (instrument.isValueValid(bid) && instrument.isValueValid(ask)) {
          MarketTick tick = TickFactory.createQuoteTick(instrument.round((ask + bid) / 2), 0, bid, quoteRecord.getBidSize(), ask, quoteRecord.getAskSize(), time);
          tick.setTicker(ticker);
          ticks.add(tick);
        }
      } else if (rec.getType().equals(HistoricalTickRecord.TYPE.TRADE)) {
        TradeTickRecord trade = (TradeTickRecord) rec.getValue();
        if (!instrument.isValueValid(trade.getPrice().doubleValue())) continue;
        MarketTick tick = TickFactory.createTradeTick(instrument.round(Util.toFloat(trade.getPrice())), (int) trade.getVolume(), time);
        ticks.add(tick);
      }
    }
  }
  
  /**
   * Requests need no handling; results arrive through the response callbacks.
   */
  @Override
  public void onRequested(SymbolEvent evt) {
  }

  @Override
  public void onIntradayResponse(HistoricalTickEvent evt) {
    for (HistoricalBar rec : (List<HistoricalBar>) (List) evt.getHistoricalTickList()) {
      // A positive barLength forces the precomputed size; with barLength 0 a record of length 5
      // gets BarSize.getBarSize(5) instead.
      BaseBar bar = new BaseBar(barLength > 0 ? barSize : BarSize.getBarSize(rec.getBarLength()), rec.getDate().getTime());
      bar.setOpen(instrument.round(Util.toFloat(rec.getOpen())));
      bar.setHigh(instrument.round(Util.toFloat(rec.getHigh())));
      bar.setLow(instrument.round(Util.toFloat(rec.getLow())));
      bar.setClose(instrument.round(Util.toFloat(rec.getClose())));
      bar.setVolume(Util.toLong(rec.getVolume()));
      if (bar.isValid(instrument)) // Sanity check
        results.add(bar);
    }
  }

  @Override
  public void onError(SymbolEvent evt) {
    statusMessage = evt.getStatusString();

    // hasError is set for every error, including no-data ones, and noData is what tells them
    // apart.
    hasError = true;
    // A no-data status only sets the flag and is not logged, since an empty range is an expected
    // outcome.
    if (Util.in(evt.getStatus(), HIST_RESPONSE_ERROR.NO_DATA, TICSRV_RESPONSE_ERROR.NO_DATA, eSTATUS_NO_DATA.NODATA)) {
      noData = true;
    } else {
      Util.log.warning("HTListener::onError() symbol: " + symbol + " code: " + evt.getStatusCode() + " type: " + evt.getStatusType() + " msg : " + evt.getStatusString() + " enum: " + evt.getStatus());
    }
    // notifyAll must be called while holding the same monitor, or it throws
    // IllegalMonitorStateException.
    synchronized (lock) {
      lock.notifyAll();
    }
  }

  @Override
  public void onError(StatusEvent evt) {
    statusMessage = evt.getStatusString();

    // Same flag and notification handling as the SymbolEvent variant above.
    hasError = true;
    if (Util.in(evt.getStatus(), HIST_RESPONSE_ERROR.NO_DATA, TICSRV_RESPONSE_ERROR.NO_DATA, eSTATUS_NO_DATA.NODATA)) {
      noData = true;
    } else {
      Util.log.warning("HTListener::onError() symbol: " + symbol + " code: " + evt.getStatusCode() + " type: " + evt.getStatusType() + " msg : " + evt.getStatusString() + " enum: " + evt.getStatus());
    }
    synchronized (lock) {
      lock.notifyAll();
    }
  }

  @Override
  public void onComplete(SymbolEvent evt) {
    // Completion sets no flag, so success shows only as hasError still being false after the
    // wake-up.
    synchronized (lock) {
      lock.notifyAll();
    }
  }
}
