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
}
