package com.melsanex.platform.ui.draw.component.graph;

import chart.ChartContext;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import model.BaseDataModel;

/**
 * A component painted over a chart's plot (a label, a button, a range mark): it has a place and a
 * size in pixels rather than points of a drawing, and it is kept among the chart's transient
 * figures.
 */
public abstract class GraphComponent extends Figure
{
  protected ChartContext context;
  protected boolean destroyed;
  private boolean showBackground = true, hidden;

  protected GraphComponent(ChartContext context)
  {
    super(context instanceof DrawableArea a ? a : context.getDrawingPanel() == null ? null : context.getDrawingPanel().getGraph());
    this.context = context;
  }

  @Override
  public BaseDataModel getFigureModel() { return null; }

  @Override
  public Rectangle getBounds()
  {
    Rectangle2D b = super.getBounds();
    return b instanceof Rectangle r ? r : b.getBounds();
  }

  public void setBounds(Rectangle r) { super.setBounds(r == null ? new Rectangle() : new Rectangle(r)); }

  public void setFrame(double x, double y, double w, double h) { setBounds(new Rectangle((int) x, (int) y, (int) Math.ceil(w), (int) Math.ceil(h))); }

  public void setSize(double w, double h)
  {
    Rectangle b = getBounds();
    setFrame(b.x, b.y, w, h);
  }

  public Point2D getLocation() { return new Point2D.Double(getBounds().x, getBounds().y); }

  public Rectangle getShape() { return getBounds(); }

  /** Moves the component to the place. */
  public void move(double x, double y)
  {
    Rectangle b = getBounds();
    setFrame(x, y, b.width, b.height);
  }

  public ChartTheme getColors() { return context.getColors(); }

  public boolean isShowBackground() { return showBackground; }
  public void setShowBackground(boolean b) { showBackground = b; }

  public boolean isHidden() { return hidden; }
  public void setHidden(boolean b) { hidden = b; }

  @Override
  public boolean isVisible() { return !hidden && !destroyed; }

  @Override
  public boolean isSelectable() { return false; }

  /** Computes the size, and the place when the component has its own. */
  public void updateLayout() { updateBounds(); }

  public void updateBounds() {}

  /** A click on the component. */
  public void onMouseClick(Point pt, int button) {}

  /** The component is removed from the chart. */
  public void onRemove() {}

  public void repaint(Rectangle r) { if (area != null && r != null) area.repaintRegion(r); }

  public void repaintAll() { if (area != null) area.repaint(); }

  @Override
  public boolean isDestroyed() { return destroyed; }

  @Override
  public void destroy()
  {
    destroyed = true;
    super.destroy();
  }

  /** Stops listening without ending the component. */
  public void release() {}
}
