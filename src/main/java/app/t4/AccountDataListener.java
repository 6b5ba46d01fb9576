package app.t4;

import com.t4login.api.accounts.Account;
import com.t4login.api.accounts.IAccountDataHandler;
import com.t4login.api.accounts.Order;
import com.t4login.definitions.OrderStatus;

/**
 * Hears the T4 account data: once the accounts load, the refreshes asked for before run
 * (accounts, positions, fills since the time kept, orders); a changed account publishes the
 * accounts, a changed order the orders, and a rejected order leaves its reason under its tag for
 * the submit that waits for it.
 */
class AccountDataListener implements IAccountDataHandler
{
  private final T4TradingDelegate delegate;

  AccountDataListener(T4TradingDelegate delegate) { this.delegate = delegate; }

  @Override
  public void onAccountsLoaded()
  {
    var hs = T4TradingDelegate.hostService;
    if (hs == null)
      return;
    var accounts = hs.getAccountData().getAccounts();
    if (delegate.accountsPending) {
      delegate.accountsPending = false;
      delegate.publishAccounts(accounts);
    }
    if (delegate.positionsPending) {
      delegate.positionsPending = false;
      delegate.refreshPositions();
    }
    if (delegate.tradesPending) {
      delegate.tradesPending = false;
      delegate.refreshTrades(delegate.tradesSince);
    }
    if (delegate.ordersPending) {
      delegate.ordersPending = false;
      delegate.publishOrders(accounts);
    }
  }

  @Override
  public void onAccountUpdate(Account account)
  {
    if (T4TradingDelegate.hostService != null)
      delegate.publishAccounts(T4TradingDelegate.hostService.getAccountData().getAccounts());
  }

  @SuppressWarnings("unchecked")
  @Override
  public void onOrderUpdate(Account account, Order order)
  {
    if (order.getOrderStatus() == OrderStatus.Rejected)
      delegate.orderErrors.put(order.getTag(), order.getLastUpdate().StatusDetail);
    if (T4TradingDelegate.hostService != null)
      delegate.publishOrders(T4TradingDelegate.hostService.getAccountData().getAccounts());
  }
}
