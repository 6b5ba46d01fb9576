package com.melsanex.platform.ui.draw.component.graph;

import styles.RatioLineStyle;

/** A vertical line of the chart at a time, drawn in its style; lines sort by x. */
class GridLine implements Comparable<GridLine>
{
  final RatioLineStyle style;
  int x;
  final long time;

  GridLine(RatioLineStyle style, int x, long time)
  {
    this.style = style;
    this.x = x;
    this.time = time;
  }

  @Override
  public int compareTo(GridLine o) { return Integer.compare(x, o.x); }
}
