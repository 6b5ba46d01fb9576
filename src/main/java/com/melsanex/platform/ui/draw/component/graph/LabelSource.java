package com.melsanex.platform.ui.draw.component.graph;

import app.drawing.GuideSettings;

import java.awt.Color;

/** Something that puts a label on a value axis (a DOM note on a chart), styled by its guide settings. */
public class LabelSource
{
  private final String name;
  private final GuideSettings guide = new GuideSettings();

  public LabelSource(String name, Color color, float width, float[] dash)
  {
    this.name = name;
    guide.setColor(color);
    guide.setLineWidth(width);
    guide.setDash(dash);
  }

  public String getName() { return name; }
  public GuideSettings getGuideSettings() { return guide; }
  public GuideSettings getGuide() { return guide; }

  public double getPrice() { return guide.getPrice(); }
  public void setPrice(float price) { guide.setPrice(price); }
}
