package model;

import com.melsanex.platform.common.Enums.InstrumentType;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * An instrument as a broker delegate knows it: type, symbol, description, currency, exchange and
 * tick size, the broker's market id, and for futures the root symbol (the symbol without its
 * month and year, e.g. ES of ESZ24). Its key is the symbol and the exchange, as MWInstrument's key
 * of an instrument without a service.
 */
@Getter @Setter
public class InstrumentInfo
{
  private final InstrumentType type;
  private final String symbol, description, currency, exchange;
  private final double tickSize;
  private String marketId;
  private double pointValue, strikePrice;
  private Date expiryDate;

  public InstrumentInfo(InstrumentType type, String symbol, String description, String currency, String exchange, double tickSize)
  {
    this.type = type;
    this.symbol = symbol;
    this.description = description;
    this.currency = currency;
    this.exchange = exchange;
    this.tickSize = tickSize;
  }

  public String getKey() { return symbol.replace("-", "") + "." + exchange; }

  /** A future's symbol without its month code and two-digit year; other symbols as they are. */
  public String getRootSymbol()
  {
    return type == InstrumentType.FUTURE && symbol.matches(".+[FGHJKMNQUVXZ]\\d\\d") ? symbol.substring(0, symbol.length() - 3) : symbol;
  }

  /** The price rounded to the nearest tick. */
  public float roundToTick(float price) { return tickSize <= 0 ? price : (float) (Math.round(price / tickSize) * tickSize); }

  /** The price in whole ticks. */
  public int toTicks(float price) { return tickSize <= 0 ? 0 : (int) Math.round(price / tickSize); }
}
