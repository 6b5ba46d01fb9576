package com.melsanex.platform.ui.draw.component.graph;

/**
 * A label of the time axis at a time: its x (without the axis offset), and the left and right
 * ends of the space it takes with the axis spacing around the text.
 */
class TickMark
{
  long time;
  String label;
  int x, left, right;
  private final int width;

  TickMark(long time, String label, int x, int width, TimeAxis axis)
  {
    this.time = time;
    this.label = label;
    this.width = width;
    place(x, axis);
  }

  private void place(int x, TimeAxis axis)
  {
    int pad = axis.settings.getAxisSpacing() / 2;
    this.x = x;
    left = x - width / 2 - pad;
    right = x + width / 2 + pad;
  }

  /** Moves the mark to where its time is on the axis now. */
  void updatePosition(TimeAxis axis) { place((int) (axis.timeToIndex(time) - axis.getOffset()), axis); }
}
