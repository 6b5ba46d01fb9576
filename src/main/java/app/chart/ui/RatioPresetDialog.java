package app.chart.ui;

import com.melsanex.common.Util;
import com.melsanex.platform.common.MessageBundle;
import com.melsanex.platform.databean.RatioPreset;

import javafx.scene.control.TextInputDialog;

/** Asks a name for the preset and saves it among the user's presets; reserved names are refused. */
public class RatioPresetDialog
{
  private final RatioPreset preset;

  public RatioPresetDialog(RatioPreset preset) { this.preset = preset; }

  public void show()
  {
    TextInputDialog d = new TextInputDialog();
    d.setTitle(MessageBundle.format("TITLE_SAVE_PRESET"));
    d.setHeaderText(MessageBundle.format("LBL_PRESET_NAME"));
    d.showAndWait().map(String::trim).filter(n -> !Util.isEmpty(n) && !RatioPreset.isReserved(n)).ifPresent(n -> {
      preset.setName(n);
      RatioPreset.register(preset);
    });
  }
}
