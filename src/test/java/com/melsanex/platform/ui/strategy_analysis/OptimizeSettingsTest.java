/*
 * Checks that optimizer settings keep their values through a JSON round trip and through legacy
 * XML, and that a deep copy shares no value lists. The first test sets one candidate group of each
 * kind, writes JSON, reads it into a fresh object and compares both the whole objects and single
 * getters. The second test parses XML, then empties a list in the copy.
 */
package com.melsanex.platform.ui.strategy_analysis;

import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.Enums.OptimizeMetric;
import com.melsanex.platform.common.Enums.Optimizer;
import com.melsanex.platform.sdk.common.Enums.BarInput;
import com.melsanex.platform.sdk.common.Enums.MAMethod;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class OptimizeSettingsTest
{
  @Test
  void everyGroupOfCandidateValuesSurvivesAJsonRoundTrip()
  {
    OptimizeSettings s = new OptimizeSettings();
    s.setOptimizer(Optimizer.GENETIC);
    s.setPopulationSize(40);
    s.setMutationProbability(.3);
    s.setInputValues("input", List.of(BarInput.CLOSE, BarInput.HIGH));
    s.setMethodValues("method", List.of(MAMethod.EMA));
    s.setBoolValues("flag", List.of(true, false));
    s.setDoubleRange("factor", new DoubleRange(1, 3, .5));
    s.setIntRange("period", new IntRange(10, 50, 5));

    OptimizeSettings read = new OptimizeSettings();
    // The string from toJSON is parsed into a JSONObject, which fromJSON reads.
    read.fromJSON(new JSONObject(s.toJSON()));
    assertEquals(s, read);
    assertEquals(List.of(BarInput.CLOSE, BarInput.HIGH), read.getInputValues("input"));
    assertEquals(Optimizer.GENETIC, read.getOptimizer());
    assertEquals(40, read.getPopulationSize());
    assertEquals(.3, read.getMutationProbability());
  }

  @Test
  void legacyXmlAddsToTheValuesAndACopyIsIndependent()
  {
    OptimizeSettings s = new OptimizeSettings();
    s.readXml(XmlUtil.parseElement("<opt_settings metric=\"NET_PROFIT\" max_results=\"5\"><inputs><input name=\"in\" values=\"OPEN,LOW\"/></inputs>"
        + "<int_values><int_value name=\"len\" min=\"1\" max=\"9\" step=\"2\"/></int_values></opt_settings>"));
    assertEquals(OptimizeMetric.NET_PROFIT, s.getMetric());
    assertEquals(5, s.getMaxResults());
    assertEquals(List.of(BarInput.OPEN, BarInput.LOW), s.getInputValues("in"));
    // The range's min 1, max 9 and step 2 come from the element's attributes.
    assertEquals(new IntRange(1, 9, 2), s.getIntRange("len"));

    OptimizeSettings copy = s.deepCopy();
    // Emptying the copy's list must leave the original's two values in place.
    copy.getInputValues("in").clear();
    assertEquals(2, s.getInputValues("in").size());
  }
}
