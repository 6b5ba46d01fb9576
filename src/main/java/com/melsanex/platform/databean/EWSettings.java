package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums;

import java.util.Map;

import styles.RatioLineStyle;

/** The Elliott wave analysis: lines, ratio lines and labels, the analysis limits and the wave degrees. */
public class EWSettings extends Settings
{
  private static final Definition definition = new Definition() {
    @Override
    protected void doMapping()
    {
      map("lines", true);
      map("waveLabelLocation", Enums.WaveLabelLocation.class);
      map("ratioLine", new RatioLineStyle());
      map("minPixelsPerWave", 10);
      map("analyzeMinBars", 100);
      map("analyzeMaxBars", 5000);
    }
  };

  @Override
  protected Definition getDefinition() { return definition; }

  /** The descriptor of each wave degree, in the order given. */
  public void setDegrees(Map<Enums.WaveDegree, DegreeDescriptor> degrees) { set("degrees", degrees); }

  // ---- as charts read them ----

  public boolean isShowLines() { return is("lines"); }
  public boolean isShowWaveLines() { return is("lines"); }
  public boolean isShowFuturePoints() { return !Boolean.FALSE.equals(get("futurePoints")); }

  /** Where wave ratio labels go; TOP_BOTTOM when none is set. */
  public Enums.WaveLabelLocation getWaveLabelLocation()
  {
    Object o = get("waveLabelLocation");
    return o instanceof Enums.WaveLabelLocation l && (l == Enums.WaveLabelLocation.TOP_BOTTOM || l == Enums.WaveLabelLocation.RIGHT) ? l : Enums.WaveLabelLocation.TOP_BOTTOM;
  }

  /** The wave ratio of the type and value the user set up, or null. */
  public app.drawing.FibRatio findWaveRatio(String type, double ratio)
  {
    Object list = get("waveRatios:" + type);
    if (!(list instanceof java.util.List<?> l)) return null;
    for (Object o : l) if (o instanceof app.drawing.FibRatio f && f.matchesRatio(ratio)) return f;
    return null;
  }
}
