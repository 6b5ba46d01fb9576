/*
 * Edits a ratio drawing's levels as grid rows, each with an enable check box, a ratio spinner, a
 * colour button and a remove button. refresh rebuilds the rows from the drawing's settings. Adding
 * and removing change only the row list, and every edit calls the registry's changed(). levels()
 * turns the rows into a sorted set of cloned levels: isChanged compares that set with the
 * settings, apply stores it on the drawing and writeTo stores it on a preset.
 */
package app.chart.ui;

import app.drawing.RatioLevel;
import app.drawing.RatioSettings;

import com.melsanex.common.Util;
import com.melsanex.platform.common.MessageBundle;
import com.melsanex.platform.databean.RatioPreset;
import com.melsanex.platform.ui.draw.component.RatioComponent;

import config.ConfigRegistry;

import controls.ColorButton;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The levels of a ratio drawing: each ratio with its switch and line colour; levels can be added
 * and removed. Applying gives the drawing these levels as its own.
 */
public class RatioLinesPanel extends VBox implements ConfigRegistry.Editor
{
  private final ConfigRegistry registry;
  private final RatioComponent component;
  private final GridPane grid = new GridPane();
  private final List<Row> rows = new ArrayList<>();
  /**
   * The ratio of the next level to add, from -10 to 10 in steps of 0.001, starting at 0.5.
   */
  private final Spinner<Double> newRatio = new Spinner<>(new SpinnerValueFactory.DoubleSpinnerValueFactory(-10, 10, 0.5, 0.001));

  /**
   * One edited level: its controls and the level it was built from, which levels() clones rather
   * than changes.
   */
  private record Row(Spinner<Double> ratio, CheckBox enabled, ColorButton color, RatioLevel level) {}

  public RatioLinesPanel(ConfigRegistry registry, RatioComponent component)
  {
    super(6);
    this.registry = registry;
    this.component = component;
    grid.setHgap(6);
    grid.setVgap(3);
    newRatio.setEditable(true);
    config.ConfigPage.decimals(newRatio);
    newRatio.setPrefWidth(90);
    Button add = new Button(MessageBundle.format("BTN_ADD"));
    // Adding appends a row, redraws the grid and reports the change; the drawing itself changes
    // only on apply.
    add.setOnAction(e -> {
      RatioLevel l = new RatioLevel(newRatio.getValue());
      addRow(l);
      layoutRows();
      registry.changed();
    });
    Label title = new Label(MessageBundle.format("LBL_RATIO_LINES"));
    title.setStyle("-fx-font-weight: bold;");
    setPadding(new Insets(4));
    getChildren().addAll(title, grid, new HBox(6, newRatio, add));
    refresh();
  }

  private RatioSettings settings() { return (RatioSettings) component.getSettings(); }

  private void addRow(RatioLevel level)
  {
    Spinner<Double> ratio = new Spinner<>(new SpinnerValueFactory.DoubleSpinnerValueFactory(-10, 10, level.getRatio(), 0.001));
    config.ConfigPage.decimals(ratio);
    ratio.setEditable(true);
    ratio.setPrefWidth(90);
    CheckBox enabled = new CheckBox();
    enabled.setSelected(level.isEnabled());
    ColorButton color = new ColorButton(level.getLine() == null ? null : level.getLine().getColor());
    Row r = new Row(ratio, enabled, color, level);
    ratio.valueProperty().addListener(o -> registry.changed());
    enabled.selectedProperty().addListener(o -> registry.changed());
    color.valueProperty().addListener(o -> registry.changed());
    rows.add(r);
  }

  private void layoutRows()
  {
    grid.getChildren().clear();
    int i = 0;
    for (Row r : rows)
    {
      // Each remove button captures its own row, so it removes that row even when two rows show
      // the same ratio. The grid is rebuilt afterwards so the row indices stay contiguous.
      Button remove = new Button("\u2716");
      remove.setOnAction(e -> {
        rows.remove(r);
        layoutRows();
        registry.changed();
      });
      grid.addRow(i++, r.enabled(), r.ratio(), r.color(), remove);
    }
  }

  @Override
  public void refresh()
  {
    rows.clear();
    for (Object o : settings().getRatios()) addRow((RatioLevel) o);
    layoutRows();
  }

  /** The levels as edited. */
  private SortedSet levels()
  {
    // A TreeSet keeps the levels in their natural order and drops any level that compares equal to
    // one already in it.
    SortedSet set = new TreeSet();
    for (Row r : rows)
    {
      RatioLevel l = r.level().clone();
      l.setRatio(r.ratio().getValue());
      l.setEnabled(r.enabled().isSelected());
      // The colour is copied only when the level has a line and the chosen colour differs; the
      // line is then marked custom. A level without a line still has none, whatever the button
      // shows.
      if (l.getLine() != null && !Util.compare(r.color().getColor(), l.getLine().getColor()))
      {
        l.getLine().setColor(r.color().getColor());
        l.getLine().setCustom(true);
      }
      set.add(l);
    }
    return set;
  }

  @Override
  public boolean isChanged() { return !Util.compare(new ArrayList(levels()), new ArrayList(settings().getRatios())); }

  @Override
  public void apply() { settings().setRatios(levels()); }

  /** Gives the preset these levels. */
  public void writeTo(RatioPreset preset) { preset.setRatios(levels()); }
}
