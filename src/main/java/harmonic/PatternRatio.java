/*
 * Formats one ratio for a pattern point: the absolute price distance from the point to second (or
 * to third when given) divided by the distance from first to second, as a percent followed by the
 * label.
 */
package harmonic;

import com.melsanex.common.Util;

public class PatternRatio
{
  public PatternRatio(PatternPoint pattern, String label, chart.ChartPoint p1, chart.ChartPoint p2)
  {
    this.pattern = pattern;
    this.label = label;
    first = p1;
    second = p2;
  }

  public PatternRatio(PatternPoint pattern, String label, chart.ChartPoint p1, chart.ChartPoint p2, chart.ChartPoint p3)
  {
    this.pattern = pattern;
    this.label = label;
    first = p1;
    second = p2;
    third = p3;
  }

  public String getRatioText()
  {
    double legTotal = Math.abs(second.getValue(pattern.getGraph())-first.getValue(pattern.getGraph()));
    double legCurrent;
    if (third == null)
    {
      legCurrent = Math.abs(pattern.getValue()-second.getValue(pattern.getGraph()));
    }
    else
    {
      legCurrent = Math.abs(pattern.getValue()-third.getValue(pattern.getGraph()));
    }
    // For example, first 100, second 50 and a point at 81 give 31 / 50 = 0.62.
    double ratio = legCurrent/legTotal;
    return Util.formatPercent(ratio, 1)+" "+label;
  }

  chart.ChartPoint first, second, third;
  String label;
  final PatternPoint pattern;
}
