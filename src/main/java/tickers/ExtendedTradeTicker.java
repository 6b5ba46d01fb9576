/*
 * Copies a dxFeed TradeETH event's day volume, last price and last size into a LiveTicker as float
 * ticks.
 */
package tickers;

import com.dxfeed.event.market.TradeETH;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.service.TickType;
import com.melsanex.platform.service.srvc.DataService;

class ExtendedTradeTicker extends TickUpdater {
  TradeETH trade;

  ExtendedTradeTicker(LiveTicker ticker, TradeETH trade) {
    super(ticker);
    this.trade = trade;
  }

  @Override
  public void updateTicker(LiveTicker ticker, DataService handler) {
    // A zero field counts as absent and is skipped, leaving the ticker's earlier value in place.
    if (trade.getDayVolumeAsDouble() != 0) ticker.update(TickType.VOLUME, (float) trade.getDayVolumeAsDouble());
    if (trade.getPrice() != 0) ticker.update(TickType.LAST_PRICE, (float) trade.getPrice());
    if (trade.getSizeAsDouble() != 0) ticker.update(TickType.LAST_SIZE, (float) trade.getSizeAsDouble());
  }
}
