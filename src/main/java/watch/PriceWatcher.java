package watch;

import com.melsanex.common.Util;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.Positions;

import positions.PositionListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Watches the entry (average) price of an account's position in an instrument; listeners hear when it moves. */
public class PriceWatcher implements PositionListener
{
  private final String accountID;
  private final MWInstrument instrument;
  private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

  public PriceWatcher(String accountID, MWInstrument instrument)
  {
    this.accountID = accountID;
    this.instrument = instrument;
    Positions.addListener(this);
  }

  public void addListener(Runnable l) { listeners.add(l); }

  /** The average price of the open position, or null while there is none. */
  public PriceSnapshot getSnapshot()
  {
    Position p = Positions.find(accountID, instrument);
    return p == null || !p.isOpen() ? null : new PriceSnapshot(p.getAvgPrice());
  }

  private void changed(Position p)
  {
    if (p.getInstrument() == instrument && Util.compare(p.getAccountID(), accountID)) for (Runnable l : listeners) l.run();
  }

  @Override public void positionAdded(Position p) { changed(p); }
  @Override public void positionUpdated(Position p) { changed(p); }

  public void destroy()
  {
    Positions.removeListener(this);
    listeners.clear();
  }
}
