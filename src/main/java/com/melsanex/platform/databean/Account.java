package com.melsanex.platform.databean;

import lombok.Getter;
import lombok.Setter;

/** A trading account of a connected service. */
@Getter @Setter
public class Account extends base.DataBean
{
  private final String accountID;
  private String accountName, baseCurrency;
  private boolean useAccountName;
  /** As a broker reports the account: its type (code and text), the instrument types it trades, and its money. */
  private String type, typeDesc;
  private double buyingPower, overnightBuyingPower, accountValue, accountCredit, marginRate, excessEquity, morningExcessEquity, overnightExcessEquity;
  /** The balances a broker reports beside (day trader flag and round trips of a margin account). */
  private double cashBalance, netLiquidationValue, equity, marginAvailable, marginBalance, marginEquity, accruedInterest, maintenanceRequirement, availableFunds;
  private boolean dayTrading;
  /** As a broker reports the account: its status text, whether it may only hold long positions, is free of interest, and its free trades left. */
  private String status;
  private boolean longOnly, interestFree;
  private int freeTradeBalance;
  /** As OEC reports the account: the margin it holds (initial and maintenance), the session's P&L, and whether it may trade. */
  private double initialMarginBalance, maintenanceMargin, reportedSessionPL;
  private boolean readOnly;
  public void setSessionPL(double pl) { reportedSessionPL = pl; }
  private int roundTrips;
  @Setter(lombok.AccessLevel.NONE)
  private java.util.Set<com.melsanex.platform.common.Enums.InstrumentType> supportedTypes = java.util.EnumSet.noneOf(com.melsanex.platform.common.Enums.InstrumentType.class);

  public void addSupportedType(com.melsanex.platform.common.Enums.InstrumentType type) { supportedTypes.add(type); }

  public Account(String accountID) { this.accountID = accountID; }

  /** The account orders go to unless another is chosen. */
  private static volatile String defaultAccountID;
  private boolean isDefault, replay;
  /** The profit or loss of the open positions at the last prices, and that of the closed fills. */
  private double pnl, realizedPnl;

  public static String getDefaultAccountID() { return defaultAccountID; }
  public static void setDefaultAccountID(String id) { defaultAccountID = id; }

  public boolean isDefault() { return isDefault; }
  public void setDefault(boolean b) { isDefault = b; }

  public String getDisplayName() { return toString(); }

  /** Works out the P&L of the account's positions: open at the last price, and realized. */
  public void calcPnl()
  {
    double open = 0, closed = 0;
    for (Position p : Positions.getAll())
    {
      if (!java.util.Objects.equals(p.getAccountID(), accountID)) continue;
      closed += p.getRealizedPL();
      float last = p.getTicker().getLastPrice();
      if (p.getQuantity() != 0 && last > 0) open += p.getInstrument().calcPnLAndConvert(last - p.getAvgPrice(), p.getQuantity(), baseCurrency);
    }
    pnl = open;
    realizedPnl = closed;
  }

  /** The account that trades for this one: itself, as no accounts copy others here. */
  public Account getLeadAccount() { return this; }

  /** Replay accounts trade recorded data; the services' accounts are live. */
  public boolean isReplay() { return false; }

  @Override
  public String toString() { return useAccountName && accountName != null ? accountName : accountID; }

  // ---- as chart labels read the account ----

  /** The account's value: its net liquidation value. */
  public double getBalance() { return netLiquidationValue; }

  /** The profit or loss of the open positions. */
  public double getUnrealizedPL() { return pnl; }

  /** The profit or loss of the session: the closed fills and the open positions. */
  public double getSessionPL() { return realizedPnl + pnl; }
}
