package com.t4login.api.accounts;

import com.t4login.datetime.NDateTime;
import com.t4login.messages.MsgAccountPosition2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public class Position
{
  public final String MarketID;
  public final MsgAccountPosition2 mPosition = new MsgAccountPosition2();
  private final List<Order> orders = new CopyOnWriteArrayList<>();

  public Position(String accountId, String marketId)
  {
    MarketID = marketId;
    mPosition.AccountID = accountId;
    mPosition.MarketID = marketId;
    mPosition.TradeDate = NDateTime.fromEpochMS(System.currentTimeMillis());
  }

  public List<Order> getOrders() { return orders; }
}
