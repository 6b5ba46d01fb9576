/*
 * Base table column holding a column's label, alignment, padding and width bounds, plus the shared
 * painting helpers that subclasses call from paintValue. Cell text flows from getCellText through
 * layoutText into a PriceSample, and the paint helpers position that sample inside a cell-local
 * CellBounds. The paintText and paintNumber overloads each fill in one more default before
 * reaching paintTextAt or paintNumberAt. setTable must run before measuring or painting, because
 * the measuring helpers, paintTextAt, paintNumberAt and paintBar read styles or row height from
 * the table.
 */
package com.melsanex.platform.ui.table;

import com.melsanex.common.ColorPalette;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.ui.util.DoubleFormatter;
import com.melsanex.platform.common.AxisStrokes;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.sdk.common.ColorInfo;
import com.melsanex.platform.sdk.common.Enums.Position;
import com.melsanex.platform.sdk.common.Enums.Size;
import com.melsanex.platform.sdk.common.TextStyle;

import support.PriceSample;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.List;

public class AbstractColumn
{
  protected Table table;
  /**
   * Width given at construction; getPreferredWidth returns it when no visible row yields text.
   */
  protected double defaultWidth;
  protected double width;
  /**
   * Bounds reported through getMinWidth and getMaxWidth; this class never clamps width against
   * them itself.
   */
  protected double minWidth = 30;
  protected double maxWidth = 1000;
  protected String property;
  protected String label;
  /**
   * Horizontal inset on each side of cell text, so it is counted twice in the preferred width;
   * PropertyColumn and DualPropertyColumn raise it to 4.
   */
  protected double padding = 2;
  protected Align align;
  protected String subProperty;
  protected double offset;

  /**
   * Defaults to right alignment and no sub-property.
   */
  public AbstractColumn(String property, String label, double width) { this(property, label, width, Align.RIGHT, null); }
  public AbstractColumn(String property, String label, double width, Align align, String subProperty)
  {
    this.property = property;
    this.label = label;
    defaultWidth = width;
    this.width = width;
    this.align = align;
    this.subProperty = subProperty;
  }

  /**
   * Lays out each visible row's text in the table's default style and keeps the widest. Because w
   * starts at -1, the constructor width comes back unchanged when no visible row has text.
   * Otherwise the result is widened to the header label and padded: with text 40 wide, label 55
   * and padding 2, the result is 55 + 4 = 59.
   */
  public double getPreferredWidth()
  {
    double w = -1;
    for(int row = table.getFirstVisibleRow(); row <= table.getLastVisibleRow(); ++row)
    {
      String text = getCellText(row);
      if (!Util.isEmpty(text))
      {
        PriceSample s = layoutText(text, null);
        if (s.getWidth() > w)
        {
          w = s.getWidth();
        }
      }
    }
    if (w < 0) return defaultWidth;
    // measureLabel returns -1 for an empty label, which never exceeds w, so an unlabeled column
    // sizes by its cells alone.
    double labelLen = measureLabel();
    if (w < labelLen) w = labelLen;
    return w + 2*padding;
  }

  /**
   * Base columns report no text, so getPreferredWidth falls back to defaultWidth unless a subclass
   * overrides this.
   */
  protected String getCellText(int row) { return null; }

  /**
   * Pairs the property name with the current width; ColumnMenuButton uses it to decide whether the
   * column may be offered.
   */
  public ColumnValue createValue() { return new ColumnValue(property, width); }

  public void onShow() {}
  public void onData(Object data) {}
  public void collectProperties(List properties) { }
  public void onEvent(Object data, String event, long localTime) {}

  /**
   * The base column never reports expiry; FlashColumn overrides this to compare recorded flash
   * times against localTime.
   */
  public boolean isExpired(long localTime) { return false; }

  /** A click on the column's cell in the row. */
  public void onClick(Object row) {}

  public double measureLabel()
  {
    if (Util.isEmpty(label)) return -1;
    return layoutText(label, table.getHeaderStyle()).getWidth();
  }

