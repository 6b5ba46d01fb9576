/*
 * Holds one fill's account, id, side, instrument key, quantity, price and time, all fixed at
 * construction. Lombok generates their getters, and only the order id, which is not final, also
 * gets a setter.
 */
package model;

import lombok.Getter;
import lombok.Setter;

/** A fill as a broker delegate reports it. */
@Getter @Setter
public class TradeInfo
{
  private final String accountId, id, instrumentKey;
  private final boolean buy;
  private final double quantity;
  private final float price;
  private final long time;
  private String orderId;

  public TradeInfo(String accountId, String id, boolean buy, String instrumentKey, double quantity, float price, long time)
  {
    this.accountId = accountId;
    this.id = id;
    this.buy = buy;
    this.instrumentKey = instrumentKey;
    this.quantity = quantity;
    this.price = price;
    this.time = time;
  }
}
