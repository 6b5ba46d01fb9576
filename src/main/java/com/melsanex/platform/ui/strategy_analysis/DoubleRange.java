package com.melsanex.platform.ui.strategy_analysis;

import java.util.Objects;

/** The values an optimiser tries for a decimal setting: min to max in steps. */
public class DoubleRange
{
  private final double min, max, step;

  public DoubleRange(double min, double max, double step)
  {
    this.min = min;
    this.max = max;
    this.step = step;
  }

  public double getMin() { return min; }
  public double getMax() { return max; }
  public double getStep() { return step; }

  public DoubleRange copy() { return new DoubleRange(min, max, step); }

  @Override
  public boolean equals(Object o) { return o instanceof DoubleRange r && r.min == min && r.max == max && r.step == step; }

  @Override
  public int hashCode() { return Objects.hash(min, max, step); }
}
