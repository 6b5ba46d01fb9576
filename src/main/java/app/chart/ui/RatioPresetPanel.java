/*
 * Edits how a ratio drawing shows its levels, with seven check boxes and two combo boxes laid out
 * in five grid rows. refresh loads every control from the drawing's settings, isChanged compares
 * each control with them, apply writes the controls back through the settings, and writeTo copies
 * them to a preset. The listeners are attached only after the first refresh, so loading the
 * initial values reports no change to the registry.
 */
package app.chart.ui;

import app.drawing.RatioSettings;

import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.Enums.RatioOrigin;
import com.melsanex.platform.common.MessageBundle;
import com.melsanex.platform.databean.RatioPreset;
import com.melsanex.platform.ui.draw.component.RatioComponent;

import config.ConfigRegistry;

import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

/**
 * How a ratio drawing shows its levels: labels, prices, fill, source and range lines, extension
 * left and right, label alignment and the origin levels are measured from. Applying gives the
 * drawing these as its own.
 */
public class RatioPresetPanel extends GridPane implements ConfigRegistry.Editor
{
  private final RatioComponent component;
  /**
   * The check boxes get their translated captions when the fields are initialised, before the
   * constructor body runs.
   */
  private final CheckBox labels = box("LBL_SHOW_LABELS"), prices = box("LBL_SHOW_PRICES"), fill = box("LBL_FILL_RATIOS"),
      srcLines = box("LBL_SHOW_SRC_LINES"), rangeLines = box("LBL_SHOW_RANGE_LINES"), extendLeft = box("LBL_EXTEND_LEFT"),
      extendRight = box("LBL_EXTEND_RIGHT");
  private final ComboBox<Align> align = new ComboBox<>();
  private final ComboBox<RatioOrigin> origin = new ComboBox<>();

  public RatioPresetPanel(ConfigRegistry registry, RatioComponent component)
  {
    this.component = component;
    setHgap(8);
    setVgap(4);
    setPadding(new Insets(4));
    // Each combo box offers every constant of its enum.
    align.getItems().setAll(Align.values());
    origin.getItems().setAll(RatioOrigin.values());
    int row = 0;
    addRow(row++, labels, prices, fill);
    addRow(row++, srcLines, rangeLines);
    addRow(row++, extendLeft, extendRight);
    addRow(row++, new Label(MessageBundle.format("LBL_LABEL_ALIGN")), align);
    // The origin row is the fifth and last row, so row is not advanced after it.
    addRow(row, new Label(MessageBundle.format("LBL_RATIO_ORIGIN")), origin);
    refresh();
    for (CheckBox c : new CheckBox[] { labels, prices, fill, srcLines, rangeLines, extendLeft, extendRight }) c.selectedProperty().addListener(o -> registry.changed());
    align.valueProperty().addListener(o -> registry.changed());
    origin.valueProperty().addListener(o -> registry.changed());
  }

  private static CheckBox box(String key) { return new CheckBox(MessageBundle.format(key)); }

  private RatioSettings settings() { return (RatioSettings) component.getSettings(); }

  @Override
  public void refresh()
  {
    RatioSettings s = settings();
    labels.setSelected(s.isShowLabels());
    prices.setSelected(s.isShowPrice());
    fill.setSelected(s.isFillRatios());
    srcLines.setSelected(s.isShowSrcLines());
    rangeLines.setSelected(s.isShowRangeLines());
    extendLeft.setSelected(s.isExtendRatioLeft());
    extendRight.setSelected(s.isExtendRatioRight());
    align.setValue(s.getLabelAlign());
    origin.setValue(s.getRatioOrigin());
  }

  @Override
  public boolean isChanged()
  {
    RatioSettings s = settings();
    return labels.isSelected() != s.isShowLabels() || prices.isSelected() != s.isShowPrice() || fill.isSelected() != s.isFillRatios()
        || srcLines.isSelected() != s.isShowSrcLines() || rangeLines.isSelected() != s.isShowRangeLines()
        || extendLeft.isSelected() != s.isExtendRatioLeft() || extendRight.isSelected() != s.isExtendRatioRight()
        || align.getValue() != s.getLabelAlign() || origin.getValue() != s.getRatioOrigin();
  }

  /** Gives the drawing the display, through its setters (a preset in use is applied first). */
  @Override
  public void apply()
  {
    RatioSettings s = settings();
    // Each property name matches the getter that refresh reads it back with, for example
    // extendRatioLeft for isExtendRatioLeft.
    s.setBoolean("showLabels", labels.isSelected());
    s.setBoolean("showPrice", prices.isSelected());
    s.setBoolean("fillRatios", fill.isSelected());
    s.setBoolean("showSrcLines", srcLines.isSelected());
    s.setBoolean("showRangeLines", rangeLines.isSelected());
    s.setBoolean("extendRatioLeft", extendLeft.isSelected());
    s.setBoolean("extendRatioRight", extendRight.isSelected());
    // Alignment and origin are set through their own setters rather than by name.
    s.setLabelAlign(align.getValue());
    s.setRatioOrigin(origin.getValue());
  }

  /** Gives the preset this display. */
  public void writeTo(RatioPreset preset)
  {
    // Some preset keys differ from the settings' names: fill, extendLeft, extendRight, labelAlign
    // and origin.
    preset.set("showLabels", labels.isSelected());
    preset.set("showPrice", prices.isSelected());
    preset.set("fill", fill.isSelected());
    preset.set("showSrcLines", srcLines.isSelected());
    preset.set("extendLeft", extendLeft.isSelected());
    preset.set("extendRight", extendRight.isSelected());
    preset.set("labelAlign", align.getValue());
    preset.set("origin", origin.getValue());
  }
}
