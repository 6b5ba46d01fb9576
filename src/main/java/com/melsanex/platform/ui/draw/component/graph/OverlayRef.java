package com.melsanex.platform.ui.draw.component.graph;

import app.drawing.GuideSettings;

/** Something that shows a box on the time axis: its id, its look and its time (null to keep). */
public interface OverlayRef
{
  String getId();
  GuideSettings getSettings();
  Long getTime();
}
