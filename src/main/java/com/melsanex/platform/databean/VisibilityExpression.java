package com.melsanex.platform.databean;

import com.melsanex.platform.common.ConfigSource;
import com.melsanex.platform.common.Enums.Visibility;
import com.melsanex.platform.sdk.common.BarSize;

import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * A rule for the bar sizes a drawing or study shows at: at one bar size (EQUALS), from it up (GTE),
 * up to it (LTE); barSize2 bounds a range where the rule has two sizes. Kept as JSON
 * {"operation", "barSize", "barSize2"}.
 */
public class VisibilityExpression implements ConfigSource
{
  private Visibility operation = Visibility.ALL;
  private BarSize barSize, barSize2;

  public VisibilityExpression(Visibility operation, BarSize barSize, BarSize barSize2)
  {
    this.operation = operation;
    this.barSize = barSize;
    this.barSize2 = barSize2;
  }

  /** An expression read from a JSON list entry; an expression given is copied. */
  public VisibilityExpression(Object o)
  {
    if (o instanceof VisibilityExpression v)
    {
      operation = v.operation;
      barSize = v.barSize;
      barSize2 = v.barSize2;
    }
    else if (o instanceof JSONObject json) fromJSON(json);
  }

  public VisibilityExpression(JSONObject json) { fromJSON(json); }

  public Visibility getOperation() { return operation; }
  public BarSize getBarSize() { return barSize; }
  public BarSize getBarSize2() { return barSize2; }

  /** True when a chart of the bar size shows the component: at any size (ALL), at this size (EQUALS), at it or above (GTE), at it or below (LTE). */
  public boolean isVisible(BarSize current)
  {
    if (operation == null || operation == Visibility.ALL || barSize == null || current == null) return true;
    int c = current.compareTo(barSize);
    return operation == Visibility.EQUALS ? c == 0 : operation == Visibility.GTE ? c >= 0 : c <= 0;
  }

  @Override
  public List getNVPs()
  {
    return com.melsanex.common.Util.list(nvp("operation", operation), nvp("barSize", barSize), nvp("barSize2", barSize2));
  }

  @Override
  public void fromJSON(JSONObject json)
  {
    try { operation = Visibility.valueOf(json.str("operation")); }
    catch (RuntimeException ex) { operation = Visibility.ALL; }
    barSize = read(json.str("barSize"));
    barSize2 = read(json.str("barSize2"));
  }

  private static BarSize read(String s)
  {
    if (s == null || s.isBlank()) return null;
    try { return ConfigSource.parseBarSize(s); }
    catch (RuntimeException ex) { return null; }
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof VisibilityExpression v && operation == v.operation && Objects.equals(barSize, v.barSize) && Objects.equals(barSize2, v.barSize2);
  }

  @Override
  public int hashCode() { return Objects.hash(operation, barSize, barSize2); }
}
