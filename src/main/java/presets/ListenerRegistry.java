/*
 * Static store of order presets and preset listeners, both kept in copy-on-write lists. Each
 * register call appends, even a preset that is already there, and then tells every listener.
 */
package presets;

import com.melsanex.platform.databean.OrderPreset;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the order presets and the listeners told when one is registered. */
public class ListenerRegistry
{
  private static final List<OrderPreset> presets = new CopyOnWriteArrayList<>();
  private static final List<PresetListener> listeners = new CopyOnWriteArrayList<>();

  public static void register(OrderPreset preset)
  {
    presets.add(preset);
    for (PresetListener l : listeners) l.onPresetChanged(preset);
  }

  public static void register(PresetListener listener) { listeners.add(listener); }

  public static void unregister(PresetListener listener) { listeners.remove(listener); }

  /**
   * A snapshot copy, so callers can loop or change it without touching the registry.
   */
  public static List<OrderPreset> getPresets() { return new ArrayList<>(presets); }
}