  public Table getTable() { return table; }
  public void setTable(Table table) { this.table = table; }

  public double getMinWidth() { return minWidth; }
  public double getMaxWidth() { return maxWidth; }
  /**
   * Striping is a table-wide setting, so every column of one table alternates the same way.
   */
  public boolean isAlternating() { return table.isStriped(); }

  public String getProperty() { return property; }

  public double getWidth() { return width; }
  public void setWidth(double width) { this.width = width; }

  public double getOffset() { return offset; }
  public void setOffset(double offset) { this.offset = offset; }

  public String getLabel() { return label; }

  /**
   * On striped tables even rows get the color passed through UIUtil.adjustColor with 0.85 and odd
   * rows keep it, so rows 0 and 2 share one shade and row 1 another. A null color passes through
   * unchanged.
   */
  public Color getRowColor(Color c, int row)
  {
    if (isAlternating() && c != null)
      return ((row % 2) == 0) ? UIUtil.adjustColor(c, .85) : c;
    else
      return c;
  }

  public Color getInfoRowColor(ColorInfo info, int row) { return getRowColor(info.getValue(), row); }

  /**
   * A null style means the table's default text style, which is how getPreferredWidth measures
   * cells.
   */
  public PriceSample layoutText(String text, TextStyle style)
  {
    if (style == null)
      style = table.getStyleProvider().getTextStyle();
    return ThemeManager.layoutText(text, style);
  }
  
  public void paintValue(Graphics2D g, Object obj, int row, CellBounds b) {}

  /**
   * Row -1 tells paintColor to skip striping and use the color as given.
   */
  public void paintInfo(Graphics2D g, ColorInfo info, CellBounds b) { paintInfoAt(g, info, b, -1); }

  public void paintInfoAt(Graphics2D g, ColorInfo info, CellBounds b, int row)
  {
    if (info == null || !info.isEnabled())
      return;
    paintColor(g, info.getValue(), b, row);
  }

  public void paintColor(Graphics2D g, Color color, CellBounds b, int row)
  {
    if (color == null) return;
    g.setColor(row == -1 ? color : getRowColor(color, row));
    // Coordinates are cell-local: the rectangle starts at 0,0 and spans the cell's size.
    g.fill(UIUtil.createRect(0, 0, b.getWidth(), b.getHeight()));
  }
  
  public void paintBackground(Graphics2D g, CellBounds b)
  {
  }

  /**
   * Plain text is centered here, unlike the column's own align field, which defaults to RIGHT.
   */
  public void paintText(Graphics2D g, String text, CellBounds b) { paintTextAligned(g, text, b, Align.MIDDLE); }

  public void paintTextAligned(Graphics2D g, String text, CellBounds b, Align align)
  {
    paintTextStyled(g, text, b, align, null);
  }
  public void paintTextStyled(Graphics2D g, String text, CellBounds b, Align align, TextStyle ts)
  {
    paintTextColored(g, text, b, align, ts, null);
  }

  public void paintTextColored(Graphics2D g, String text, CellBounds b, Align align, TextStyle ts, Color textColor)
  {
    paintTextInfo(g, text, b, align, ts, textColor, null);
  }

