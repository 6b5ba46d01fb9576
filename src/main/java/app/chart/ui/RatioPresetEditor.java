package app.chart.ui;

import app.drawing.RatioSettings;

import com.melsanex.platform.common.MessageBundle;
import com.melsanex.platform.databean.RatioPreset;
import com.melsanex.platform.ui.draw.component.RatioComponent;

import config.ConfigRegistry;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * The preset a ratio drawing follows: the one of its kind (following it) or a saved one, whose
 * levels and display are copied to the drawing when applied.
 */
public class RatioPresetEditor extends HBox implements ConfigRegistry.Editor
{
  private final RatioComponent component;
  private final ComboBox<Object> preset = new ComboBox<>();
  private final String follow = MessageBundle.format("LBL_USE_DEFAULT_PRESET");

  public RatioPresetEditor(ConfigRegistry registry, RatioComponent component)
  {
    super(8);
    this.component = component;
    setPadding(new Insets(4));
    getChildren().addAll(new Label(MessageBundle.format("LBL_PRESET")), preset);
    refresh();
    preset.valueProperty().addListener(o -> registry.changed());
  }

  private RatioSettings settings() { return (RatioSettings) component.getSettings(); }

  /** True when the user saved presets of his own. */
  public boolean hasPresets() { return !RatioPreset.getUserDefined().isEmpty(); }

  /** True while the drawing shows what the chosen entry stands for (nothing edited since). */
  public boolean isSaved() { return !isChanged(); }

  @Override
  public void refresh()
  {
    preset.getItems().setAll(follow);
    preset.getItems().addAll(RatioPreset.getUserDefined());
    preset.setValue(settings().isPresetActive() ? follow : null);
  }

  @Override
  public boolean isChanged() { return preset.getValue() instanceof RatioPreset || (preset.getValue() == follow) != settings().isPresetActive(); }

  /** Follows the kind's preset again, or copies the chosen preset to the drawing. */
  @Override
  public void apply()
  {
    if (preset.getValue() instanceof RatioPreset p) p.apply(settings());
    else if (preset.getValue() == follow)
    {
      settings().setRatios(null);
      settings().setUseDefaults(true);
    }
  }
}
