package ladder;

import market.MarketTick;

/** Hears of each trade of an instrument as it happens. */
public interface LadderObserver
{
  void tick(MarketTick tick);
}
