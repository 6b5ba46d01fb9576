package com.melsanex.platform.ui.draw;

/** Where a chart is shown: on the screen or in a saved image. */
public enum ViewType
{
  SCREEN, IMAGE
}
