/*
 * Represents one named point of a harmonic pattern as a movable chart point with three labels: the
 * point's name, its price to the left and its ratio texts to the right. The pattern moves it with
 * update(bar, value) and then calls update() or updateStyle(), which refresh label text, fonts and
 * colors, lay out the labels and recompute a bounding box. hitTest, draw and the getTop/getLeft
 * style accessors read that laid-out state, so they reflect the last layout, not the latest move.
 * Ratios collected through addRatio become one line each in the lower label.
 */
package harmonic;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.LabelPainter;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Renders a Harmonic Pattern point on the chart */
public class PatternPoint
{
  /** Construct the Pattern Point object */
  public PatternPoint(PatternDrawing pattern, Enums.HarmonicPoint type)
  {
    this.pattern = pattern;
    this.type = type;
    // The chart point starts at the preset coordinate of this point's type and can be dragged.
    point = new chart.ChartPoint(pattern, type.coordinate);
    point.setMovable(true);

    // The value and ratio labels start with empty text; update() fills them when their settings
    // are on.
    upperLabel = new LabelPainter("", defaults.AppDefaults.getLabelFont(), null, true);
    upperLabel.setBorderVisible(false);
    lowerLabel = new LabelPainter("", defaults.AppDefaults.getLabelFont(), null, true);
    lowerLabel.setBorderVisible(false);

    mainLabel.setText(type.getText());
    mainLabel.setFont(pattern.getStyle().getLabelFont());
    mainLabel.setTextColor(pattern.getLabelColor());
    mainLabel.setMaxWidth(200);
    mainLabel.updateSize();
  }

  /**
   * Only moves the chart point, converting the price to a y pixel through the graph; labels keep
   * their old places until update() or updateStyle() runs.
   */
  public void update(long bar, double value)
  {
    point.setBar(bar);
    point.setY(getGraph().valueToY(value));
  }

  /**
   * For example, bar index 105 with a series whose last index is 100 counts as a future point.
   */
  public boolean isFuture() { return getBarIndex() > pattern.getSeries().getLastIndex();}
  private boolean isUpperLabelVisible() { return pattern.isShowValues();}
  private boolean isLowerLabelVisible() { return pattern.getStyle().isShowPointRatios();}

  public void setHighlighted(boolean highlighted)
  {
    mainLabel.setHighlighted(highlighted);
  }

  public void updateStyle()
  {
    mainLabel.setFont(pattern.getStyle().getLabelFont());
    mainLabel.setTextColor(pattern.getLabelColor());
    mainLabel.setMaxWidth(200);
    mainLabel.updateSize();

    upperLabel.setTextColor(pattern.getLabelColor());
    upperLabel.setBackground(UIUtil.adjustBackground(upperLabel.getBackground(), pattern.getLabelColor()));

    layoutLabels();
  }

  /** Update this point. */
  public void update()
  {
    point.update();

    // Font and color are reapplied only when they differ from the style, so the label is not
    // re-measured on every update.
    if (!Util.compare(mainLabel.getFont(), pattern.getStyle().getLabelFont()) ||
        !Util.compare(mainLabel.getTextColor(), pattern.getLabelColor()))
    {
      mainLabel.setFont(pattern.getStyle().getLabelFont());
      mainLabel.setTextColor(pattern.getLabelColor());
      mainLabel.setMaxWidth(200);
      mainLabel.updateSize();
    }

    if (isUpperLabelVisible())
    {
      upperLabel.setTextColor(pattern.getLabelColor());
      upperLabel.setBackground(UIUtil.adjustBackground(upperLabel.getBackground(), pattern.getLabelColor()));
      // The price shown is read back from the chart point's current position and formatted by the
      // graph.
      upperLabel.setText(getGraph().formatValue(point.getValue(getGraph())));
      upperLabel.setMaxWidth(200);
      upperLabel.updateSize();
    }
    else upperLabel.setText("");

    // Ratios are joined in insertion order with CRLF, so two ratios give two lines and no ratios
    // give an empty label.
    if (isLowerLabelVisible())
    {
      String label = "";
      boolean first = true;
      for (Iterator it = ratios.iterator(); it.hasNext();)
      {
        PatternRatio ratio = (PatternRatio)it.next();
        if (first) first = false;
        else label += "\r\n";
        label += ratio.getRatioText();
      }
      lowerLabel.setText(label);
      lowerLabel.setTextColor(pattern.getLabelColor());
      lowerLabel.setMaxWidth(200);
      lowerLabel.updateSize();
    }
    else lowerLabel.setText("");
    // Layout runs last so positions use the label sizes just measured.
    layoutLabels();
  }

  public Point2D getPosition() { return point.getLocation();}

