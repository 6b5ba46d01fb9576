package com.melsanex.platform.databean;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The live quote of an instrument, one per instrument once loaded; listeners hear of its changes. */
public class LiveTicker
{
  private static final Map<MWInstrument, LiveTicker> loaded = new ConcurrentHashMap<>();

  private final MWInstrument instrument;
  private final PropertyChangeSupport support = new PropertyChangeSupport(this);

  private LiveTicker(MWInstrument instrument) { this.instrument = instrument; }

  public static LiveTicker get(MWInstrument instrument) { return loaded.computeIfAbsent(instrument, LiveTicker::new); }

  public static List<LiveTicker> getAllLoaded() { return new ArrayList<>(loaded.values()); }

  public MWInstrument getInstrument() { return instrument; }

  public void addPropertyChangeListener(PropertyChangeListener l) { support.addPropertyChangeListener(l); }

  public void removePropertyChangeListener(PropertyChangeListener l) { support.removePropertyChangeListener(l); }

  /** Tells the listeners that the change is to be computed again, e.g. from another base price. */
  public void updateChange() { support.firePropertyChange("change", null, null); }
}
