/*
 * Edits the bar sizes a drawing is visible at, using two combo boxes: the operation, and a bar
 * size that is disabled while the operation is ALL. The constructor loads the first of the
 * drawing's visibility expressions. isChanged compares the choice with that expression, and apply
 * hands both values to the drawing.
 */
package app.chart.ui;

import app.drawing.StudyContract;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.Visibility;
import com.melsanex.platform.common.MessageBundle;
import com.melsanex.platform.databean.VisibilityExpression;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.draw.Graph;

import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;

/**
 * The bar sizes a drawing shows at: always (ALL), or only at, from or up to one bar size. The
 * sizes offered are the chart's and the usual minute and day sizes.
 */
public class VisibilityControl extends HBox
{
  /**
   * The sizes offered in minutes besides the chart's own, which label() shows as 1, 5, 15 and 30
   * min, 1 H, 4 H and 1 D.
   */
  private static final int[] MINUTES = { 1, 5, 15, 30, 60, 240, 1440 };
  private final ComboBox<Visibility> operation = new ComboBox<>();
  private final ComboBox<BarSize> barSize = new ComboBox<>();

  public VisibilityControl(StudyContract component, Graph graph)
  {
    super(6);
    operation.getItems().setAll(Visibility.values());
    operation.setConverter(new javafx.util.StringConverter<>()
    {
      // fromString is never needed, because neither combo box is made editable.
      @Override public String toString(Visibility v) { return v == null ? "" : MessageBundle.format("LBL_VISIBILITY_" + v.name()); }
      @Override public Visibility fromString(String s) { return null; }
    });
    barSize.setConverter(new javafx.util.StringConverter<>()
    {
      @Override public String toString(BarSize b) { return label(b); }
      @Override public BarSize fromString(String s) { return null; }
    });
    BarSize current = graph == null ? null : graph.getCurrentBarSize();
    // The chart's current size comes first, and the loop below adds each standard size only if it
    // is not already listed.
    if (current != null) barSize.getItems().add(current);
    for (int m : MINUTES)
    {
      BarSize bs = BarSize.getBarSize(m);
      if (!barSize.getItems().contains(bs)) barSize.getItems().add(bs);
    }
    VisibilityExpression e = first(component);
    operation.setValue(e == null ? Visibility.ALL : e.getOperation());
    // A saved bar size that is not in the list is put at the top, so it can be shown as selected.
    if (e != null && e.getBarSize() != null && !barSize.getItems().contains(e.getBarSize())) barSize.getItems().add(0, e.getBarSize());
    // When nothing is saved, the chart's current size is preselected; that is null when there is
    // no graph.
    barSize.setValue(e != null && e.getBarSize() != null ? e.getBarSize() : current);
    barSize.disableProperty().bind(operation.valueProperty().isEqualTo(Visibility.ALL));
    getChildren().addAll(operation, barSize);
  }

  private static String label(BarSize b)
  {
    if (b == null) return "";
    int m = b.getIntervalMinutes();
    if (m <= 0) return b.getType() + " " + b.getInterval();
    // For example, 1440 minutes gives 1 D, 240 gives 4 H and 90 gives 90 min. A size whose length
    // in minutes is 0 or less shows its type and interval instead.
    return m % 1440 == 0 ? m / 1440 + " D" : m % 60 == 0 ? m / 60 + " H" : m + " min";
  }

  private static VisibilityExpression first(StudyContract c)
  {
    List l = c.getVisibilityExpressions();
    // Only the first expression is read; any later ones are neither shown nor compared.
    return Util.isEmpty(l) ? null : new VisibilityExpression(l.get(0));
  }

  /** True when the choice differs from the drawing's visibility. */
  public boolean isChanged(StudyContract component)
  {
    VisibilityExpression e = first(component);
    Visibility op = e == null ? Visibility.ALL : e.getOperation();
    if (operation.getValue() != op) return true;
    // Under ALL the bar size does not matter, so only the operation is compared. Past the first
    // test, op can differ from ALL only when e exists.
    return op != Visibility.ALL && !Util.compare(barSize.getValue(), e.getBarSize());
  }

  /** Gives the drawing the visibility chosen. */
  public void apply(StudyContract component) { component.setVisibility(operation.getValue(), barSize.getValue()); }
}
