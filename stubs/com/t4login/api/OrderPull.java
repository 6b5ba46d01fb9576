package com.t4login.api;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public class OrderPull
{
  public final String accountId, orderId;
  public final Market market;
  SubmitResult result;
  String message;

  public OrderPull(String accountId, Market market, String orderId)
  {
    this.accountId = accountId;
    this.market = market;
    this.orderId = orderId;
  }

  public SubmitResult getSubmitResult() { return result; }
  public String getSubmitMessage() { return message; }
}
