/*
 * Describes how one study path is drawn, in fields that only the constructors and the three
 * copying setters write. Every public constructor runs through the full one, which starts with the
 * private colour constructor. The shorter ones fix showPath and showPoints and switch the tag off.
 * setColor, setWidth and setDash clone the object through copy and change one field on the clone,
 * so the receiver stays as it was and callers must keep the returned value.
 */
package com.melsanex.platform.sdk.common;

import com.melsanex.platform.sdk.common.Enums.ColorPolicy;
import com.melsanex.platform.sdk.common.Enums.PointType;
import com.melsanex.platform.sdk.common.Enums.ShadeType;
import com.melsanex.platform.sdk.common.Enums.Size;

import java.awt.Color;
import java.awt.Font;
import java.util.Objects;

/**
 * How a study path (a line of values) is drawn: up to four colours picked by the colour policy, a
 * line (width, dash) and/or points, shading, bars, and a tag at its last value. The setters give
 * changed copies.
 */
public class PathInfo implements Cloneable
{
  /**
   * setColor replaces only the first of these four colours.
   */
  private Color color, color2, color3, color4;
  private ColorPolicy colorPolicy = ColorPolicy.SOLID;
  private Double gradientCenter;
  private ShadeType shadeType = ShadeType.NONE;
  private float strokeWidth = 1;
  private float[] dash;
  private boolean showPath = true, showPoints;
  private PointType pointType = PointType.DOT;
  private Size pointSize = Size.SMALL;
  private int maxPoints;
  private boolean showAllPoints = true, enabled = true, continuous = true, showAsBars;
  private int barCenter;
  private Integer fixedWidth;
  private boolean showTag, showTagValue;
  private String tag;
  private Font tagFont;
  private Color tagTextColor, tagBgColor;

  /**
   * Sets only the colour part; the other fields keep their initial values until the calling
   * constructor overwrites them.
   */
  private PathInfo(Color c1, Color c2, Color c3, Color c4, ColorPolicy cp, Double gc, ShadeType st)
  {
    color = c1;
    color2 = c2;
    color3 = c3;
    color4 = c4;
    colorPolicy = cp;
    gradientCenter = gc;
    shadeType = st;
  }

  /** A path with every part given. */
  public PathInfo(Color c1, Color c2, Color c3, Color c4, ColorPolicy cp, Double gc, ShadeType st, float width, float[] dash,
      boolean showPath, boolean showPoints, PointType pointType, Size pointSize, int maxPoints, boolean showAllPoints, boolean enabled,
      boolean continuous, boolean bars, int barCenter, Integer fixedWidth, boolean showTag, boolean showTagValue, String tag, Font tagFont,
      Color tagFg, Color tagBg)
  {
    // Every field the private constructor leaves is assigned below, so a path built here takes
    // each value from the arguments rather than from the field initialisers.
    this(c1, c2, c3, c4, cp, gc, st);
    strokeWidth = width;
    this.dash = dash;
    this.showPath = showPath;
    this.showPoints = showPoints;
    this.pointType = pointType;
    this.pointSize = pointSize;
    this.maxPoints = maxPoints;
    this.showAllPoints = showAllPoints;
    this.enabled = enabled;
    this.continuous = continuous;
    showAsBars = bars;
    this.barCenter = barCenter;
    this.fixedWidth = fixedWidth;
    this.showTag = showTag;
    this.showTagValue = showTagValue;
    this.tag = tag;
    this.tagFont = tagFont;
    tagTextColor = tagFg;
    tagBgColor = tagBg;
  }

  /** A line without points. */
  public PathInfo(Color c1, Color c2, Color c3, Color c4, ColorPolicy cp, Double gc, ShadeType st, float width, float[] dash, int maxPoints,
      boolean showAllPoints, boolean enabled, boolean continuous, boolean bars, int barCenter, Integer fixedWidth)
  {
    // Line only: showPath is true and showPoints false, the point style is fixed at DOT and SMALL,
    // and the tag is off with no text, font or colours.
    this(c1, c2, c3, c4, cp, gc, st, width, dash, true, false, PointType.DOT, Size.SMALL, maxPoints, showAllPoints, enabled, continuous, bars,
        barCenter, fixedWidth, false, false, null, null, null, null);
  }

  /** Points without a line. */
  public PathInfo(Color c1, Color c2, Color c3, Color c4, ColorPolicy cp, Double gc, ShadeType st, PointType pointType, Size pointSize,
      int maxPoints, boolean showAllPoints, boolean enabled, boolean continuous, boolean bars, int barCenter, Integer fixedWidth)
  {
    // Points only: the stroke is fixed at width 1 with no dash, showPath is false, and the tag is
    // off.
    this(c1, c2, c3, c4, cp, gc, st, 1f, null, false, true, pointType, pointSize, maxPoints, showAllPoints, enabled, continuous, bars,
        barCenter, fixedWidth, false, false, null, null, null, null);
  }

