/*
 * Holds one rule that compares a study's exported value at a chosen bar, using an operator,
 * against either a fixed value or, in relative mode, a second study value or a bar input of the
 * first series. fromJSON and read rebuild a condition from JSON keys or XML attributes: they
 * resolve study names by matching toString against a supplied list of StudyEntry objects and
 * return null when any required part fails to resolve. getNVPs writes the same keys back out. Both
 * evaluate methods pull current and previous values from DataSeries and apply the operator, and
 * the toString forms render the rule, one of them with the live values appended.
 */
package com.melsanex.platform.databean;

import com.melsanex.common.Util;
import com.melsanex.common.util.JsonUtil;
import com.melsanex.common.util.NameValuePairs;
import com.melsanex.platform.common.Enums.Operator;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Enums.BarInput;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;

import studies.StudyEntry;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class StudyCondition implements JsonUtil, NameValuePairs
{
  @Override
  public StudyCondition clone()
  {
    try
    {
      // super.clone() copies fields shallowly, so the two study entries are replaced with their
      // own copies while descriptors, value and operator stay shared by reference.
      StudyCondition c = (StudyCondition)super.clone();
      c.study = (study == null ? null : study.copy());
      c.study2 = (study2 == null ? null : study2.copy());
      return c;
    }
    catch (Exception e)
    {}
    // Reached only when cloning throws, so callers get null instead of an exception.
    return null;
  }

  public boolean usesStudy(StudyEntry se)
  {
    // Compares references rather than using equals, so an entry copied by clone() does not count
    // as used by the original.
    return (study == se || study2 == se);
  }

  public Object getValue()
  {
    return value;
  }

  public void setValue(Object value)
  {
    this.value = value;
  }

  public Operator getOperator()
  {
    return operator;
  }

  public void setOperator(Operator operator)
  {
    this.operator = operator;
  }

  public ValueDescriptor getVariable()
  {
    return variable;
  }

  public void setVariable(ValueDescriptor variable)
  {
    this.variable = variable;
  }

  public StudyEntry getStudy()
  {
    return study;
  }

  public void setStudy(StudyEntry study)
  {
    this.study = study;
  }

  public StudyEntry getStudy2()
  {
    return study2;
  }

  public void setStudy2(StudyEntry study2)
  {
    this.study2 = study2;
  }

  public boolean isRelativeComparison()
  {
    return relativeComparison;
  }

  public void setRelativeComparison(boolean isRelative)
  {
    this.relativeComparison = isRelative;
  }

  public ValueDescriptor getVariable2()
  {
    return variable2;
  }

  public void setVariable2(ValueDescriptor variable2)
  {
    this.variable2 = variable2;
    // Setting a second variable clears barInput2 (and setBarInput2 does the reverse), so at most
    // one second operand is set through these setters.
    if (variable2 != null) barInput2 = null;
  }

  public BarInput getBarInput2()
  {
    return barInput2;
  }

  public void setBarInput2(BarInput barInput2)
  {
    this.barInput2 = barInput2;
    if (barInput2 != null) variable2 = null;
  }

  public boolean isLatestBar()
  {
    return latestBar;
  }

  public void setLatestBar(boolean latestBar)
  {
    this.latestBar = latestBar;
  }

  public int getBarIndex()
  {
    return barIndex;
  }

  public void setBarIndex(int barIndex)
  {
    this.barIndex = barIndex;
  }

  public boolean isLatestBar2()
  {
    return latestBar2;
  }

  public void setLatestBar2(boolean latestBar2)
  {
    this.latestBar2 = latestBar2;
  }

  public int getBarIndex2()
  {
    return barIndex2;
  }

  public void setBarIndex2(int barIndex2)
  {
    this.barIndex2 = barIndex2;
  }

  // Two series match when they share bar size and instrument key
  private boolean compare(DataSeries s1, DataSeries s2)
  {
    if (!Util.compare(s1.getBarSize(), s2.getBarSize())) return false;
    // Instruments must be Ticker instances for the key comparison to run.
    Ticker t1 = (Ticker)s1.getInstrument();
    Ticker t2 = (Ticker)s2.getInstrument();
    return Util.compare(t1.getKey(), t2.getKey());
  }

  public boolean evaluate(Map data, int offset, DataSeries baseSeries)
  {
    // The data map is keyed by each study entry's getStudy() object, and offset counts bars back
    // from the end of baseSeries.
    if (Util.isEmpty(data)) return false;
    DataSeries series1 = (DataSeries)data.get(study.getStudy());
    if (series1 == null)
    {
      Util.log.warning("StudyCondition::evaluate() study data is missing!");
      return false;
    }
    // For example, with baseSeries size 100, offset 0, latestBar false and barIndex 1, index1 is
    // 98. When series1 differs in bar size or instrument, that index is mapped onto series1
    // through the start time of base bar 98.
    int index1 = baseSeries.size()-1-offset;
    if (!latestBar) index1 -= barIndex;
    if (!compare(series1, baseSeries))
      index1 = series1.findIndex(baseSeries.getStartTime(index1));

    Object o1 = series1.getValue(index1, variable.getKey());
    Object previous1 = series1.getValue(index1-1, variable.getKey());
    // A null value on a bar that is still forming shifts both the current and previous reads back
    // one bar, so the comparison uses the last completed values.
    if (o1 == null && !series1.isBarComplete(index1))
    {
      o1 = series1.getValue(index1-1, variable.getKey());
      previous1 = series1.getValue(index1-2, variable.getKey());
    }
    // In fixed-value mode the previous value is also the constant, so the crossing operators test
    // the series against a flat level.
    Object o2 = value;
    Object previous2 = this.value;
    if (relativeComparison)
    {
      if (variable2 != null)
      {
        if (study2 == null)
        {
          Util.log.warning("StudyCondition::evaluate() study2 is missing!");
          return false;
        }
        DataSeries series2 = (DataSeries)data.get(study2.getStudy());
        if (series2 == null)
        {
          Util.log.warning("StudyCondition::evaluate() study2 data is missing!");
          return false;
        }
        int index2 = baseSeries.size()-1-offset;
        if (!latestBar2) index2 -= barIndex2;
        if (!compare(series2, baseSeries))
          index2 = series2.findIndex(baseSeries.getStartTime(index2));
        o2 = series2.getValue(index2, variable2.getKey());
        previous2 = series2.getValue(index2-1, variable2.getKey());
        // The step back past a forming bar is applied to the second series only when offset is 0.
        if (offset == 0 && o2 == null && !series2.isBarComplete(index2))
        {
          o2 = series2.getValue(index2-1, variable2.getKey());
          previous2 = series2.getValue(index2-2, variable2.getKey());
        }
      }
      else if (barInput2 != null)
      {
        // A bar input is read from series1 at index1, the same bar as the first operand, so
        // barIndex2 and latestBar2 do not affect it.
        o2 = series1.getDouble(index1, barInput2);
        previous2 = series1.getDouble(index1-1, barInput2);
      }
    }

    // EQUALS compares the raw objects, which lets choice and boolean values match without numeric
    // conversion.
    if (operator == Operator.EQUALS)
      return Util.compare(o1, o2);

    double v1 = Util.toDouble(o1);
    double v2 = Util.toDouble(o2);
    double previousV1 = Util.toDouble(previous1);
    double previousV2 = Util.toDouble(previous2);
    switch (operator)
    {
      case GT:
        return (v1 > v2);
      case GTE:
        return (v1 >= v2);
      case LT:
        return (v1 < v2);
      case LTE:
        return (v1 <= v2);
      case CROSSES:
        // The current bar needs a strict inequality and the previous bar allows equality. For
        // example, previous 10 vs 12 and current 13 vs 12 is a cross, but current 12 vs 12 is not.
        if (v1 > v2 && previousV1 <= previousV2) return true;
        if (v1 < v2 && previousV1 >= previousV2) return true;
        return false;
      case CROSSES_ABOVE:
        if (v1 <= v2) return false;
        return (previousV1 <= previousV2);
      case CROSSES_BELOW:
        if (v1 >= v2) return false;
        return (previousV1 >= previousV2);
      default:
        Util.log.warning("StudyCondition::evaluate() unhandled operator: " + operator);
        return false;
    }
  }

  /**
   * Same rules as the map-based evaluate, but both operands come from this one series, indexed
   * from its own end with no offset and no realignment by start time.
   */
  public boolean evaluate(DataSeries series)
  {
    int index1 = series.size()-1;
    if (!latestBar) index1 -= barIndex;

    Object o1 = series.getValue(index1, variable.getKey());
    Object previous1 = series.getValue(index1-1, variable.getKey());
    if (o1 == null && !series.isBarComplete(index1))
    {
      o1 = series.getValue(index1-1, variable.getKey());
      previous1 = series.getValue(index1-2, variable.getKey());
    }
    Object o2 = value;
    Object previous2 = this.value;
    if (relativeComparison)
    {
      if (variable2 != null)
      {
        int index2 = series.size()-1;
        if (!latestBar2) index2 -= barIndex2;
        o2 = series.getValue(index2, variable2.getKey());
        previous2 = series.getValue(index2-1, variable2.getKey());
        if (o2 == null && !series.isBarComplete(index2))
        {
          o2 = series.getValue(index2-1, variable2.getKey());
          previous2 = series.getValue(index2-2, variable2.getKey());
        }
      }
      else if (barInput2 != null)
      {
        o2 = series.getDouble(index1, barInput2);
        previous2 = series.getDouble(index1-1, barInput2);
      }
    }

    if (operator == Operator.EQUALS)
      return Util.compare(o1, o2);

    double v1 = Util.toDouble(o1);
    double v2 = Util.toDouble(o2);
    double previousV1 = Util.toDouble(previous1);
    double previousV2 = Util.toDouble(previous2);
    switch (operator)
    {
      case GT:
        return (v1 > v2);
      case GTE:
        return (v1 >= v2);
      case LT:
        return (v1 < v2);
      case LTE:
        return (v1 <= v2);
      case CROSSES:
        if (v1 > v2 && previousV1 <= previousV2) return true;
        if (v1 < v2 && previousV1 >= previousV2) return true;
        return false;
      case CROSSES_ABOVE:
        if (v1 <= v2) return false;
        return (previousV1 <= previousV2);
      case CROSSES_BELOW:
        if (v1 >= v2) return false;
        return (previousV1 >= previousV2);
      default:
        Util.log.warning("StudyCondition::evaluate() unhandled operator: " + operator);
        return false;
    }
  }

  @Override
  public List getNVPs()
  {
    // Keys match those read by fromJSON, and the extra arguments for latest and relative match the
    // defaults fromJSON applies when those keys are absent.
    List list = Util.list(new String[] {
        stringPair("study", study.toString()),
        stringPair("var", variable.getKeyAsString()),
        pair("bar", barIndex),
        pair("latest", latestBar, true),
        pair("operator", operator),
        pair("relative", relativeComparison, false) });
    if (relativeComparison)
    {
      // A study2 entry is written with variable2's key; otherwise a bar input is written if one is
      // set.
      if (study2 != null)
        Util.add(list, new String[] {
          stringPair("study2", study2.toString()),
          stringPair("var2", variable2.getKeyAsString()) });
      else if (barInput2 != null)
        list.add(pair("barInput2", barInput2));
      // bar2 and latest2 are written for either kind of second operand.
      Util.add(list, new String[] {
        pair("bar2", barIndex2),
        pair("latest2", latestBar2) });
    }
    else
      list.add(stringPair("value", Util.toString(value)));
    return list;
  }

  public static StudyCondition fromJSON(JSONObject json, List studies)
  {
    StudyCondition sc = new StudyCondition();

    String s_study = json.str("study");

    StudyEntry entry = null;
    // Studies are matched by toString text, and the first match in list order wins.
    for (Iterator iter1 = studies.iterator(); iter1.hasNext();)
    {
      StudyEntry se = (StudyEntry)iter1.next();
      if (Util.compare(se.toString(), s_study))
      {
        entry = se;
        break;
      }
    }
    if (entry == null)
    {
      Util.log.warning("StudyCondition::fromJSON() study not found: " + s_study);
      Util.printStackTrace();
      return null;
    }
    sc.setStudy(entry);

    String varId = json.str("var");
    // The variable must be one of the values exported by the study's runtime descriptor; an
    // unknown id rejects the condition.
    ValueDescriptor vd = entry.getStudy().getRuntimeDescriptor().findExportedValue(varId);
    if (vd == null)
    {
      Util.log.warning("StudyCondition::fromJSON() varId not found: " + varId);
      return null;
    }
    sc.setVariable(vd);

    try
    {
      // An unknown or absent operator rejects the whole condition, as in read().
      sc.setOperator(Operator.valueOf(json.str("operator")));
    }
    catch (Exception e)
    {
      Util.log.warning("StudyCondition::fromJSON() invalid operator: " + json.str("operator"));
      return null;
    }
    // Absent "latest" defaults to true and absent "relative" to false, matching the field
    // initialisers.
    sc.setBarIndex(json.getInt("bar"));
    sc.setLatestBar(json.is("latest", true));
    sc.setRelativeComparison(json.is("relative", false));
    if (sc.isRelativeComparison())
    {
      sc.setBarIndex2(json.getInt("bar2"));
      sc.setLatestBar2(json.is("latest2"));
      String s_s2 = json.str("study2");
      if (Util.isEmpty(s_s2))
      {
        // An unrecognised bar input name is printed and skipped, which leaves the condition
        // relative but with no second operand.
        if (json.has("barInput2"))
         try { sc.setBarInput2(BarInput.valueOf(json.str("barInput2"))); }
         catch (Exception e) { e.printStackTrace(); }
      }
      else // use study for comparison
      {
        entry = null;
        for (Iterator iter1 = studies.iterator(); iter1.hasNext();)
        {
          StudyEntry se = (StudyEntry)iter1.next();
          if (Util.compare(se.toString(), s_s2))
          {
            entry = se;
            break;
          }
        }
        if (entry == null)
        {
          Util.log.warning("StudyCondition::fromJSON() study2 not found: " + s_s2);
          return null;
        }
        sc.setStudy2(entry);

        String var2Id = json.str("var2");
        // An empty var2 leaves study2 set with no variable2.
        if (!Util.isEmpty(var2Id))
        {
          vd = entry.getStudy().getRuntimeDescriptor().findExportedValue(var2Id);
          if (vd == null)
          {
            Util.log.warning("StudyCondition::fromJSON() var2 not found: " + var2Id);
            return null;
          }
          sc.setVariable2(vd);
        }
      }
    }
    else // compare to a fixed value
    {
      String valueStr = json.str("value");
      // The fixed value is parsed according to the first variable's type. Types not listed here
      // leave value null, and the check below then rejects the condition.
      switch (vd.getType())
      {
        case DOUBLE:
          sc.setValue(Util.toDouble(valueStr));
          break;
        case INTEGER:
          sc.setValue(Util.toInt(valueStr));
          break;
        case BOOLEAN:
          sc.setValue(Util.toBoolean(valueStr));
          break;
        case CHOICE:
          // Choices are matched by toString. The loop does not stop at a match, so if several
          // choices match, the last one is used.
          for (Object choice : vd.getChoices())
          {
            if (Util.compare(choice.toString(), valueStr))
            {
              sc.setValue(choice);
            }
          }
          break;
      }
      if (sc.getValue() == null)
      {
        Util.log.warning("StudyCondition::fromJSON() value not valid: " + valueStr);
        return null;
      }
    }
    return sc;
  }

  /**
   * Builds a condition from XML attributes in the same way as fromJSON. Here bar, latest,
   * relative, bar2 and latest2 are all parsed with Util conversions of the attribute text, without
   * the explicit defaults that fromJSON passes.
   */
  public static StudyCondition read(Element e, List studies)
  {
    StudyCondition sc = new StudyCondition();

    // DOM getAttribute returns an empty string rather than null for an absent attribute, which is
    // why the presence checks below use Util.isEmpty.
    String s_study = e.getAttribute("study");

    StudyEntry entry = null;
    for (Iterator iter1 = studies.iterator(); iter1.hasNext();)
    {
      StudyEntry se = (StudyEntry)iter1.next();
      if (Util.compare(se.toString(), s_study))
      {
        entry = se;
        break;
      }
    }
    if (entry == null)
    {
      Util.log.warning("StudyCondition::read() study not found: " + s_study);
      return null;
    }
    sc.setStudy(entry);

    String varId = e.getAttribute("var");
    ValueDescriptor vd = entry.getStudy().getRuntimeDescriptor().findExportedValue(varId);
    if (vd == null)
    {
      Util.log.warning("StudyCondition::read() varId not found: " + varId);
      return null;
    }
    sc.setVariable(vd);

    String operatorStr = e.getAttribute("operator");
    try
    {
      sc.setOperator(Operator.valueOf(operatorStr));
    }
    catch (Exception ex)
    {
      Util.log.warning("StudyCondition::read() invalid operator: " + operatorStr);
      return null;
    }
    sc.setBarIndex(Util.toInt(e.getAttribute("bar")));
    sc.setLatestBar(Util.toBoolean(e.getAttribute("latest")));
    sc.setRelativeComparison(Util.toBoolean(e.getAttribute("relative")));
    if (sc.isRelativeComparison())
    {
      sc.setBarIndex2(Util.toInt(e.getAttribute("bar2")));
      sc.setLatestBar2(Util.toBoolean(e.getAttribute("latest2")));
      String s_s2 = e.getAttribute("study2");
      if (Util.isEmpty(s_s2))
      {
        // A bar input is read only when its attribute is non-empty, and an invalid name is printed
        // and ignored.
        if (!Util.isEmpty(e.getAttribute("barInput2")))
          try { sc.setBarInput2(BarInput.valueOf(e.getAttribute("barInput2"))); }
          catch (Exception ex) { ex.printStackTrace(); }
      }
      else // use study for comparison
      {
        entry = null;
        for (Iterator iter1 = studies.iterator(); iter1.hasNext();)
        {
          StudyEntry se = (StudyEntry)iter1.next();
          if (Util.compare(se.toString(), s_s2))
          {
            entry = se;
            break;
          }
        }
        if (entry == null)
        {
          Util.log.warning("StudyCondition::read() study2 not found: " + s_s2);
          return null;
        }
        sc.setStudy2(entry);

        String var2Id = e.getAttribute("var2");
        if (!Util.isEmpty(var2Id))
        {
          vd = entry.getStudy().getRuntimeDescriptor().findExportedValue(var2Id);
          if (vd == null)
          {
            Util.log.warning("StudyCondition::read() var2 not found: " + var2Id);
            return null;
          }
          sc.setVariable2(vd);
        }
      }
    }
    else // compare to a fixed value
    {
      String valueStr = e.getAttribute("value");
      switch (vd.getType())
      {
        case DOUBLE:
          sc.setValue(Util.toDouble(valueStr));
          break;
        case INTEGER:
          sc.setValue(Util.toInt(valueStr));
          break;
        case BOOLEAN:
          sc.setValue(Util.toBoolean(valueStr));
          break;
        case CHOICE:
          for (Object choice : vd.getChoices())
          {
            if (Util.compare(choice.toString(), valueStr))
            {
              sc.setValue(choice);
            }
          }
          break;
      }
      // A CHOICE with no matching entry, or a type outside the switch, ends here with null.
      if (sc.getValue() == null)
      {
        Util.log.warning("StudyCondition::read() value not valid: " + valueStr);
        return null;
      }
    }
    return sc;
  }

  /**
   * Renders the rule without study names. For example, with label K, latestBar false, barIndex 2
   * and fixed value 80, it gives K[2], then the operator text, then 80.
   */
  public String toStringShort()
  {
    String s = variable.getLabel();
    if (!latestBar)
      s += "[" + barIndex + "]";
    s += " " + operator + " ";
    if (relativeComparison)
    {
      if (variable2 != null)
        s += variable2.getLabel();
      else if (barInput2 != null)
        s += barInput2.getLabel();
      if (!latestBar2)
        s += "[" + barIndex2 + "]";
    }
    else
      s += value;
   return s;
  }

  @Override
  public String toString()
  {
    // The study name prefixes the variable label, and study2's name is added only when it is a
    // different entry object from study.
    String s = study.toString() + "." + variable.getLabel();
    if (!latestBar)
      s += "[" + barIndex + "]";
    s += " " + operator + " ";
    if (relativeComparison)
    {
      if (variable2 != null)
      {
        if (study2 != study)
          s += study2.toString() + ".";
        s += variable2.getLabel();
      }
      else if (barInput2 != null)
        s += barInput2.getLabel();
      if (!latestBar2)
        s += "[" + barIndex2 + "]";
    }
    else
      s += value;
    return s;
  }

  /**
   * Builds the same text as toString(), then appends the values the operands currently have, so
   * callers can see why a condition held or failed.
   */
  public String toString(Map data, int offset)
  {
    String s = study.toString() + "." + variable.getLabel();
    if (!latestBar)
      s += "[" + barIndex + "]";
    s += " " + operator + " ";
    if (relativeComparison)
    {
      if (variable2 != null)
      {
        if (study2 != study)
          s += study2.toString() + ".";
        s += variable2.getLabel();
      }
      else if (barInput2 != null)
        s += barInput2.getLabel();
      if (!latestBar2)
        s += "[" + barIndex2 + "]";
    }
    else
      s += value;
    
    if (Util.isEmpty(data)) return s;
    DataSeries series1 = (DataSeries)data.get(study.getStudy());
    if (series1 == null) return s;
    // The index is counted from series1's own end, not from a base series, and no realignment by
    // start time is done.
    int index1 = series1.size()-1-offset;
    if (!latestBar) index1 -= barIndex;

    Object o1 = series1.getValue(index1, variable.getKey());
    Object previous1 = series1.getValue(index1-1, variable.getKey());
    if (o1 == null && !series1.isBarComplete(index1))
    {
      o1 = series1.getValue(index1-1, variable.getKey());
      previous1 = series1.getValue(index1-2, variable.getKey());
    }
    Object o2 = value;
    Object previous2 = this.value;
    Instrument instr1 = series1.getInstrument();
    // instr2 starts as the first series' instrument, so fixed values and bar inputs are formatted
    // with the first instrument; it is switched only when a second study series is found.
    Instrument instr2 = series1.getInstrument();
    if (relativeComparison)
    {
      if (variable2 != null)
      {
        if (study2 == null)
        {
          Util.log.warning("StudyCondition::evaluate() study2 is missing!");
          return s;
        }
        DataSeries series2 = (DataSeries)data.get(study2.getStudy());
        if (series2 == null)
        {
          Util.log.warning("StudyCondition::evaluate() study2 data is missing!");
          return s;
        }
        instr2 = series2.getInstrument();
        int index2 = series2.size()-1-offset;
        if (!latestBar2) index2 -= barIndex2;
        o2 = series2.getValue(index2, variable2.getKey());
        previous2 = series2.getValue(index2-1, variable2.getKey());
        if (offset == 0 && o2 == null && !series2.isBarComplete(index2))
        {
          o2 = series2.getValue(index2-1, variable2.getKey());
          previous2 = series2.getValue(index2-2, variable2.getKey());
        }
      }
      else if (barInput2 != null)
      {
        o2 = series1.getDouble(index1, barInput2);
        previous2 = series1.getDouble(index1-1, barInput2);
      }
    }

    // Plain comparisons append (v1,v2), crossing operators append (current|previous) for each
    // side, EQUALS appends the raw objects, and any other operator returns the text unchanged.
    switch (operator)
    {
      case GTE:
      case GT:
      case LT:
      case LTE:
        return s + " (" + instr1.format(Util.toDouble(o1)) + "," + instr2.format(Util.toDouble(o2)) + ")";
      case CROSSES:
      case CROSSES_ABOVE:
      case CROSSES_BELOW:
        return s + " (" + instr1.format(Util.toDouble(o1)) + "|" + instr1.format(Util.toDouble(previous1)) + "," +
            instr2.format(Util.toDouble(o2)) + "|" + instr2.format(Util.toDouble(previous2)) + ")";
      case EQUALS:
        return s + " (" + o1 + "," + o2 + ")";
    }
    return s;
  }

  private Operator operator;
  /**
   * When false the condition compares against value; when true it compares against variable2 or
   * barInput2.
   */
  private boolean relativeComparison = false;
  private StudyEntry study;
  private StudyEntry study2;
  private ValueDescriptor variable;
  private ValueDescriptor variable2;
  /**
   * Used only when relativeComparison is false. It holds a Double, Integer, Boolean or choice
   * object, depending on the variable's type.
   */
  private Object value;
  /**
   * A price field of the first study's own series, used as the second operand when variable2 is
   * null.
   */
  private BarInput barInput2;
  /**
   * When true the newest bar is used and barIndex is ignored.
   */
  private boolean latestBar = true;
  private boolean latestBar2 = true;
  /**
   * Number of bars back from the newest bar when latestBar is false; the default of 1 selects the
   * bar before the newest.
   */
  private int barIndex = 1;
  private int barIndex2 = 1;
}
