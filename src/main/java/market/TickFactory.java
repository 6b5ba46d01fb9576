package market;

/** Makes the ticks that services and charts pass to the bar builders. */
public class TickFactory
{
  /** A tick of a trade at the price and size, with the bid and ask at the time. */
  public static MarketTick create(float price, double size, float bid, float ask, long time)
  {
    return new MarketTick(time, price, size, bid, ask);
  }

  /** A tick of a trade at the price and size, with the bid and ask (and their sizes, which the tick does not keep) at the time. */
  public static MarketTick create(float price, double size, float bid, double bidSize, float ask, double askSize, long time)
  {
    return new MarketTick(time, price, size, bid, ask);
  }

  /** A tick of a quote: its price (e.g. the bid/ask midpoint) and volume, with the bid and ask (sizes not kept) at the time. */
  public static MarketTick createQuoteTick(float price, double size, float bid, double bidSize, float ask, double askSize, long time)
  {
    return new MarketTick(time, price, size, bid, ask);
  }

  /** As create: a trade at the value and size, with the bid and ask at the time. */
  public static MarketTick createTick(float value, double size, float bid, float ask, long time) { return create(value, size, bid, ask, time); }

  /** A tick of a trade at the price and size, with no bid or ask. */
  public static MarketTick createTradeTick(float price, double size, long time) { return create(price, size, time); }

  /** A tick of a trade at the price and size, with no bid or ask. */
  public static MarketTick create(float price, double size, long time) { return new MarketTick(time, price, size, 0, 0); }
}