  public void paintTextInfo(Graphics2D g, String text, CellBounds b, Align align, TextStyle ts, Color textColor, ColorInfo colorInfo)
  {
    paintTextAt(g, text, b, align, ts, textColor, colorInfo, 0d);
  }
  /**
   * Color precedence starts with the style provider's text color, which an enabled colorInfo color
   * replaces. textColor is then treated as a background and passed through contrastColor. The
   * style is replaced through withColor only when its color differs from the chosen one.
   */
  public void paintTextAt(Graphics2D g, String text, CellBounds b, Align align, TextStyle ts, Color textColor, ColorInfo colorInfo, double minLeftOffset)
  {
    Color defaultTextColor = table.getStyleProvider().getTextStyle().getColor();
    Color color = defaultTextColor;
    if (colorInfo != null && colorInfo.isEnabled())
      color = colorInfo.getColor();
    if(textColor != null)
      color = contrastColor(textColor, color);
    table.getPreferredHeight();
    if (ts != null)
    {
      if (ts.getColor() != color) ts = ts.withColor(color);
    }
    else
    {
      TextStyle defaultStyle = table.getStyleProvider().getTextStyle();
      if (!Util.compare(defaultStyle.getColor(), color)) ts = defaultStyle.withColor(color);
    }
    PriceSample s = layoutText(text, ts);
    double textHeight = s.getHeight();
    // Vertical centering uses the full laid-out height here, while paintNumberAt uses the font
    // ascent.
    double y = (b.getHeight() - textHeight) / 2;
    double x = padding;
    double sw = s.getWidth();
    // Text wider than the padded cell starts from a centered, non-negative offset instead of the
    // padding; cell 100, padding 2 and text 110 give x = 0.
    if (sw > b.getWidth() - padding * 2)
    {
      x = (b.getWidth() - sw) / 2;
      if (x < 0) x = 0;
    }
    // Right alignment reserves minLeftOffset on the right when it is positive, and otherwise the x
    // found above: cell 100, text 40 and padding 2 give x = 58.
    if (align == Align.RIGHT)
      x = b.getWidth() - sw - ((minLeftOffset > 0) ? minLeftOffset : x);
    else if (align == Align.MIDDLE)
      x = (b.getWidth() - sw) / 2;
    // Whatever the alignment, text never starts left of minLeftOffset.
    if (x < minLeftOffset) x = minLeftOffset;

    // Only text wider than the cell is clipped, and the previous clip is restored so later
    // painting is unaffected.
    if (sw > b.getWidth())
    {
      Shape old = g.getClip();
      g.setClip(UIUtil.createRect(0, 0, b.getWidth(), b.getHeight()));
      s.draw(g, x, y);
      g.setClip(old);
    }
    else
    {
      s.draw(g, x, y);
    }
  }

  public void paintNumber(Graphics2D g, double value, DoubleFormatter formatter, CellBounds b, Align align)
  {
    paintNumberStyled(g, value, formatter, b, align, null);
  }

  public void paintNumberStyled(Graphics2D g, double value, DoubleFormatter formatter, CellBounds b, Align align, TextStyle ts)
  {
    paintNumberAt(g, value, formatter, b, align, ts, null, null, 0);
  }

  /**
   * Places text like paintTextAt, with four differences. The default color comes from
   * getTextColor, and the number is laid out by ThemeManager.layoutNumber with the formatter.
   * Vertical centering uses the font ascent. Right alignment always subtracts x rather than
   * minLeftOffset.
   */
  public void paintNumberAt(Graphics2D g, double value, DoubleFormatter formatter, CellBounds b, Align align, TextStyle ts, Color textColor, ColorInfo colorInfo, double minLeftOffset)
  {
    Color defaultTextColor = table.getStyleProvider().getTextColor();
    Color c = defaultTextColor;
    if (colorInfo != null && colorInfo.isEnabled())
      c = colorInfo.getColor();
    if(textColor != null)
      c = contrastColor(textColor, c);
    double tableH = table.preferredHeight;
    if (ts == null) ts = table.getStyleProvider().getTextStyle();
    if (!Util.compare(ts.getColor(), c)) ts = ts.withColor(c);
    double textHeight = ts.getFontMetrics().getAscent();
    PriceSample s = ThemeManager.layoutNumber(value, formatter, ts);
    double y = (b.getHeight() - textHeight) / 2 ;
    double x = padding;
    double sw = s.getWidth();
    if (sw > b.getWidth() - padding * 2)
    {
      x = (b.getWidth() - sw) / 2;
      if (x < 0) x = 0;
    }
    if (align == Align.RIGHT)
      x = b.getWidth() - sw - x;
    else if (align == Align.MIDDLE)
      x = (b.getWidth() - sw) / 2;
    if (x < minLeftOffset) x = minLeftOffset;

    if (sw > b.getWidth())
    {
      Shape old = g.getClip();
      g.setClip(UIUtil.createRect(0, 0, b.getWidth(), b.getHeight()));
      s.draw(g, x, y);
      g.setClip(old);
    }
    else
    {
      s.draw(g, x, y);
    }
  }

