package com.melsanex.platform.databean;

import lombok.Getter;
import lombok.Setter;

/** An open position of an account in an instrument: signed quantity (short below zero) and average price. */
@Getter @Setter
public class Position
{
  private final String positionID, accountID, name;
  private final LiveTicker ticker;
  private final ConnectionID source;
  private boolean open;
  private float quantity, avgPrice;
  /** The profit or loss of the fills that closed part or all of the position. */
  private double realizedPL;
  /** As a broker reports the position: its commission, profit or loss, and the time it opened. */
  private double commission, pnl;
  private long openTime;
  /** The open quantity's profit or loss and value at the last price (updateUnrealizedPnL, updateMarketValue). */
  private double unrealizedPnL, marketValue;
  /** The margin the broker holds for the position. */
  private double maintenanceMargin, initialMargin;
  /** A closed position as its broker reports it: the average close price, the quantity closed and the interest. */
  private float avgClosePrice, closedQuantity;
  private double interest;

  public Position(String positionID, String accountID, String name, LiveTicker ticker, boolean open, ConnectionID source)
  {
    this.positionID = positionID;
    this.accountID = accountID;
    this.name = name;
    this.ticker = ticker;
    this.open = open;
    this.source = source;
  }

  public MWInstrument getInstrument() { return ticker.getInstrument(); }

  public boolean isClosed() { return !open; }

  public void updateUnrealizedPnL()
  {
    float last = ticker.getLastPrice();
    unrealizedPnL = last > 0 && quantity != 0 ? getInstrument().calcPnLAndConvert(last - avgPrice, quantity, null) : 0;
  }

  public void updateMarketValue()
  {
    float last = ticker.getLastPrice();
    marketValue = getInstrument().calcPnLAndConvert(last > 0 ? last : avgPrice, quantity, null);
  }

  /** Adds a fill of the signed quantity at the price: the average moves while the position grows, and starts again when it turns over. */
  public void addFill(float qty, float price)
  {
    if (quantity != 0 && Math.signum(qty) != Math.signum(quantity))
      realizedPL += getInstrument().calcPnLAndConvert(price - avgPrice, Math.min(Math.abs(qty), Math.abs(quantity)) * Math.signum(quantity), null);
    float newQty = quantity + qty;
    if (quantity == 0 || Math.signum(newQty) != Math.signum(quantity)) avgPrice = newQty == 0 ? 0 : price;
    else if (Math.abs(newQty) > Math.abs(quantity)) avgPrice = (avgPrice * quantity + price * qty) / newQty;
    quantity = newQty;
    open = quantity != 0;
  }
}
