package app.t4;

import com.t4login.api.accounts.AccountProfitUpdater;

/** A position's profit changed (a fill): the positions and their closed trades are published again. */
class ProfitUpdateListener implements AccountProfitUpdater.UpdateHandler
{
  private final T4TradingDelegate delegate;

  ProfitUpdateListener(T4TradingDelegate delegate) { this.delegate = delegate; }

  @Override
  public void onProfitUpdate(String accountId, String marketId)
  {
    if (T4TradingDelegate.hostService != null && delegate.profitUpdater != null) delegate.refreshPositions();
  }
}
