package com.t4login.messages;

import com.t4login.datetime.NDateTime;
import com.t4login.definitions.priceconversion.Price;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public class MsgAccountPosition2
{
  public String MarketID, AccountID;
  public int Buys, Sells;
  public Price AverageOpenPrice;
  public NDateTime TradeDate;
  public double Margin, FeesAndCommissions;
}
