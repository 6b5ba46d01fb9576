package com.melsanex.platform.databean;

import com.melsanex.common.Util;
import com.melsanex.platform.common.ConfigSource;
import com.melsanex.platform.common.Enums.AlertInput;
import com.melsanex.platform.common.Enums.AlertOperator;
import com.melsanex.platform.service.TickType;
import com.melsanex.platform.ui.draw.Graph;

import java.util.List;

import org.json.JSONObject;

/**
 * One condition of an alert: an input (a ticker value named by an AlertInput, or a chart input by
 * its key) crossing a target (a fixed value, or another input when useTargetInput is set).
 */
public class AlertCondition implements ConfigSource
{
  private String input;
  private AlertOperator operator = AlertOperator.CROSSES;
  private double targetValue;
  private String targetOption;
  private String targetInput;
  private boolean useTargetInput;

  /** The input crossing a fixed value. */
  public AlertCondition(String input, double targetValue)
  {
    this.input = input;
    this.targetValue = targetValue;
  }

  public AlertCondition(String input, AlertOperator operator, double targetValue, String targetOption, String targetInput, boolean useTargetInput)
  {
    this.input = input;
    this.operator = operator;
    this.targetValue = targetValue;
    this.targetOption = targetOption;
    this.targetInput = targetInput;
    this.useTargetInput = useTargetInput;
  }

  public AlertCondition(JSONObject json) { fromJSON(json); }

  public String getInput() { return input; }
  public void setInput(String input) { this.input = input; }
  public String getTargetInput() { return targetInput; }
  public void setTargetInput(String targetInput) { this.targetInput = targetInput; }
  public String getTargetOption() { return targetOption; }
  public AlertOperator getOperator() { return operator; }
  public boolean isUseTargetInput() { return useTargetInput; }

  /** The ticker value the input names, or null for a chart input. */
  public AlertInput getInputAI() { return AlertInput.read(input); }

  /** The ticker value the target names, or null when the target is a fixed value or a chart input. */
  public AlertInput getTargetInputAI() { return useTargetInput ? AlertInput.read(targetInput) : null; }

  /**
   * True when the input crossed the target: the newest earlier input value (prevValues, newest
   * first) was on or beyond the earlier target (previousTarget), and the input is now past the
   * target. No earlier value, no cross.
   */
  public boolean eval(double value, List prevValues, double target, double previousTarget)
  {
    if (Util.isEmpty(prevValues)) return false;
    double prev = Util.toDouble(prevValues.get(0));
    boolean above = value > target && prev <= previousTarget;
    boolean below = value < target && prev >= previousTarget;
    switch (operator)
    {
      case CROSSES_ABOVE: return above;
      case CROSSES_BELOW: return below;
      default: return above || below;
    }
  }

  /** True when the alert's input is now on the side of the target the condition asks for. */
  public boolean eval(Alert alert)
  {
    Double value = computeInputValue(alert), target = computeTargetValue(alert);
    if (value == null || target == null) return false;
    switch (operator)
    {
      case CROSSES_ABOVE: return value > target;
      case CROSSES_BELOW: return value < target;
      default: return value.doubleValue() != target.doubleValue();
    }
  }

  /** The input's current value: from the alert's ticker, or the latest value on its chart; null when there is none. */
  public Double computeInputValue(Alert alert) { return valueOf(alert, getInputAI(), input); }

  /** The target's current value: the other input's, or the fixed value. */
  public Double computeTargetValue(Alert alert)
  {
    if (!useTargetInput) return targetValue;
    return valueOf(alert, getTargetInputAI(), targetInput);
  }

  private static Double valueOf(Alert alert, AlertInput ai, String key)
  {
    if (ai != null)
    {
      Ticker t = alert.getTicker();
      if (!(t instanceof LiveTicker lt)) return null;
      double v = lt.get(TickType.valueOf(ai.getTickerProperty()));
      return Double.isNaN(v) ? null : v;
    }
    Graph graph = alert.getGraph();
    if (graph == null) return null;
    Object v = graph.getLatestValue(key);
    return v == null ? null : Util.toDouble(v);
  }

  /** The index of the bar of the input's latest value on the graph. */
  public int getIndex(Graph graph, String key) { return graph.indexOfInput(key); }

  @Override
  public List getNVPs()
  {
    return Util.list(nvp("input", input), nvp("condition", operator), nvp("targetValue", targetValue), nvp("targetOption", targetOption),
        nvp("targetInput", targetInput), nvp("useTargetInput", useTargetInput, false));
  }

  @Override
  public void fromJSON(JSONObject json)
  {
    input = json.str("input");
    try { operator = AlertOperator.valueOf(json.str("condition")); }
    catch (Exception ex) { operator = AlertOperator.CROSSES; }
    targetValue = json.getDouble("targetValue");
    targetOption = json.str("targetOption");
    targetInput = json.str("targetInput");
    useTargetInput = json.is("useTargetInput", false);
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof AlertCondition c && Util.compare(input, c.input) && operator == c.operator && targetValue == c.targetValue
        && Util.compare(targetOption, c.targetOption) && Util.compare(targetInput, c.targetInput) && useTargetInput == c.useTargetInput;
  }

  @Override
  public int hashCode() { return java.util.Objects.hash(input, operator, targetValue); }
}
