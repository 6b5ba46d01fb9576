package com.t4login.api.accounts;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public interface IAccountDataHandler
{
  /** The accounts of the user have loaded (after the login). */
  void onAccountsLoaded();
  /** The account's balance or positions changed. */
  void onAccountUpdate(Account account);
  /** An order was submitted, revised, pulled, filled or rejected. */
  void onOrderUpdate(Account account, Order order);
}
