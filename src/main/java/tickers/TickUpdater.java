package tickers;

import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.service.srvc.DataService;

/** Copies one feed event into the live ticker of its instrument. */
abstract class TickUpdater {
  final LiveTicker ticker;

  TickUpdater(LiveTicker ticker) {
    this.ticker = ticker;
  }

  public abstract void updateTicker(LiveTicker ticker, DataService handler);
}
