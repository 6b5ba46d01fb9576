/*
 * Holds a label's text and style, and measures it lazily: updateSize splits the text into lines,
 * wraps words to fit the maximum width, and caches the box size. Every setter that changes the
 * measurement (text, font, insets, maximum width) clears the sized flag, so that the size getters,
 * setCenter, getBounds, contains and draw measure again on their next call. Painting rotates about
 * the box centre, fills the box, draws a border or highlight, and then draws each measured line in
 * turn. The text colour falls back through several choices when none is set.
 */
package com.melsanex.platform.ui.draw;

import com.melsanex.common.Enums.Text;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.DefaultFonts;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A box of text painted on a chart: its lines, font and colours, an optional fill and border
 * (rectangle or rounded), insets, alignment of the lines, a rotation about its centre and a
 * maximum width beyond which words wrap. The location is the top left corner of the box before
 * rotation.
 */
public class LabelPainter
{
  private String text = "";
  private Font font = DefaultFonts.getDefaultFont();
  private Insets insets = new Insets(1, 2, 1, 2);
  private Color textColor, foreground, borderColor;
  private Paint background;
  private Stroke stroke;
  private boolean opaque, drawBorder = true, borderVisible = true, highlighted, destroyed;
  private Text.Outline outline = Text.Outline.RECTANGLE;
  private Text.Align align = Text.Align.LEFT, horizontalAlign, verticalAlign;
  private double angle, x, y;
  /**
   * Zero or less turns off wrapping, because updateSize tests maxWidth <= 0.
   */
  private int maxWidth = 0;
  /**
   * The lines as last measured; draw paints these, so they only follow the text after a
   * re-measure.
   */
  private List<String> lines = new ArrayList<>();
  private double width, height;
  /**
   * Cleared by any change that affects measurement; size() checks it before a cached width or
   * height is used.
   */
  private boolean sized;

  public LabelPainter() {}

  public LabelPainter(String text, Font font) { this(text, font, null, false); }

  /** A label whose box is filled when opaque. */
  public LabelPainter(String text, Font font, Insets insets, boolean opaque)
  {
    // setText clears sized, so the font and insets assigned below are picked up at the first
    // measure.
    setText(text);
    if (font != null) this.font = font;
    if (insets != null) this.insets = insets;
    this.opaque = opaque;
  }

  // ---- content ------------------------------------------------------------------------------

  public String getText() { return text; }

  public void setText(String text)
  {
    // Null becomes empty, and draw and contains then treat the label as having nothing to paint or
    // hit.
    this.text = text == null ? "" : text;
    sized = false;
  }

  public Font getFont() { return font; }

  public void setFont(Font font)
  {
    if (font != null) this.font = font;
    sized = false;
  }

  public Color getTextColor() { return textColor; }
  public void setTextColor(Color c) { textColor = c; }

  /** The colour of the text and border when no other is set. */
  public void setForeground(Color c) { foreground = c; }

  public Paint getBackground() { return background; }
  public void setBackground(Paint p) { background = p; }
  public void setFillColor(Paint p) { background = p; }

  public void setBorderColor(Color c) { borderColor = c; }
  public void setBorderVisible(boolean b) { borderVisible = b; }
  public void setDrawBorder(boolean b) { drawBorder = b; }
  public void setDrawBackground(boolean b) { opaque = b; }
  public void setOpaque(boolean b) { opaque = b; }
  public void setStroke(Stroke s) { stroke = s; }
  public void setHighlighted(boolean b) { highlighted = b; }

  public void setOutline(Text.Outline o) { outline = o; }

  public void setInsets(int top, int left, int bottom, int right)
  {
    insets = new Insets(top, left, bottom, right);
    sized = false;
  }

  /**
   * Null insets leave the current ones in place.
   */
  public void setInsets(Insets i) { if (i != null) setInsets(i.top, i.left, i.bottom, i.right); }

  /** How the lines align within the box. */
  public void setAlign(Text.Align a) { align = a; }
  /**
   * draw prefers this over align when it is set.
   */
  public void setHorizontalAlign(Text.Align a) { horizontalAlign = a; }
  public void setVerticalAlign(Text.Align a) { verticalAlign = a; }

  /** The rotation of the box about its centre, in radians. */
  public void setAngle(double radians) { angle = radians; }

  /** Words wrap past this width in pixels; 0 for no limit. */
  public void setMaxWidth(int w)
  {
    maxWidth = w;
    sized = false;
  }

  // ---- size and place -----------------------------------------------------------------------

  /** Measures the lines and the box. */
  public void updateSize()
  {
    FontMetrics fm = UIUtil.getFontMetrics(font);
    List<String> out = new ArrayList<>();
    // The -1 limit keeps trailing empty strings, so "a\n" measures as two lines, and the blank one
    // adds height.
    for (String line : text.split("\r\n|\n", -1))
    {
      // A line that fits within maxWidth less the left and right insets is kept whole; with a
      // maxWidth of 100 and the default insets, the text gets 96 px.
      if (maxWidth <= 0 || fm.stringWidth(line) <= maxWidth - insets.left - insets.right) { out.add(line); continue; }
      StringBuilder cur = new StringBuilder();
      for (String word : line.split(" "))
      {
        String next = cur.length() == 0 ? word : cur + " " + word;
        // A word moves to a new line only when the current line is not empty, so a single word
        // wider than the limit stays on a line of its own and overflows the box.
        if (cur.length() > 0 && fm.stringWidth(next) > maxWidth - insets.left - insets.right)
        {
          out.add(cur.toString());
          cur = new StringBuilder(word);
        }
        else cur = new StringBuilder(next);
      }
      // Flushes the words still pending as the last line of this source line.
      out.add(cur.toString());
    }
    lines = out;
    double w = 0;
    for (String l : lines) w = Math.max(w, fm.stringWidth(l));
    width = w + insets.left + insets.right;
    // For example, two lines at a 15 px font height with the default top and bottom insets of 1
    // give a height of 32.
    height = lines.size() * fm.getHeight() + insets.top + insets.bottom;
    sized = true;
  }