  /** A line with points. */
  public PathInfo(Color c1, Color c2, Color c3, Color c4, ColorPolicy cp, Double gc, ShadeType st, float width, float[] dash,
      PointType pointType, Size pointSize, int maxPoints, boolean showAllPoints, boolean enabled, boolean continuous, boolean bars,
      int barCenter, Integer fixedWidth)
  {
    // Line and points: both flags are true and the tag is off.
    this(c1, c2, c3, c4, cp, gc, st, width, dash, true, true, pointType, pointSize, maxPoints, showAllPoints, enabled, continuous, bars,
        barCenter, fixedWidth, false, false, null, null, null, null);
  }

  public Color getColor() { return color; }
  public Color getColor2() { return color2; }
  public Color getColor3() { return color3; }
  public Color getColor4() { return color4; }
  public ColorPolicy getColorPolicy() { return colorPolicy; }
  public Double getGradientCenter() { return gradientCenter; }
  public ShadeType getShadeType() { return shadeType; }
  public float getStrokeWidth() { return strokeWidth; }
  public float[] getDash() { return dash; }
  public boolean isShowPath() { return showPath; }
  public boolean isShowPoints() { return showPoints; }
  public PointType getPointType() { return pointType; }
  public Size getPointSize() { return pointSize; }
  public int getMaxPoints() { return maxPoints; }
  public boolean isShowAllPoints() { return showAllPoints; }
  public boolean isEnabled() { return enabled; }
  public boolean isContinuous() { return continuous; }
  public boolean isShowAsBars() { return showAsBars; }
  public int getBarCenter() { return barCenter; }
  public Integer getFixedWidth() { return fixedWidth; }
  public boolean isShowTag() { return showTag; }
  public boolean isShowTagValue() { return showTagValue; }
  public String getTag() { return tag; }
  public Font getTagFont() { return tagFont; }
  public Color getTagTextColor() { return tagTextColor; }
  public Color getTagBgColor() { return tagBgColor; }

  /** A copy drawn in the colour. */
  public PathInfo setColor(Color c)
  {
    // E.g. p.setColor(Color.RED) returns a copy whose first colour is red. p keeps its old colour,
    // and p.equals(result) is false unless p was already red.
    PathInfo p = copy();
    p.color = c;
    return p;
  }

  /** A copy drawn at the width. */
  public PathInfo setWidth(float w)
  {
    PathInfo p = copy();
    // E.g. p.setWidth(2f) returns a copy with stroke width 2, while p keeps its own width.
    p.strokeWidth = w;
    return p;
  }

  /** A copy drawn with the dash. */
  public PathInfo setDash(float[] d)
  {
    PathInfo p = copy();
    // The array is stored as given, so the copy and the caller share it.
    p.dash = d;
    return p;
  }

  private PathInfo copy()
  {
    // Object.clone copies each field as it stands, so the clone shares the dash array, fonts and
    // colours with the original. Because the class implements Cloneable, the checked exception
    // does not occur; it is rethrown unchecked only so the method compiles.
    try { return (PathInfo) super.clone(); }
    catch (CloneNotSupportedException ex) { throw new IllegalStateException(ex); }
  }

  @Override
  public boolean equals(Object o)
  {
    // The pattern test rejects null and other types before any field is read.
    if (!(o instanceof PathInfo p)) return false;
    // Arrays are compared by content through Arrays.equals, and the boxed gradientCenter and
    // fixedWidth through Objects.equals, so two nulls count as equal.
    return Objects.equals(color, p.color) && Objects.equals(color2, p.color2) && Objects.equals(color3, p.color3) && Objects.equals(color4, p.color4)
        && colorPolicy == p.colorPolicy && Objects.equals(gradientCenter, p.gradientCenter) && shadeType == p.shadeType
        && strokeWidth == p.strokeWidth && java.util.Arrays.equals(dash, p.dash) && showPath == p.showPath && showPoints == p.showPoints
        && pointType == p.pointType && pointSize == p.pointSize && maxPoints == p.maxPoints && showAllPoints == p.showAllPoints
        && enabled == p.enabled && continuous == p.continuous && showAsBars == p.showAsBars && barCenter == p.barCenter
        && Objects.equals(fixedWidth, p.fixedWidth) && showTag == p.showTag && showTagValue == p.showTagValue && Objects.equals(tag, p.tag)
        && Objects.equals(tagFont, p.tagFont) && Objects.equals(tagTextColor, p.tagTextColor) && Objects.equals(tagBgColor, p.tagBgColor);
  }

  /**
   * Hashes only four of the fields that equals compares, so equal paths still get equal hashes.
   */
  @Override
  public int hashCode() { return Objects.hash(color, strokeWidth, showPath, enabled); }
}