  /**
   * The chart point and main label are always tested; a side label counts only while its setting
   * shows it.
   */
  public boolean hitTest(double x, double y)
  {
    if (point.contains(x, y)) return true;
    if (mainLabel.contains(x, y)) return true;
    if (isUpperLabelVisible() && upperLabel.contains(x, y)) return true;
    if (isLowerLabelVisible() && lowerLabel.contains(x, y)) return true;
    return false;
  }

  public void draw(Graphics2D g)
  {
    mainLabel.draw(g);
    if (isUpperLabelVisible()) upperLabel.draw(g);
    if (isLowerLabelVisible()) lowerLabel.draw(g);
  }

  public double getY() { return point.getY();}
  public double getX() { return point.getX();}
  public long getBarIndex() { return point.getBarIndex(getGraph());}
  public double getValue() { return point.getValue(getGraph());}
  public chart.ChartPoint getPoint() { return point;}

  public double getTop() { return bounds.getY();}
  public double getBottom() { return bounds.getMaxY();}
  /**
   * When values are shown, the upper label sits left of the point, so its left edge is reported
   * instead of the box's.
   */
  public double getLeft() { return isUpperLabelVisible() ? upperLabel.getLeft() : bounds.getX();}
  public double getRight() { return bounds.getMaxX();}

  public void clearRatios() { ratios.clear();}

  public void addRatio(String label, chart.ChartPoint p1, chart.ChartPoint p2)
  {
    ratios.add(new PatternRatio(this, label, p1, p2));
  }

  public void addRatio(String label, chart.ChartPoint p1, chart.ChartPoint p2, chart.ChartPoint p3)
  {
    ratios.add(new PatternRatio(this, label, p1, p2, p3));
  }

  public String toString() { return "PatternPoint type: "+type+" loc: "+getPosition();}

  /**
   * Puts the main label on the side away from the neighboring leg, judged from the previous point
   * or, for the first point, the next one. If that neighbor's y is larger (lower on screen), dir
   * is -1 and the label's center is placed above the point by half its height plus 4 pixels;
   * otherwise it goes below. A 20 pixel label therefore centers 14 pixels from the point.
   */
  private void layoutLabels()
  {
    int dir = 1;
    chart.ChartPoint p = pattern.getPreviousPoint(this);
    if (p != null) { if (p.getY() > point.getY()) dir = -1;}
    else { if (pattern.getNextPoint(this).getY() > point.getY()) dir = -1;}
    mainLabel.setCenter(point.getX(), point.getY()+(dir*(mainLabel.getHeight()/2+4)));
    // Side labels are placed only when they hold text, centered vertically on the point with an 8
    // pixel gap: the value label to the left, the ratio label to the right.
    if (!Util.isEmpty(upperLabel.getText()))
      upperLabel.setLocation(getX()-upperLabel.getWidth()-8, getY()-upperLabel.getHeight()/2);

    if (!Util.isEmpty(lowerLabel.getText()))
      lowerLabel.setLocation(getX()+8, getY()-lowerLabel.getHeight()/2);

    updateBounds();
  }

  /**
   * Grows the chart point's bounds to cover the main label fully and the top, bottom and right
   * edges of any side label with text.
   */
  private void updateBounds()
  {
    Rectangle2D rect = point.getBounds();
    double minx = rect.getX();
    double maxx = rect.getMaxX();
    double miny = rect.getY();
    double maxy = rect.getMaxY();
    minx = Math.min(minx, mainLabel.getLeft());
    miny = Math.min(miny, mainLabel.getTop());
    maxy = Math.max(maxy, mainLabel.getBottom());
    maxx = Math.max(maxx, mainLabel.getRight());
    if (!Util.isEmpty(upperLabel.getText()))
    {
      miny = Math.min(miny, upperLabel.getTop());
      maxy = Math.max(maxy, upperLabel.getBottom());
      maxx = Math.max(maxx, upperLabel.getRight());
    }
    if (!Util.isEmpty(lowerLabel.getText()))
    {
      miny = Math.min(miny, lowerLabel.getTop());
      maxy = Math.max(maxy, lowerLabel.getBottom());
      maxx = Math.max(maxx, lowerLabel.getRight());
    }
    bounds.setRect(minx, miny, maxx-minx, maxy-miny);
  }

  /**
   * The point's drawing area is cast to Graph, so a different area type throws ClassCastException
   * here.
   */
  final Graph getGraph() { return (Graph)point.getArea();}

  private LabelPainter mainLabel = new LabelPainter();
  private LabelPainter upperLabel;
  private LabelPainter lowerLabel;
  private Enums.HarmonicPoint type;
  /**
   * Box around the point and its labels; only updateBounds changes it.
   */
  private Rectangle2D bounds = new Rectangle2D.Double();

  private chart.ChartPoint point;
  private PatternDrawing pattern;
  /**
   * Untyped list of PatternRatio; addRatio appends and clearRatios empties it.
   */
  private List ratios = new ArrayList();
}
