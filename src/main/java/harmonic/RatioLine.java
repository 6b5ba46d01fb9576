/*
 * Draws one leg of a harmonic pattern with a ratio label and a price label. The constructor gets
 * the line from the owning drawing, centers a ratio label rotated to the leg on its midpoint and
 * puts the price label just right of the end point. The getMin/getMax methods give the extent
 * covering both ends and both labels. draw reads the line style and ratio font from the global
 * harmonic settings on every call, so changed settings take effect without rebuilding the object.
 */
package harmonic;

import com.melsanex.common.Enums.Text;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.util.GeomUtil;
import com.melsanex.platform.common.AxisStrokes;
import com.melsanex.platform.common.DefaultFonts;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.ui.draw.LabelPainter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import styles.PatternColors;
import styles.RatioLineStyle;

public class RatioLine
{
  public RatioLine(final PatternDrawing drawing, String ratioText, String dollarValue,
                   Point2D p1, Point2D p2)
  {
    owner = drawing;
    line = drawing.createLine(p1, p2);
    startPoint = p1;
    endPoint = p2;
    FontInfo fi = ratioFont();
    Font font = fi.getFont();
    // A stored FontInfo may carry no font, in which case the default font is used.
    if (font == null) font = DefaultFonts.getDefaultFont();
    // The macOS insets are larger at the top and zero at the bottom, which shifts the text within
    // the rounded box.
    if (Util.isMacOSX()) ratioLabel = new LabelPainter(ratioText, font, new Insets(3, 3, 0, 1), true);
    else ratioLabel = new LabelPainter(ratioText, font, new Insets(1, 3, 1, 1), true);
    Color textColor = fi.getColor();
    ratioLabel.setTextColor(textColor);
    ratioLabel.setOutline(Text.Outline.ROUNDED);
    ratioLabel.setHorizontalAlign(Text.Align.HCENTER);
    ratioLabel.setVerticalAlign(Text.Align.VCENTER);
    ratioLabel.setAngle(GeomUtil.angle(p1, p2));
    // on the middle of the leg
    ratioLabel.setCenter((p1.getX() + p2.getX()) / 2, (p1.getY() + p2.getY()) / 2);

    valueLabel = new LabelPainter(dollarValue, font);
    valueLabel.setTextColor(textColor);
    int x = (int)p2.getX();
    int y = (int)p2.getY();
    // Centering at x + width/2 + 14 leaves the label's left edge 14 pixels right of the end point;
    // a 40 pixel label at x = 200 centers at 234.
    valueLabel.setCenter(x + valueLabel.getWidth()/2 + 14, y);
  }

  public double getMinX()
  {
    return Util.min(valueLabel.getLeft(), startPoint.getX(), endPoint.getX(), ratioLabel.getLeft());
  }

  public double getMaxX()
  {
    return Util.max(valueLabel.getRight(), startPoint.getX(), endPoint.getX(), ratioLabel.getRight());
  }

  public double getMinY()
  {
    return Util.min(valueLabel.getTop(), startPoint.getY(), endPoint.getY(), ratioLabel.getTop());
  }

  public double getMaxY()
  {
    return Util.max(valueLabel.getBottom(), startPoint.getY(), endPoint.getY(), ratioLabel.getBottom());
  }

  public void draw(Graphics2D g)
  {
    RatioLineStyle style = (RatioLineStyle)GlobalSettings.getHarmonicSettings().get("ratioLine");
    FontInfo fi = ratioFont();
    g.setStroke(style.getStroke());

    // Colors
    Color color = GlobalSettings.getHarmonicSettings().is("useRatioFontColor") ? fi.getColor() : style.getColor();
    // A null color, or one equal to the global theme's line or text color, is replaced by the
    // owner's own theme line color, so default colors follow the drawing's theme.
    if (color == null || Util.compare(color, ChartTheme.getTheme().LINE) || Util.compare(color, ChartTheme.getTheme().TEXT_FOREGROUND)) {
      color = owner.getChartTheme().LINE;
    }
    g.setPaint(color);

    // Draw the line
    if (line != null) g.draw(line);

    // Draw an indicator line at the end point
    g.setStroke(UIUtil.scaleStroke(AxisStrokes.SOLID_LINE_2PT, owner.scale));
    // A 20 pixel horizontal tick centered on the end point, drawn with a 2pt solid stroke scaled
    // by the owner's scale.
    int x = (int)endPoint.getX();
    int y = (int)endPoint.getY();
    g.drawLine(x-10, y, x+10, y);

    // Draw the ratio text box
    if (owner.getStyle().isShowLineRatios()) {
      Color c = ratioLabel.getTextColor();
      // A null text color, or one left at a default, is replaced by the owner's theme foreground;
      // the background is then adjusted against that color and the border takes the same color.
      if (c == null || Util.in(c, PatternColors.DEFAULT_TEXT, ChartTheme.getTheme().TEXT_FOREGROUND)) {
        c = owner.getChartTheme().TEXT_FOREGROUND;
      }
      ratioLabel.setTextColor(c);
      ratioLabel.setBackground(UIUtil.adjustBackground(ratioLabel.getBackground(), c));
      ratioLabel.setBorderColor(c);
      ratioLabel.draw(g);
    }

    // Draw the value text to the right
    Color c = valueLabel.getTextColor();
    if (c == null || Util.compare(c, PatternColors.DEFAULT_TEXT) || Util.compare(c, ChartTheme.getTheme().TEXT_FOREGROUND)) {
      c = owner.getChartTheme().TEXT_FOREGROUND;
    }
    valueLabel.setTextColor(c);
    // The value label's background is derived from the ratio label's background, not its own.
    valueLabel.setBackground(UIUtil.adjustBackground(ratioLabel.getBackground(), c));
    valueLabel.draw(g);
  }

  /**
   * draw skips the line when it is null.
   */
  public Line2D line;
  private LabelPainter ratioLabel;
  private LabelPainter valueLabel;

  private Point2D startPoint, endPoint;
  final PatternDrawing owner;

  /** The font of the ratio labels; settings that never stored one use the default font and colours. */
  private static FontInfo ratioFont()
  {
    // Without a stored setting the color is null, which draw then replaces with the owner's theme
    // colors.
    FontInfo fi = (FontInfo)GlobalSettings.getHarmonicSettings().get("ratioFont");
    return fi != null ? fi : new FontInfo(DefaultFonts.getDefaultFont(), null);
  }
}
