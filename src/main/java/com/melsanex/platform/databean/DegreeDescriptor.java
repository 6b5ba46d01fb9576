package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.WaveDegree;

import java.awt.Color;
import java.awt.Font;

/** How the waves of one degree are drawn: line width, dash and colour, label font and colour. */
public class DegreeDescriptor extends Settings
{
  private final WaveDegree degree;

  public DegreeDescriptor(WaveDegree degree) { this.degree = degree; }

  public WaveDegree getDegree() { return degree; }

  public void setLineUseFontColor(boolean b) { set("lineUseFontColor", b); }
  public void setLineWidth(float width) { set("lineWidth", width); }
  public void setLineDash(float[] dash) { set("lineDash", dash); }
  public void setFont(Font font) { set("font", font); }
  public void setFontColor(Color color) { set("fontColor", color); }
  public void setLineColor(Color color) { set("lineColor", color); }
}
