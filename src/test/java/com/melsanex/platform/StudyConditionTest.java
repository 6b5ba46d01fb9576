/*
 * Checks how a StudyCondition compares the study value "MA" with a fixed number on the latest bar
 * or an earlier one. It also checks how scan definitions are read from and written back to the
 * workspace's scans.json. Conditions are fed an anonymous DataSeries built from a list of doubles.
 */
package com.melsanex.platform;

import com.melsanex.platform.databean.ScanInfo;
import com.melsanex.platform.databean.StudyCondition;
import com.melsanex.platform.databean.Workspace;

import com.melsanex.platform.common.Enums.Operator;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Enums.BarInput;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StudyConditionTest
{
  /** A series of study values "MA", the last bar complete. */
  static DataSeries series(Double... values)
  {
    // Bar index and time are the same number: findIndex returns the time as the index, and bar i
    // starts at time i. An index out of range, or any key other than "MA", gives null, while bar
    // size and instrument are null.
    return new DataSeries() {
      public int size() { return values.length; }
      public BarSize getBarSize() { return null; }
      public Instrument getInstrument() { return null; }
      public int findIndex(long time) { return (int) time; }
      public long getStartTime(int i) { return i; }
      public Object getValue(int i, Object key) { return i < 0 || i >= values.length || !"MA".equals(key) ? null : values[i]; }
      public boolean isBarComplete(int i) { return true; }
      public Double getDouble(int i, BarInput in) { return null; }
    };
  }

  /**
   * The variable is a DOUBLE value described under the key "MA", so it reads the values of the
   * series above.
   */
  static StudyCondition condition(Operator op, double value)
  {
    StudyCondition c = new StudyCondition();
    c.setVariable(new ValueDescriptor("MA", "MA", ValueDescriptor.Type.DOUBLE, null));
    c.setOperator(op);
    c.setValue(value);
    return c;
  }

  @Test
  void aConditionOnTheLatestBarIsTrueForValuesAboveBelowAndCrossing()
  {
    // With GT 10, series (9, 11) is true because the latest value 11 exceeds 10. Series (11, 10)
    // is false because 10 is not above 10, while LTE accepts it.
    assertTrue(condition(Operator.GT, 10).evaluate(series(9d, 11d)));
    assertFalse(condition(Operator.GT, 10).evaluate(series(11d, 10d)));
    assertTrue(condition(Operator.LTE, 10).evaluate(series(11d, 10d)));
    // A cross compares the previous bar with the latest. 9 then 11 crosses above 10, but 10.5 then
    // 11 was already above. 10 then 9 crosses below because a previous value equal to 10 counts. 9
    // then 10 does not cross because a latest value equal to 10 does not count.
    assertTrue(condition(Operator.CROSSES_ABOVE, 10).evaluate(series(9d, 11d)));
    assertFalse(condition(Operator.CROSSES_ABOVE, 10).evaluate(series(10.5, 11d)), "already above: no cross");
    assertTrue(condition(Operator.CROSSES_BELOW, 10).evaluate(series(10d, 9d)), "touching on the earlier bar counts");
    assertFalse(condition(Operator.CROSSES, 10).evaluate(series(9d, 10d)), "touching now does not");
    StudyCondition back = condition(Operator.GT, 10);
    // With the latest bar switched off, index 1 picks the bar one back. In (12, 11, 9) that is 11,
    // which is above 10, though the latest value, 9, is not.
    back.setLatestBar(false);
    back.setBarIndex(1);
    assertTrue(back.evaluate(series(12d, 11d, 9d)), "one bar back");
  }

  @Test
  void scansAreReadFromTheWorkspaceButTheScannerNeedsALicence() throws Exception
  {
    System.setProperty("workspace.dir", Files.createTempDirectory("ws").toString());
    PlatformApp.openDatabase(Workspace.open());
    File f = new File(Workspace.getWorkspacesDir(), "scans.json");
    // Writes a single scan of type ELLIOTT_WAVE with a minimum of 100 bars and 3 decompose levels.
    Files.writeString(f.toPath(), "[{\"name\":\"Wave 2\",\"type\":\"ELLIOTT_WAVE\",\"pattern\":\"WAVE2\",\"decompose\":{\"levels\":3},\"data\":{\"min\":100}}]");
    ScanInfo.read();
    assertEquals(java.util.List.of("Wave 2"), ScanInfo.getNames());
    // getNames still lists the scan, but find is expected to return null for it.
    assertNull(ScanInfo.find("Wave 2"), "the licence refuses the scanner, so no scan is offered");
    // The regex strips the outer brackets of the one-element array so the single scan object can
    // be parsed on its own.
    ScanInfo s = new ScanInfo(new org.json.JSONObject(Files.readString(f.toPath()).replaceAll("^\\[|\\]$", "")));
    assertEquals(100, s.getMinBars());
    assertEquals(3, s.getDecomposeLevels());
    // saveAll is expected to write an empty array, so the scan that was read is not written back.
    ScanInfo.saveAll();
    assertEquals("[]", Files.readString(f.toPath()));
  }
}
