package app.orderbook;

import com.melsanex.platform.databean.Ticker;

/**
 * Keeps the buy/sell quantities and counts along with the cached PnL of each side.
 */
class PositionPnl {
    double buyQty, sellQty, cachedBuyPnl, cachedSellPnl;
    int buyCount, sellCount;

    final DepthLadderTable book;

    PositionPnl(DepthLadderTable b) {
        this.book = b;
        buyQty = sellQty = cachedBuyPnl = cachedSellPnl = 0;
        buyCount = sellCount = 0;
    }

    double getBuyPnl() {
        // -1 marks a side whose PnL must be computed again. Any other value is returned as it is.
        if (cachedBuyPnl != -1) return cachedBuyPnl;
        Ticker ticker = book.getTicker();
        // without a ticker nothing is cached
        if (ticker == null) return 0.0;
        return cachedBuyPnl = calc(true, ticker);
    }

    double getSellPnl() {
        if (cachedSellPnl != -1) return cachedSellPnl;
        Ticker ticker = book.getTicker();
        // without a ticker nothing is cached
        if (ticker == null) return 0.0;
        return cachedSellPnl = calc(false, ticker);
    }

    /** Returns buyQuantity / sellQuantity */
    double getBuyToSellRatio() {
        // With no sell quantity the ratio is 0 rather than infinite. E.g. 6 bought and 4 sold
        // gives 1.5.
        return sellQty == 0 ? 0 : buyQty / sellQty;
    }

    /** Returns buyQuantity - sellQuantity */
    double getBuySellDiff() {
        return buyQty - sellQty;
    }

    /** Returns sellQuantity / buyQuantity */
    double getSellToBuyRatio() {
        return buyQty == 0 ? 0 : sellQty / buyQty;
    }

    /** Returns sellQuantity - buyQuantity */
    double getSellBuyDiff() {
        return sellQty - buyQty;
    }

    private double calc(boolean isBuy, Ticker ticker) {
        // The quantity is narrowed to float for the call.
        float qty = (float) (isBuy ? buyQty : sellQty);
        return ticker.getInstrument().calcPnLAndConvert(ticker.getMidOrLast(), qty, book.baseCurrency());
    }

    void reset() {
        // Quantities, counts and both cached PnLs all go back to zero together.
        cachedSellPnl = sellQty = cachedBuyPnl = buyQty = sellCount = buyCount = 0;
    }
}
