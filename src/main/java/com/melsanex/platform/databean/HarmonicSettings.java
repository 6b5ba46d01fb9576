/*
 * Declares the harmonic drawing defaults in one static Definition shared by every instance and
 * handed to the Settings base by getDefinition.
 */
package com.melsanex.platform.databean;

import java.awt.Color;

import styles.RatioLineStyle;

/** The harmonic pattern drawings: lines, ratio lines, fills and fonts. */
public class HarmonicSettings extends Settings
{
  private static final Definition definition = new Definition() {
    @Override
    protected void doMapping()
    {
      map("lines", true);
      map("minPixelsPerLine", 10);
      // The four fills give only their type, Color, where the entries around them give a default
      // value.
      map("ratio1Fill", Color.class);
      map("ratio2Fill", Color.class);
      map("ratio3Fill", Color.class);
      map("regionFill", Color.class);
      map("line", new RatioLineStyle());
      map("ratioLine", new RatioLineStyle());
    }
  };

  @Override
  protected Definition getDefinition() { return definition; }
}
