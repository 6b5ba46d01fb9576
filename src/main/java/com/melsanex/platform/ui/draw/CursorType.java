package com.melsanex.platform.ui.draw;

/** The chart tool the cursor stands for; figures may take part only under some. */
public enum CursorType
{
  SELECT, CROSSHAIR, DRAW
}
