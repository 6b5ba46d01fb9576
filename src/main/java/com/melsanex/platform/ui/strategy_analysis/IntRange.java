package com.melsanex.platform.ui.strategy_analysis;

import java.util.Objects;

/** The values an optimiser tries for a whole-number setting: min to max in steps. */
public class IntRange
{
  private final int min, max, step;

  public IntRange(int min, int max, int step)
  {
    this.min = min;
    this.max = max;
    this.step = step;
  }

  public int getMin() { return min; }
  public int getMax() { return max; }
  public int getStep() { return step; }

  public IntRange copy() { return new IntRange(min, max, step); }

  @Override
  public boolean equals(Object o) { return o instanceof IntRange r && r.min == min && r.max == max && r.step == step; }

  @Override
  public int hashCode() { return Objects.hash(min, max, step); }
}
