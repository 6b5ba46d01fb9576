/*
 * Fills one triangle in a single color: the constructor truncates the three points to integer
 * pixel corners of an AWT Polygon, and both draw and getBounds use that polygon.
 */
package harmonic;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

/** Handles rendering a single filled triangle */
public class FilledTriangle
{
  public FilledTriangle(final PatternDrawing drawing, Point2D p1, Point2D p2, Point2D p3, Color color)
  {
    // The int cast drops the fraction, so a corner at x = 10.9 lands on pixel 10.
    polygon.addPoint((int)p1.getX(), (int)p1.getY());
    polygon.addPoint((int)p2.getX(), (int)p2.getY());
    polygon.addPoint((int)p3.getX(), (int)p3.getY());
    this.color = color;
  }

  public void draw(Graphics2D g)
  {
    g.setColor(color);
    g.fillPolygon(polygon);
  }

  public Rectangle getBounds() { return polygon.getBounds();}

  private Color color;
  private Polygon polygon = new Polygon();
}
