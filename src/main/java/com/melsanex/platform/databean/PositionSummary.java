package com.melsanex.platform.databean;

/** An account's holding of an instrument at a glance: signed quantity and average price. */
public class PositionSummary
{
  private final float quantity, avgPrice;

  public PositionSummary(float quantity, float avgPrice)
  {
    this.quantity = quantity;
    this.avgPrice = avgPrice;
  }

  public float getQuantity() { return quantity; }
  public float getAvgPrice() { return avgPrice; }
}
