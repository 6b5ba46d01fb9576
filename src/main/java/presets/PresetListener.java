package presets;

import com.melsanex.platform.databean.OrderPreset;

/** Told when an order preset is registered. */
public interface PresetListener
{
  void onPresetChanged(OrderPreset preset);
}
