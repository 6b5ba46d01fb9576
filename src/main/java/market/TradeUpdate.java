package market;

import com.melsanex.platform.databean.MWInstrument;

/** A trade of an instrument as a feed reports it: price, size, time and whether the buyer took the offer. */
public class TradeUpdate
{
  private final MWInstrument instrument;
  private float price, size;
  private long time;
  private boolean buy;

  public TradeUpdate(MWInstrument instrument) { this.instrument = instrument; }

  public MWInstrument getInstrument() { return instrument; }
  public float getPrice() { return price; }
  public void setPrice(float price) { this.price = price; }
  public float getSize() { return size; }
  public void setSize(float size) { this.size = size; }
  public long getTime() { return time; }
  public void setTime(long time) { this.time = time; }
  public boolean isBuy() { return buy; }
  public void setBuy(boolean buy) { this.buy = buy; }
}
