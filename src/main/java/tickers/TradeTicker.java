/*
 * Copies a dxFeed Trade event's day volume, last price and last size into a LiveTicker as float
 * ticks.
 */
package tickers;

import com.dxfeed.event.market.Trade;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.service.TickType;
import com.melsanex.platform.service.srvc.DataService;

class TradeTicker extends TickUpdater {
  Trade trade;

  TradeTicker(LiveTicker ticker, Trade trade) {
    super(ticker);
    this.trade = trade;
  }

  @Override
  public void updateTicker(LiveTicker ticker, DataService handler) {
    // Zero fields are skipped, so they never overwrite earlier ticker values; doubles are narrowed
    // to float.
    if (trade.getDayVolumeAsDouble() != 0) ticker.update(TickType.VOLUME, (float) trade.getDayVolumeAsDouble());
    if (trade.getPrice() != 0) ticker.update(TickType.LAST_PRICE, (float) trade.getPrice());
    if (trade.getSizeAsDouble() != 0) ticker.update(TickType.LAST_SIZE, (float) trade.getSizeAsDouble());
  }
}
