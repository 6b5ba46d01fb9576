package model;

import lombok.Getter;
import lombok.Setter;

/** A position (open) or a closed trade of one, as a broker delegate reports it; a short quantity is negative. */
@Getter @Setter
public class PositionInfo
{
  private final String id, accountId, instrumentKey;
  private final double quantity;
  private final float price;
  private final long time;
  private double margin, fees, requiredMargin, realizedPnl;
  private float closedQuantity, exitPrice;
  private long exitTime;
  private boolean open = true;

  public PositionInfo(String id, String accountId, String instrumentKey, double quantity, float price, long time)
  {
    this.id = id;
    this.accountId = accountId;
    this.instrumentKey = instrumentKey;
    this.quantity = quantity;
    this.price = price;
    this.time = time;
  }
}
