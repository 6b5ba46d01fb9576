package preset;

import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.OrderPreset;

import presets.ListenerRegistry;

/** The order presets of single instruments. */
public class Order
{
  /** The preset made for the instrument itself (the same key), or null. */
  public static OrderPreset getPreset(MWInstrument instrument)
  {
    for (OrderPreset p : ListenerRegistry.getPresets())
      if (p.getInstrument() != null && p.getInstrument().getKey().equals(instrument.getKey())) return p;
    return null;
  }

  public static void addPreset(OrderPreset preset) { ListenerRegistry.register(preset); }
}
