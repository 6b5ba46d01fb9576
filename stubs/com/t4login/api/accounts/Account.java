package com.t4login.api.accounts;

import com.t4login.messages.MsgAccountDetails;
import com.t4login.messages.MsgAccountUpdate2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public class Account
{
  public static class Snapshot
  {
    public final MsgAccountDetails msgAccountDetails = new MsgAccountDetails();
    public final MsgAccountUpdate2 msgAccountUpdate2 = new MsgAccountUpdate2();
  }

  private final String accountID, accountName;
  private final Snapshot snapshot = new Snapshot();
  private final List<Position> positions = new CopyOnWriteArrayList<>();

  public Account(String accountID, String accountName, String firm, double balance)
  {
    this.accountID = accountID;
    this.accountName = accountName;
    snapshot.msgAccountDetails.AccountID = accountID;
    snapshot.msgAccountDetails.Firm = firm;
    snapshot.msgAccountUpdate2.Balance = balance;
  }

  public String getAccountID() { return accountID; }
  public String getAccountName() { return accountName; }
  public Snapshot getSnapshot() { return snapshot; }
  public List<Position> getPositions() { return positions; }

  /** The account's position in the market, made when first asked. */
  public synchronized Position position(String marketId)
  {
    for (Position p : positions) if (p.MarketID.equals(marketId)) return p;
    Position p = new Position(accountID, marketId);
    positions.add(p);
    return p;
  }
}
