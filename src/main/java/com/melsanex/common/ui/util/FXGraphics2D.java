package com.melsanex.common.ui.util;

import javafx.scene.Node;
import javafx.scene.canvas.GraphicsContext;

/**
 * AWT Graphics2D drawing on a JavaFX canvas, for the node that shows the canvas. The drawing is
 * done by the JFree FXGraphics2D library.
 */
public class FXGraphics2D extends org.jfree.fx.FXGraphics2D
{
  private final Node node;

  public FXGraphics2D(GraphicsContext gc, Node node)
  {
    super(gc);
    this.node = node;
  }

  public Node getNode() { return node; }

  /** A line between points that need not be whole pixels. */
  public void drawLine(double x1, double y1, double x2, double y2) { draw(new java.awt.geom.Line2D.Double(x1, y1, x2, y2)); }
}