  /**
   * The bar length is |value|/max of the width left after x, capped at that width, and max 0 gives
   * an empty bar. With cell 100, x 10, value -30 and max 60, the bar is 45 wide. A right-aligned
   * bar ends at the column's width field, pulled in by x more when the text is also right-aligned.
   * The bar spans the table's row height, and its rectangle is returned.
   */
  public Rectangle2D paintBar(Graphics2D g, CellBounds b, Align align, Align textAlign, double value, double max, double x, Color color)
  {
    double w = b.getWidth() - x;
    double colW = max == 0 ? 0 : Math.abs(value) / max * w;
    if (colW > w) colW = w;
    double barX = x;
    if (align == Align.RIGHT)
    {
      barX = width - colW;
      if (textAlign == Align.RIGHT)
      {
        barX -= x;
      }
    }
    Rectangle2D rect = UIUtil.createRect(barX, 0, colW, table.rowHeight);
    g.setColor(color);
    g.fill(rect);
    return rect;
  }

  // Picks a text color that stays readable on the given background.
  public static Color contrastColor(Color bg, Color fgi)
  {
    // Brightness is the sum of the RGB components, 0 to 765. With no foreground, a background
    // above 360 gets black and any other gets white. A foreground under 50 on a background under
    // 100 becomes white, and a pair both above 360 becomes black. When the same Color instance is
    // passed for both, the split is at 300. Otherwise the foreground is kept; for example, fg
    // (0,0,40) on bg (30,30,30) scores 40 and 90, giving white.
    if(fgi == null && bg == null) return null;
    if(bg == null) return fgi;
    int bgScore = bg.getBlue() + bg.getRed() + bg.getGreen();
    if(fgi == null) return bgScore > 360 ? ColorPalette.BLACK : ColorPalette.WHITE;
    int fgScore = fgi.getBlue() + fgi.getRed() + fgi.getGreen();
    if(fgScore < 50 && bgScore < 100)
      return ColorPalette.WHITE;
    if(fgScore > 360 && bgScore > 360)
      return ColorPalette.BLACK;
    if(bg == fgi)
      return bgScore > 300 ? ColorPalette.BLACK : ColorPalette.WHITE;
    return fgi;
  }
  
  /**
   * Horizontal placement follows paintTextAt but uses the column's own align, takes y from the
   * caller and applies no minimum offset. When distFromHigh is set and x is not negative, a marker
   * is drawn 8 pixels left of the text at its vertical middle. It uses the theme's green and
   * Position.BOTTOM for true, red and Position.TOP for false.
   */
  public void paintLabel(Graphics2D g, CellBounds b, PriceSample s, double y, Boolean distFromHigh)
  {
    double x = padding;
    double sw = s.getWidth();
    // If text doesn't fit, then center it.
    if (sw > b.getWidth() - padding * 2)
    {
      x = (b.getWidth() - sw) / 2;
      if (x < 0) x = 0;
    }
    if (align == Align.RIGHT)
      x = b.getWidth() - sw - x;
    else if (align == Align.MIDDLE)
      x = (b.getWidth() - sw) / 2;

    if (sw > b.getWidth())
    {
      Shape old = g.getClip();
      g.setClip(UIUtil.createRect(0, 0, b.getWidth(), b.getHeight()));
      s.draw(g, x, y);
      g.setClip(old);
    }
    else
    {
      s.draw(g, x, y);
    }
    // Render marker
    if (x >= 0 && distFromHigh != null)
    {
      g.setStroke(AxisStrokes.SOLID_LINE_2PT);
      g.setColor(distFromHigh ? ChartTheme.getTheme().GREEN : ChartTheme.getTheme().RED);
      Shape s2 = ThemeManager.createMarker(x  - 8, y + s.getHeight() / 2, Size.LARGE, distFromHigh ? Position.BOTTOM : Position.TOP);
      g.draw(s2);
    }
  }
}
