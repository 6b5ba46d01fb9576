package com.melsanex.platform.databean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The positions of the accounts, one for each account and instrument. */
public class Positions
{
  private static final Map<String, Position> positions = new ConcurrentHashMap<>();

  private static String key(String accountID, MWInstrument instrument) { return accountID + "|" + instrument; }

  /** The position of the account in the instrument, or null. */
  public static Position find(String accountID, MWInstrument instrument) { return positions.get(key(accountID, instrument)); }

  /** The position of that ID, or null. */
  public static Position find(String positionID)
  {
    for (Position p : positions.values()) if (positionID.equals(p.getPositionID())) return p;
    return null;
  }

  /** The signed quantity the account holds of the instrument. */
  public static float getPosition(MWInstrument instrument, String accountID)
  {
    Position p = find(accountID, instrument);
    return p == null ? 0 : p.getQuantity();
  }

  public static void created(Position p)
  {
    positions.put(key(p.getAccountID(), p.getInstrument()), p);
    fire(p, true);
  }

  public static void updated(Position p)
  {
    positions.put(key(p.getAccountID(), p.getInstrument()), p);
    fire(p, false);
  }

  public static List<Position> getAll() { return new ArrayList<>(positions.values()); }

  public static Position findByInstrument(MWInstrument instrument, String accountID) { return find(accountID, instrument); }

  /** The position was closed: it leaves the positions, and the listeners hear of it closed. */
  public static void remove(Position p)
  {
    positions.remove(key(p.getAccountID(), p.getInstrument()));
    p.setOpen(false);
    fire(p, false);
  }

  // ---------------------------------------------------------------------------------------------
  // As the trading panels read positions: by account, with P&L and listeners

  private static final List<positions.PositionListener> positionListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
  private static final List<Runnable> changeListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
  private static final Map<positions.PlUpdateListener, PlWatch> plWatches = new ConcurrentHashMap<>();

  public static void addListener(positions.PositionListener l) { if (!positionListeners.contains(l)) positionListeners.add(l); }
  public static void removeListener(positions.PositionListener l) { positionListeners.remove(l); }
  public static void addListener(Runnable l) { if (!changeListeners.contains(l)) changeListeners.add(l); }
  public static void removeListener(Runnable l) { changeListeners.remove(l); }

  /** Tells the listeners of a position that opened (created) or changed, and the P&L listeners of its instrument. */
  static void fire(Position p, boolean created)
  {
    for (positions.PositionListener l : positionListeners) {
      if (created) {
        l.onPositionOpened(p);
        l.positionAdded(p);
      }
      else {
        l.onPositionUpdated(p);
        l.onPositionChanged(p);
        l.positionUpdated(p);
        if (p.isClosed()) {
          l.onPositionClosed(p);
          l.positionClosed(p);
        }
      }
    }
    for (Runnable l : changeListeners) l.run();
    for (PlWatch w : plWatches.values()) if (w.instrument == p.getInstrument() && com.melsanex.common.Util.compare(w.accountID, p.getAccountID())) w.update();
  }

  private static String idOf(Account a) { return a == null ? null : a.getAccountID(); }

  public static float getPosition(MWInstrument instrument, Account account) { return account == null ? 0 : getPosition(instrument, account.getAccountID()); }

  public static float getAvgPrice(MWInstrument instrument, Account account)
  {
    Position p = find(idOf(account), instrument);
    return p == null ? 0 : p.getAvgPrice();
  }

  public static boolean hasOpenPositions(MWInstrument instrument, Account account)
  {
    Position p = find(idOf(account), instrument);
    return p != null && p.isOpen();
  }

  /** The open position at a glance, or null when the account holds none of the instrument. */
  public static PositionSummary getSummary(MWInstrument instrument, Account account)
  {
    Position p = find(idOf(account), instrument);
    return p == null || !p.isOpen() ? null : new PositionSummary(p.getQuantity(), p.getAvgPrice());
  }

  public static double getPL(MWInstrument instrument, Account account) { return getPL(instrument, idOf(account)); }

  /** The closed part's profit or loss plus the open part's at the last trade (at the middle of the quote before any trade). */
  public static double getPL(MWInstrument instrument, String accountID)
  {
    Position p = instrument == null ? null : find(accountID, instrument);
    if (p == null) return 0;
    double pl = p.getRealizedPL();
    float price = currentPrice(LiveTicker.get(instrument));
    if (p.getQuantity() != 0 && price > 0) pl += instrument.calcPnLAndConvert(price - p.getAvgPrice(), p.getQuantity(), null);
    return pl;
  }

  /** How far the price moved in the position's favour since its average price; 0 when flat. */
  public static float getPriceMovement(Ticker ticker, Account account)
  {
    Position p = ticker == null ? null : find(idOf(account), ticker.getInstrument());
    float price = ticker == null ? 0 : currentPrice(ticker);
    if (p == null || p.getQuantity() == 0 || price <= 0) return 0;
    return ticker.getInstrument().round((price - p.getAvgPrice()) * Math.signum(p.getQuantity()));
  }

  private static float currentPrice(Ticker t)
  {
    float last = t.getLastPrice();
    return last > 0 ? last : t.getMidOrLast();
  }

  /** The listener hears the P&L of the account's position in the instrument whenever a price or the position changes. */
  public static void addPLListener(MWInstrument instrument, String accountID, positions.PlUpdateListener l)
  {
    if (instrument == null || l == null) return;
    removePLListener(l);
    PlWatch w = new PlWatch(instrument, accountID, l);
    plWatches.put(l, w);
    LiveTicker.get(instrument).addPropertyChangeListener(w);
  }

  public static void removePLListener(positions.PlUpdateListener l)
  {
    PlWatch w = l == null ? null : plWatches.remove(l);
    if (w != null) LiveTicker.get(w.instrument).removePropertyChangeListener(w);
  }

  private static class PlWatch implements java.beans.PropertyChangeListener
  {
    final MWInstrument instrument;
    final String accountID;
    final positions.PlUpdateListener listener;

    PlWatch(MWInstrument instrument, String accountID, positions.PlUpdateListener listener)
    {
      this.instrument = instrument;
      this.accountID = accountID;
      this.listener = listener;
    }

    void update() { listener.plUpdated(instrument, accountID, getPL(instrument, accountID)); }

    @Override
    public void propertyChange(java.beans.PropertyChangeEvent e) { if (find(accountID, instrument) != null) update(); }
  }
}
