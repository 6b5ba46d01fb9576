package app.chart.ui;

import app.studies.settings.CircleOption;

import com.melsanex.platform.ui.draw.DrawingPanel;

import config.ConfigDialog;
import config.ConfigPage;

import controls.ColorButton;
import controls.FontButton;

import java.awt.Color;
import java.awt.Font;
import java.util.List;
import java.util.TimeZone;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

import layout.ColumnFormat;
import ui.TimeZoneCombo;

/**
 * A page of a chart's settings dialog. Its controls start from the chart (the context's data
 * source and drawing panel) and count as changed once the user touched them. Committing the page
 * applies it: applySettings, saveToSettings and save, as each page implements them (to the chart,
 * and for some pages also to the defaults). Saving defaults (saveSettings) makes them the defaults
 * of new charts.
 */
public class OfaSettingsPage extends ConfigPage
{
  private final OfaSettingsContext context;
  /** The dialog the page is in. */
  protected final ConfigDialog owner;
  /** The rows of the page, counted by rowCount. */
  protected GridPane container;
  protected int rowCount;
  private boolean touched;

  public OfaSettingsPage(OfaSettingsContext context, String titleKey, String msgKey)
  {
    super(context.getDialog(), titleKey, msgKey);
    this.context = context;
    owner = context.getDialog();
    container = grid;
  }

  public OfaSettingsContext getContext() { return context; }

  public DrawingPanel getDrawingPanel() { return context.getDrawingPanel(); }

  // --- hooks -----------------------------------------------------------------------------------

  /** Brings the controls' enabled states up to date. */
  public void updateEnabledState() {}

  /** Writes the page to the chart (or to the defaults, as the page says). */
  protected void applySettings() {}

  /** Writes the page to the chart. */
  protected void saveToSettings() {}

  /** Writes the page to the chart's order flow settings. */
  public void save() {}

  /** Makes the page the defaults of new charts: written to the chart, then made the shared defaults. */
  @Override
  public void saveSettings()
  {
    save();
    resetDefaults();
  }

  @Override
  public void updateControlStates() { updateEnabledState(); }

  @Override
  protected void controlChanged()
  {
    touched = true;
    super.controlChanged();
  }

  @Override
  public boolean hasChanges() { return touched; }

  @Override
  public void commit()
  {
    if (!isBuilt() || !hasChanges()) return;
    applySettings();
    saveToSettings();
    save();
    touched = false;
  }

  /** Counts the page as changed. */
  public void notifyChanged() { markChanged(); }

  // --- controls --------------------------------------------------------------------------------

  public ComboBox createCombo(Object[] values, Object selected) { return createComboBox(values, selected); }

  public ComboBox createCombo(List values, Object selected) { return createComboBox(values.toArray(), selected); }

  public ComboBox addComboBox(Object[] values, Object selected) { return createCombo(values, selected); }

  public Label createUnitLabel(String text) { return new Label(text); }

  /** A caption inside a row (a group's name). */
  public Label createCaption(String key) { return createLabel(key); }

  public TimeZoneCombo createTimeZoneCombo(TimeZone zone)
  {
    TimeZoneCombo c = new TimeZoneCombo(zone);
    c.valueProperty().addListener(o -> controlChanged());
    return c;
  }

  public Spinner addSpinner(double value, double min, double max, double step) { return spinnerDecimal(value, min, max, step); }

  public Spinner addIntSpinner(int value, int min, int max, int step) { return spinner(value, min, max, step); }

  public CheckBox addCheckBox(String labelKey, boolean selected) { return createCheckBox(labelKey, selected); }

  public CheckBox addCheckBox(boolean selected) { return createCheckBox("", selected); }

  public ColorButton addColorButton(Color color) { return colorButton(color); }

  public FontButton addFontButton(Color color, Font font)
  {
    FontButton f = new FontButton(color, font);
    f.setOnChange(this::controlChanged);
    return f;
  }

  @Override
  public CircleOption addCircleOption(Object value, boolean toggleable) { return super.addCircleOption(value, toggleable); }

  @Override
  public void addRow(String labelKey, Node node) { container.addRow(rowCount++, createLabel(labelKey), node); }

  /** Gives the control the focus again after the rows were laid out anew. */
  public void refreshField(Node node) { node.requestFocus(); }

  /** Lays the two lists of rows out side by side, the gap between them. */
  public void addSections(List left, List right, int gap)
  {
    GridPane l = section(left), r = section(right);
    HBox box = new HBox(gap, l, r);
    box.setPadding(new Insets(4));
    setCenter(box);
  }

  private GridPane section(List rows)
  {
    GridPane g = createGrid(4);
    int i = 0;
    for (Object o : rows)
    {
      ColumnFormat f = (ColumnFormat) o;
      if (f.getLabelKey() == null) g.add(f.getNode(), 0, i++, 2, 1);
      else g.addRow(i++, createLabel(f.getLabelKey()), f.getNode());
    }
    return g;
  }
}
