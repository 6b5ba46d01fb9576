package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.OrderAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The fills of each account, by execution ID. */
public class Executions
{
  private static final Map<String, Map<String, Execution>> executions = new ConcurrentHashMap<>();
  private static final List<Runnable> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();
  /** The IDs of each account's fills that took another ID (Execution.setId): the fill stays known by them. */
  private static final Map<String, Set<String>> renamed = new ConcurrentHashMap<>();

  /** The listener hears when a fill is recorded. */
  public static void addListener(Runnable l) { if (!listeners.contains(l)) listeners.add(l); }
  public static void removeListener(Runnable l) { listeners.remove(l); }

  public static List<Execution> byAccount(Account account)
  {
    Map<String, Execution> m = executions.get(account.getAccountID());
    return m == null ? new ArrayList<>() : new ArrayList<>(m.values());
  }

  /** All fills of all accounts. */
  public static List<Execution> getAll()
  {
    List<Execution> l = new ArrayList<>();
    for (Map<String, Execution> m : executions.values()) l.addAll(m.values());
    return l;
  }

  /** The latest fill of an instrument of the service, or null. */
  public static Execution getLatest(com.melsanex.platform.common.Enums.ServiceType source)
  {
    Execution latest = null;
    for (Execution e : getAll())
      if (e.getInstrument() != null && e.getInstrument().getSourceType() == source && (latest == null || e.getTime() > latest.getTime())) latest = e;
    return latest;
  }

  public static Execution getLatest(ConnectionID source) { return getLatest(source == null ? null : source.getServiceType()); }

  static void rekey(Execution e, String oldId, String newId)
  {
    Map<String, Execution> m = executions.get(e.getAccountId());
    if (m != null && m.remove(oldId, e))
    {
      m.put(newId, e);
      renamed.computeIfAbsent(e.getAccountId(), k -> ConcurrentHashMap.newKeySet()).add(oldId);
    }
  }

  public static boolean exists(String accountID, String executionID)
  {
    Map<String, Execution> m = executions.get(accountID);
    return m != null && (m.containsKey(executionID) || renamed.getOrDefault(accountID, Set.of()).contains(executionID));
  }

  /**
   * Records a fill. The texts the services pass beside the IDs (exchange, reference, ...) and the
   * closing flags are not kept.
   */
  public static Execution register(MWInstrument instrument, String executionID, Object exchange, String accountID, String reference,
      String permID, String orderID, long time, String liquidity, OrderAction action, float quantity, float price, double commission,
      boolean live, double realizedPL)
  {
    Execution e = new Execution(instrument, executionID, accountID, orderID, time, action, quantity, price, (float) commission);
    executions.computeIfAbsent(accountID, k -> new ConcurrentHashMap<>()).put(executionID, e);
    for (Runnable l : listeners) l.run();
    return e;
  }
}
