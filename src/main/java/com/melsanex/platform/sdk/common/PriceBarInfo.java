/*
 * Holds a price-bar drawing style in fields that only its two constructors write; the longer
 * constructor starts from the shorter. Equality compares every field, arrays by content and
 * nullable objects with Objects.equals, and the hash uses a subset of those fields.
 */
package com.melsanex.platform.sdk.common;

import com.melsanex.platform.sdk.common.Enums.BarInput;
import com.melsanex.platform.sdk.common.Enums.ColorPolicy;
import com.melsanex.platform.sdk.common.Enums.PriceBarType;

import java.awt.Color;
import java.awt.Font;
import java.util.Objects;

/** How a study draws price bars: their type and input, line colours, width and dash, and a tag. */
public class PriceBarInfo
{
  private PriceBarType type;
  private BarInput barInput;
  private Integer fixedWidth;
  private Color lineColor, lineColor2;
  /**
   * SOLID here and the width 1 below hold only for the three-argument constructor; the full one
   * overwrites both, colorPolicy possibly with null.
   */
  private ColorPolicy colorPolicy = ColorPolicy.SOLID;
  private Double gradientCenter;
  private float lineWidth = 1;
  private float[] lineDash;
  private boolean enabled, showTag, showTagValue;
  private String tag;
  private Font tagFont;
  private Color tagTextColor, tagBgColor;

  /**
   * Leaves the line colours, fixed width, gradient centre and dash null and every tag field null
   * or false.
   */
  public PriceBarInfo(PriceBarType type, BarInput input, boolean enabled)
  {
    this.type = type;
    barInput = input;
    this.enabled = enabled;
  }

  public PriceBarInfo(PriceBarType type, BarInput input, Integer fixedWidth, Color lc, Color lc2, ColorPolicy cp, Double gc, float lw,
      float[] ld, boolean enabled, boolean showTag, boolean showTagValue, String tag, Font tagFont, Color tagFg, Color tagBg)
  {
    // Runs the short constructor first so that type, input and enabled are set in one place.
    this(type, input, enabled);
    this.fixedWidth = fixedWidth;
    lineColor = lc;
    lineColor2 = lc2;
    colorPolicy = cp;
    gradientCenter = gc;
    lineWidth = lw;
    // The dash array is kept as passed, so it is shared with the caller.
    lineDash = ld;
    this.showTag = showTag;
    this.showTagValue = showTagValue;
    this.tag = tag;
    this.tagFont = tagFont;
    tagTextColor = tagFg;
    tagBgColor = tagBg;
  }

  public PriceBarType getType() { return type; }
  public BarInput getBarInput() { return barInput; }
  public Integer getFixedWidth() { return fixedWidth; }
  public Color getLineColor() { return lineColor; }
  public Color getLineColor2() { return lineColor2; }
  public ColorPolicy getColorPolicy() { return colorPolicy; }
  public Double getGradientCenter() { return gradientCenter; }
  public float getLineWidth() { return lineWidth; }
  public float[] getLineDash() { return lineDash; }
  public boolean isEnabled() { return enabled; }
  public boolean isShowTag() { return showTag; }
  public boolean isShowTagValue() { return showTagValue; }
  public String getTag() { return tag; }
  public Font getTagFont() { return tagFont; }
  public Color getTagTextColor() { return tagTextColor; }
  public Color getTagBgColor() { return tagBgColor; }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof PriceBarInfo p && type == p.type && barInput == p.barInput && enabled == p.enabled && Objects.equals(lineColor, p.lineColor)
        && Objects.equals(lineColor2, p.lineColor2) && lineWidth == p.lineWidth && java.util.Arrays.equals(lineDash, p.lineDash)
        && colorPolicy == p.colorPolicy && Objects.equals(fixedWidth, p.fixedWidth) && showTag == p.showTag && Objects.equals(tag, p.tag)
        && Objects.equals(gradientCenter, p.gradientCenter) && showTagValue == p.showTagValue && Objects.equals(tagFont, p.tagFont)
        && Objects.equals(tagTextColor, p.tagTextColor) && Objects.equals(tagBgColor, p.tagBgColor);
  }

  /**
   * Uses only type, barInput and enabled, all of which equals also compares, so equal bars hash
   * alike.
   */
  @Override
  public int hashCode() { return Objects.hash(type, barInput, enabled); }
}
