package market;

import com.melsanex.platform.databean.MWInstrument;

import java.util.ArrayList;
import java.util.List;

/** A change to an instrument's depth book as a feed reports it; a snapshot replaces the whole book. */
public class BookUpdate
{
  /** One changed level: its price, new size (0 removes it) and order count. */
  public static class Entry
  {
    public final float price, size;
    public final int count;

    Entry(float price, float size, int count)
    {
      this.price = price;
      this.size = size;
      this.count = count;
    }
  }

  private final MWInstrument instrument;
  private final List<Entry> bids = new ArrayList<>();
  private final List<Entry> asks = new ArrayList<>();
  private boolean snapshot, complete;

  public BookUpdate(MWInstrument instrument) { this.instrument = instrument; }

  public MWInstrument getInstrument() { return instrument; }

  public void addBid(float price, float size, int count) { bids.add(new Entry(price, size, count)); }
  public void addAsk(float price, float size, int count) { asks.add(new Entry(price, size, count)); }
  public List<Entry> getBids() { return bids; }
  public List<Entry> getAsks() { return asks; }

  public boolean isSnapshot() { return snapshot; }
  public void setSnapshot(boolean snapshot) { this.snapshot = snapshot; }
  public boolean isComplete() { return complete; }
  public void setComplete(boolean complete) { this.complete = complete; }
}
