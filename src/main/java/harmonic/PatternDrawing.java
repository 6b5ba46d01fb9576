package harmonic;

import app.drawing.HarmonicSettings2;
import chart.ChartPoint;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.ui.draw.DataManager;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.ModelComponent;

import java.awt.Color;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import model.BaseDataModel;

/** A drawing of a harmonic pattern: its points in order, their labels, legs and style. */
public abstract class PatternDrawing extends ModelComponent
{
  /** The scale of strokes (1 on the screen). */
  protected double scale = 1;
  protected final List<PatternPoint> points = new ArrayList<>();

  protected PatternDrawing(BaseDataModel model, Graph graph, Enums.Feature feature) { super(model, graph, feature); }

  public HarmonicSettings2 getHarmonicSettings() { return (HarmonicSettings2) getFigureModel(); }

  /** The style of the drawing: label font and which ratios show. */
  public HarmonicSettings2 getStyle() { return getHarmonicSettings(); }

  /** The colour of the labels: the one set, else the chart's text colour. */
  public Color getLabelColor()
  {
    Color c = getHarmonicSettings().getLabelColor();
    return c != null ? c : getChartTheme().TEXT_FOREGROUND;
  }

  public boolean isShowValues() { return getHarmonicSettings().isShowValues(); }

  public ChartTheme getChartTheme() { return getPalette(); }

  /** The bars of the chart, to tell points past the last bar. */
  public DataManager getSeries() { return getGraph().getDataManager(); }

  @Override
  public Line2D createLine(Point2D p1, Point2D p2) { return super.createLine(p1, p2); }

  /** The chart point of the point before the one given, or null. */
  public ChartPoint getPreviousPoint(PatternPoint p)
  {
    int i = points.indexOf(p);
    return i > 0 ? points.get(i - 1).getPoint() : null;
  }

  public ChartPoint getNextPoint(PatternPoint p)
  {
    int i = points.indexOf(p);
    return i >= 0 && i + 1 < points.size() ? points.get(i + 1).getPoint() : null;
  }
}
