/*
 * Turns T4 market callbacks into ticker updates. Both callbacks find the ticker the same way,
 * through the delegate's depthSubscriptions map keyed by market ID, and quietly drop data for
 * markets not in it. Prices are converted to decimals by the delegate's priceToDecimal. The quote
 * set by depth updates is later read back into the tick each trade records.
 */
package app.t4;

import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.AlertSnapshot;
import com.melsanex.platform.service.TickType;
import com.t4login.api.Market;
import com.t4login.api.MarketDataHandler;
import com.t4login.api.MarketDepth;
import com.t4login.datetime.NDateTime;
import com.t4login.definitions.BidOffer;
import com.t4login.definitions.priceconversion.Price;

import market.TickFactory;

import model.InstrumentInfo;

/**
 * Brings a subscribed T4 market's data to its ticker: the best bid and offer as its quote, all
 * levels (for a full depth subscription) as its depth book, and each trade as its last price and
 * a recorded tick.
 */
class MarketDataListener implements MarketDataHandler
{
  private final T4TradingDelegate delegate;

  MarketDataListener(T4TradingDelegate delegate) { this.delegate = delegate; }

  /**
   * Goes from market ID to InstrumentInfo, then to MWInstrument by its key, then to the
   * LiveTicker; a miss at any step gives null.
   */
  private LiveTicker ticker(Market market)
  {
    var instr = (InstrumentInfo) delegate.depthSubscriptions.get(market.getMarketID());
    var mwi = instr == null ? null : MWInstrument.getByKey(instr.getKey());
    return mwi == null ? null : LiveTicker.get(mwi);
  }

  @Override
  public void onMarketDepthUpdate(Market market, MarketDepth depth)
  {
    var ticker = ticker(market);
    if (ticker == null)
      return;
    // Index 0 of each side is taken as the best level; an empty side leaves that side's earlier
    // quote in place.
    if (!depth.Bids.isEmpty()) {
      ticker.update(TickType.BID_PRICE, delegate.priceToDecimal(depth.Bids.get(0).price(), market));
      ticker.update(TickType.BID_SIZE, depth.Bids.get(0).volume());
    }
    if (!depth.Offers.isEmpty()) {
      ticker.update(TickType.ASK_PRICE, delegate.priceToDecimal(depth.Offers.get(0).price(), market));
      ticker.update(TickType.ASK_SIZE, depth.Offers.get(0).volume());
    }
    // Only markets also in smartSubscriptions get the full book; the others stop after the
    // top-of-book quote.
    if (!delegate.smartSubscriptions.containsKey(market.getMarketID()))
      return;
    var snapshot = new AlertSnapshot(ticker);
    for (var l : depth.Bids)
      snapshot.addBid(delegate.priceToDecimal(l.price(), market), l.volume());
    for (var l : depth.Offers)
      snapshot.addAsk(delegate.priceToDecimal(l.price(), market), l.volume());
    // The book is filled before listeners are told, so they read the new levels.
    ticker.getDepthBook().apply(snapshot);
    ticker.notifyDepthListeners();
  }

  @Override
  public void onMarketTrade(Market market, Price price, int volume, BidOffer atBidOrOffer, NDateTime time)
  {
    var ticker = ticker(market);
    if (ticker == null)
      return;
    float p = delegate.priceToDecimal(price, market);
    ticker.update(TickType.LAST_PRICE, p);
    ticker.update(TickType.LAST_SIZE, volume);
    // The bid and ask come from the ticker's latest quote, set by the depth callback above.
    var tick = TickFactory.create(p, volume, ticker.getBidPrice(), ticker.getAskPrice(), time.toEpochMS());
    // Any side other than Offer is recorded as not at the ask.
    tick.setAtAsk(atBidOrOffer == BidOffer.Offer);
    tick.setTicker(ticker);
    ticker.recordTick(tick);
  }
}
