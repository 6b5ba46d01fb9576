/*
 * Pairs a QuoteEvent with the LiveTicker it updates, so both travel together.
 */
package app.history;

import com.esignal.jstandard.event.QuoteEvent;
import com.melsanex.platform.databean.LiveTicker;

class QuoteTask {
  QuoteEvent quote;
  LiveTicker ticker;

  QuoteTask(QuoteEvent quote, LiveTicker ticker) {
    this.quote = quote;
    this.ticker = ticker;
  }
}
