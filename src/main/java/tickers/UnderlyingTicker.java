/*
 * Copies an option Underlying event's call volume, put volume and implied volatility into a
 * LiveTicker.
 */
package tickers;

import com.dxfeed.event.option.Underlying;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.service.TickType;
import com.melsanex.platform.service.srvc.DataService;

class UnderlyingTicker extends TickUpdater {
  Underlying underlying;

  UnderlyingTicker(LiveTicker ticker, Underlying underlying) {
    super(ticker);
    this.underlying = underlying;
  }

  @Override
  public void updateTicker(LiveTicker ticker, DataService handler) {
    // Each field is sent only when non-zero, so a zero keeps the ticker's earlier value; these
    // values are passed to update without a cast.
    if (underlying.getCallVolume() != 0) ticker.update(TickType.CALL_VOLUME, underlying.getCallVolume());
    if (underlying.getPutVolume() != 0) ticker.update(TickType.PUT_VOLUME, underlying.getPutVolume());
    if (underlying.getVolatility() != 0) ticker.update(TickType.IMPLIED_VOLATILITY, underlying.getVolatility());
  }
}
