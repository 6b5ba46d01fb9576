package com.t4login.api;

import com.t4login.api.accounts.Order;
import com.t4login.definitions.priceconversion.Price;

import java.util.ArrayList;
import java.util.List;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public class OrderRevise
{
  /** The changes to one order; a field left null (or 0) is not changed. */
  public static class Revision
  {
    public final Order Order;
    public Price NewLimitPrice, NewStopPrice, NewTrailPrice;
    public int NewVolume, NewMaxShow;

    public Revision(Order order) { Order = order; }
  }

  public final String accountId;
  public final Market market;
  public final List Revisions = new ArrayList<Revision>();
  SubmitResult result;
  String message;

  public OrderRevise(String accountId, Market market)
  {
    this.accountId = accountId;
    this.market = market;
  }

  public SubmitResult getSubmitResult() { return result; }
  public String getSubmitMessage() { return message; }
}
