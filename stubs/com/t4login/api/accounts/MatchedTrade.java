package com.t4login.api.accounts;

import com.t4login.datetime.NDateTime;
import com.t4login.definitions.priceconversion.Price;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public class MatchedTrade
{
  public String MarketID, AccountID;
  public Price AvgEntryPrice, AvgClosePrice;
  public int EntryQuantity;
  public NDateTime EntryTime, CloseTime;
  public Double RPL;
}