  public void pack() { updateSize(); }
  public void layout() { updateSize(); }

  private void size() { if (!sized) updateSize(); }

  public double getWidth() { size(); return width; }
  public double getHeight() { size(); return height; }

  public void setLocation(double x, double y)
  {
    this.x = x;
    this.y = y;
  }

  public void setCenter(double cx, double cy)
  {
    size();
    // Uses the measured size; a 40×20 box centred on (100, 50) is placed at (80, 40).
    setLocation(cx - width / 2, cy - height / 2);
  }

  public double getLeft() { return getBounds().getX(); }
  public double getRight() { return getBounds().getMaxX(); }
  public double getTop() { return getBounds().getY(); }
  public double getBottom() { return getBounds().getMaxY(); }
  public double getMinX() { return getLeft(); }
  public double getMaxX() { return getRight(); }
  public double getMinY() { return getTop(); }
  public double getMaxY() { return getBottom(); }

  /** The box; for a rotated label the box around the rotated shape. */
  public Rectangle2D getBounds()
  {
    size();
    Rectangle2D r = new Rectangle2D.Double(x, y, width, height);
    if (angle == 0) return r;
    // Returns the box around the rotated rectangle; a 40×20 box turned by 90° gives a 20×40 box
    // with the same centre.
    return AffineTransform.getRotateInstance(angle, r.getCenterX(), r.getCenterY()).createTransformedShape(r).getBounds2D();
  }

  public boolean contains(double px, double py)
  {
    if (destroyed || text.isEmpty()) return false;
    size();
    Rectangle2D r = new Rectangle2D.Double(x, y, width, height);
    if (angle == 0) return r.contains(px, py);
    // Hit testing uses the exact rotated shape, not the larger bounds box that getBounds returns.
    return AffineTransform.getRotateInstance(angle, r.getCenterX(), r.getCenterY()).createTransformedShape(r).contains(px, py);
  }

  // ---- painting -----------------------------------------------------------------------------

  public void paint(Graphics2D g) { draw(g); }

  public void draw(Graphics2D g)
  {
    if (destroyed || text.isEmpty()) return;
    size();
    // The transform and stroke are restored in finally, so the rotation does not leak to later
    // painting; the paint and font on g are left changed.
    AffineTransform saved = g.getTransform();
    Stroke savedStroke = g.getStroke();
    try
    {
      Rectangle2D r = new Rectangle2D.Double(x, y, width, height);
      if (angle != 0) g.rotate(angle, r.getCenterX(), r.getCenterY());
      // Rounded outlines use 6 px corner arcs; any other outline uses the plain rectangle.
      Shape box = outline == Text.Outline.ROUNDED ? new RoundRectangle2D.Double(x, y, width, height, 6, 6) : r;
      if (opaque && background != null)
      {
        g.setPaint(background);
        g.fill(box);
      }
      // The border colour falls back to the foreground; with neither set, no border is drawn.
      Color border = borderColor != null ? borderColor : foreground;
      if (drawBorder && borderVisible && outline != Text.Outline.NONE && border != null)
      {
        g.setPaint(border);
        // Highlighting overrides any stroke that was set, using a 2 px width.
        g.setStroke(highlighted ? new BasicStroke(2f) : stroke != null ? stroke : new BasicStroke(1f));
        g.draw(box);
      }
      else if (highlighted)
      {
        // Without a drawn border, highlighting still outlines the box in the text colour.
        g.setPaint(getPaintedTextColor());
        g.setStroke(new BasicStroke(2f));
        g.draw(box);
      }
      g.setFont(font);
      g.setPaint(getPaintedTextColor());
      FontMetrics fm = g.getFontMetrics();
      // The first baseline sits below the top inset by the font ascent.
      double ly = y + insets.top + fm.getAscent();
      Text.Align a = horizontalAlign != null ? horizontalAlign : align;
      for (String line : lines)
      {
        double lw = fm.stringWidth(line), lx = x + insets.left;
        // Centring uses the full box width and ignores the insets, while right alignment keeps the
        // right inset.
        if (a == Text.Align.HCENTER) lx = x + (width - lw) / 2;
        else if (a == Text.Align.RIGHT) lx = x + width - insets.right - lw;
        g.drawString(line, (float) lx, (float) ly);
        ly += fm.getHeight();
      }
    }
    finally
    {
      g.setTransform(saved);
      g.setStroke(savedStroke);
    }
  }

  /**
   * The colour the text is painted in: the one set, else on a filled box one that stands out from
   * the fill, else the foreground, else black.
   */
  Color getPaintedTextColor()
  {
    if (textColor != null) return textColor;
    // Only a Color fill picks a contrasting white or black; any other Paint falls through to the
    // foreground.
    if (opaque && background instanceof Color bg) return UIUtil.isDark(bg) ? Color.WHITE : Color.BLACK;
    return foreground != null ? foreground : Color.BLACK;
  }

  public boolean isDestroyed() { return destroyed; }

  /**
   * After this, draw and contains do nothing; no method in this class clears the flag.
   */
  public void destroy() { destroyed = true; }
}
