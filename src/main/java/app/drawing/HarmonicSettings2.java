package app.drawing;

import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.common.Enums.HarmonicPattern;
import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;

import harmonic.BasePattern;

import java.awt.Color;
import java.awt.Font;

/**
 * The model of a harmonic pattern drawing: the pattern, its five points X, A, B, C and D, and how
 * it is drawn: labels (font, colour), the ratios at the points and along the legs, the prices.
 */
public class HarmonicSettings2 extends ComponentModel
{
  public HarmonicSettings2() {}

  public HarmonicSettings2(HarmonicPattern pattern, HitResult x, HitResult a, HitResult b, HitResult c, HitResult d)
  {
    set("gartleyType", pattern);
    setCoordinate(Coordinate.POINT_X, x);
    setCoordinate(Coordinate.POINT_A, a);
    setCoordinate(Coordinate.POINT_B, b);
    setCoordinate(Coordinate.POINT_C, c);
    setCoordinate(Coordinate.POINT_D, d);
  }

  public HarmonicPattern getPattern() { return (HarmonicPattern) get("gartleyType"); }

  public Font getLabelFont() { return (Font) get("labelFont"); }
  public Color getLabelColor() { return (Color) get("labelColor"); }
  public boolean isShowPointRatios() { return is("showPointRatios"); }
  public boolean isShowLineRatios() { return is("showLineRatios"); }
  public boolean isShowValues() { return is("showValues"); }
  /** Whether the lines of this pattern's kind are shown. */
  public boolean isShowLines() { return isShowLines(getPattern() == null ? null : getPattern().name()); }

  /** Whether the lines of the kind of pattern (its key) are shown; kinds not set follow showLines. */
  public boolean isShowLines(String patternKey)
  {
    Object v = ((java.util.Map) get("showLinesByPattern")).get(String.valueOf(patternKey));
    return v == null ? is("showLines") : Boolean.TRUE.equals(v);
  }

  /** Shows or hides the lines of this pattern's kind. */
  public void setShowLines(boolean b)
  {
    java.util.Map m = new java.util.HashMap((java.util.Map) get("showLinesByPattern"));
    m.put(String.valueOf(getPattern() == null ? null : getPattern().name()), b);
    set("showLinesByPattern", m);
  }

  /** Shows or hides the lines of this pattern's kind, and says which it now is. */
  public boolean showLines(boolean b)
  {
    setShowLines(b);
    return b;
  }

  public Color getFillColor() { return (Color) get("fillColor"); }
  public void setFillColor(Color c) { set("fillColor", c); }

  @Override
  public String getTypeName() { return "harmonic"; }

  @Override
  public Figure createFigure(DrawableArea area)
  {
    // ABCD patterns have no X point: they are drawn as an ABCD study.
    if (getPattern() == HarmonicPattern.ABCD || getPattern() == HarmonicPattern.ALT_ABCD) return new harmonic.HarmonicStudy(this, (Graph) area);
    return new BasePattern(this, (Graph) area);
  }

  @Override
  public boolean isMultiPoint() { return true; }

  @Override
  public Settings.Definition getDefinition() { return DEFINITION; }

  private static final Settings.Definition DEFINITION = new Settings.Definition()
  {
    @Override
    protected void doMapping()
    {
      copyFrom(new ComponentModel().getDefinition());
      map("gartleyType", HarmonicPattern.class, null);
      map("autoDetect", false);
      map("showRatios", true);
      map("showRanges", false);
      map("showRangeLabel", false);
      map("showRegions", true);
      map("fillColor", new Color(0, 102, 204, 50));
      map("showLinesByPattern", new java.util.HashMap());
      map("labelFont", new Font(Font.SANS_SERIF, Font.BOLD, 12));
      map("labelColor", (Color) null);
      map("showPointRatios", true);
      map("showLineRatios", true);
      map("showValues", false);
      map("showLines", true);
    }
  };
}
