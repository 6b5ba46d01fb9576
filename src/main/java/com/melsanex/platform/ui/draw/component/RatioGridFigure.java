package com.melsanex.platform.ui.draw.component;

import app.drawing.RatioGrid;
import app.drawing.RatioLevel;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A ratio grid in the box from TOP_LEFT to BOTTOM_RIGHT: a horizontal line at each ratio (the
 * grid, measured from the top when inverted), vertical lines at the ratios (the vertical
 * dividers), the middle line (the horizontal divider), the diagonals (the cross grid) and fans
 * from the top and bottom left corners to the ratios on the right edge.
 */
public class RatioGridFigure extends AdvancedFibonacciComponent
{
  private Rectangle2D box;
  private final List<Line2D> lines = new ArrayList<>();

  public RatioGridFigure(RatioGrid grid, Graph graph) { super(grid, graph); }

  private RatioGrid grid() { return (RatioGrid) getFigureModel(); }

  @Override
  protected void updateGeometry()
  {
    lines.clear();
    HitResult a = getCoordinate(Enums.Coordinate.TOP_LEFT), b = getCoordinate(Enums.Coordinate.BOTTOM_RIGHT);
    if (a == null || b == null) { box = null; return; }
    Point2D p = a.toPoint2D(getGraph()), q = b.toPoint2D(getGraph());
    box = new Rectangle2D.Double(Math.min(p.getX(), q.getX()), Math.min(p.getY(), q.getY()), Math.abs(p.getX() - q.getX()), Math.abs(p.getY() - q.getY()));
    RatioGrid g = grid();
    double x0 = box.getMinX(), x1 = box.getMaxX(), y0 = box.getMinY(), y1 = box.getMaxY();
    for (Object o : getRatioValues())
    {
      double r = ((RatioLevel) o).getRatio();
      double y = g.isInvertGrid() ? y0 + (y1 - y0) * r : y1 - (y1 - y0) * r;
      if (g.isShowGrid()) lines.add(new Line2D.Double(x0, y, x1, y));
      if (g.isShowVDiv()) lines.add(new Line2D.Double(x0 + (x1 - x0) * r, y0, x0 + (x1 - x0) * r, y1));
      if (g.isShowTopFan()) lines.add(new Line2D.Double(x0, y0, x1, y));
      if (g.isShowBottomFan()) lines.add(new Line2D.Double(x0, y1, x1, y));
    }
    if (g.isShowHDiv()) lines.add(new Line2D.Double(x0, (y0 + y1) / 2, x1, (y0 + y1) / 2));
    if (g.isShowCrossGrid())
    {
      lines.add(new Line2D.Double(x0, y0, x1, y1));
      lines.add(new Line2D.Double(x0, y1, x1, y0));
    }
    setBounds(box.getBounds());
  }

  @Override
  protected void paintRatio(Graphics2D g)
  {
    validate();
    if (box == null) return;
    g.setStroke(new BasicStroke(1f));
    g.setColor((Color) getPaint());
    g.draw(box);
    g.setColor(getColors().RATIO_FIB_LINE);
    for (Line2D l : lines) g.draw(l);
  }

  @Override
  public boolean isHit(double x, double y) { return box != null && box.contains(x, y); }
}
