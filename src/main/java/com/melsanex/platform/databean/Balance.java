package com.melsanex.platform.databean;

import lombok.Getter;
import lombok.Setter;

/** What an account holds of one currency: available and held (reserved for open orders). */
@Getter @Setter
public class Balance
{
  private final String accountID, currency;
  private double available, held;
  /** The worth in bitcoin, and the exchange the balance is held at. */
  private double totalBTC;
  private String exchange;

  public Balance(String accountID, String currency)
  {
    this.accountID = accountID;
    this.currency = currency;
  }

  /** The amounts as a service reports them. */
  public void setAvailable(double available) { this.available = available; }
  public void setHeld(double held) { this.held = held; }

  /** Available and held together. */
  public double getTotal() { return available + held; }
}
