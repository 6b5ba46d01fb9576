package com.melsanex.platform.common;

import java.awt.BasicStroke;

/** The strokes of axis, grid and separator lines. */
public class AxisStrokes
{
  public static final BasicStroke SOLID_LINE = new BasicStroke(1f);
  public static final BasicStroke SOLID_LINE_2PT = new BasicStroke(2f);

  public static final BasicStroke GRID_LINE = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 1f, 3f }, 0f);
  public static final BasicStroke DASH_LINE_1 = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 4f, 4f }, 0f);
  public static final BasicStroke DASH_LINE_2 = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 2f, 2f }, 0f);
  /** The vertical line of a ratio's range, between its arrows. */
  public static final BasicStroke RATIO_LINE = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 3f, 3f }, 0f);
  /** The ticks at the ends of a ratio's range. */
  public static final BasicStroke RATIO_TOP_LINE = new BasicStroke(1.5f);
  /** The legs of a wave or ratio drawing while selected, when they are otherwise hidden. */
  public static final BasicStroke WAVE_LINE_SELECTED = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 5f, 3f }, 0f);
}
