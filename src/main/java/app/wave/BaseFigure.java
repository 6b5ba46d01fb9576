package app.wave;

import app.drawing.Figure;
import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.ui.draw.ResizePoint;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import wave.WaveFigure;

/**
 * A part drawn with an Elliott wave count (e.g. a ratio of two of its waves) on the wave figure
 * that holds it: its bounds, its painted components, the ratios it highlights and two handles.
 */
public abstract class BaseFigure
{
  protected WaveFigure chart;
  protected Rectangle2D bounds;
  protected List components = new ArrayList();
  protected int levelCount;
  protected double[] highlightRatios;
  protected ResizePoint aResizePoint, bResizePoint;

  /** The wave coordinate the part belongs to. */
  public abstract Coordinate getCoordinate();

  /** Moves the handle; false when it is not one of this part's. */
  public abstract boolean dragPoint(ResizePoint p);

  public abstract void draw(Graphics2D g);

  public abstract boolean hitTest(double x, double y);

  public abstract void updateGeometry();

  /** True when the part was set up other than by default. */
  public abstract boolean isCustomized();

  /** The model of the part. */
  public abstract Figure getModel();

  public Rectangle2D getBounds() { return bounds; }

  /** A ratio as its level's label shows it, e.g. "0.618". */
  public String formatRatio(double r) { return Util.formatDouble(r, 3); }

  /** The colour of the level lines. */
  public Color getLineColor() { return chart == null ? Color.GRAY : chart.getTheme().RATIO_FIB_LINE; }

  /** Lets go of the handles a and b. */
  public void dispose()
  {
    if (chart != null)
    {
      if (aResizePoint != null) chart.removeResizePoint(aResizePoint);
      if (bResizePoint != null) chart.removeResizePoint(bResizePoint);
    }
    if (aResizePoint != null) aResizePoint.destroy();
    if (bResizePoint != null) bResizePoint.destroy();
    aResizePoint = bResizePoint = null;
    components = new ArrayList();
  }
}
