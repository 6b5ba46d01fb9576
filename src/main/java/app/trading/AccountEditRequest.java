package app.trading;

import copytrade.CopyTradeAccount;

/** A copy-trade account to add or edit. */
public class AccountEditRequest
{
  private final CopyTradeAccount account;

  public AccountEditRequest(CopyTradeAccount account) { this.account = account; }

  public CopyTradeAccount getAccount() { return account; }
}
