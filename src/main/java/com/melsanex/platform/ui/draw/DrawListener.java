package com.melsanex.platform.ui.draw;

/** Told each time a chart has drawn itself. */
public interface DrawListener
{
  void drawn(DrawingPanel drawing);
}
