package com.melsanex.platform.databean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The balances of each account by currency. */
public class BalanceDirectory
{
  private static final Map<String, Map<String, Balance>> balances = new ConcurrentHashMap<>();

  public static Balance get(String accountID, String currency)
  {
    Map<String, Balance> m = balances.get(accountID);
    return m == null ? null : m.get(currency);
  }

  /** The account's balances become the list: currencies not in it are dropped. */
  public static void update(List list, String accountID)
  {
    Map<String, Balance> m = new ConcurrentHashMap<>();
    for (Object o : list) m.put(((Balance) o).getCurrency(), (Balance) o);
    balances.put(accountID, m);
  }

  /** As getBalances. */
  public static List<Balance> getByAccount(String accountID) { return getBalances(accountID); }

  public static List<Balance> getBalances(String accountID)
  {
    Map<String, Balance> m = balances.get(accountID);
    return m == null ? new ArrayList<>() : new ArrayList<>(m.values());
  }
}
