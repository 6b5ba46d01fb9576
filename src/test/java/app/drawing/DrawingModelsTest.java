/*
 * Checks the drawing models without a UI. It covers the rules their setters enforce, and what
 * survives a toJSON then fromJSON round trip or a restore from legacy XML. Each test builds a
 * model, changes it, then compares a freshly loaded copy or the restored fields with the values
 * set.
 */
package app.drawing;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.Enums.ChartLabel;
import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.common.Enums.Visibility;
import com.melsanex.platform.common.Enums.WaveDegree;
import com.melsanex.platform.common.Enums.WaveType;
import com.melsanex.platform.databean.VisibilityExpression;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.ColorInfo;
import com.melsanex.platform.sdk.common.PathInfo;
import com.melsanex.platform.ui.draw.HitResult;

import java.awt.Color;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The drawing models: their rules, and what they keep through JSON and legacy XML. */
class DrawingModelsTest
{
  @Test
  void displaysOfAGroupExcludeEachOtherAndRetracementResetsOffsets()
  {
    // Setting arcs after circles leaves only arcs, so displays in one group rule each other out.
    RatioModel r = new RatioModel();
    r.setStartOffset(0.5);
    r.setCircles(true);
    r.setArcs(true);
    assertFalse(r.isCircles());
    assertTrue(r.isArcs());
    // Turning on retracement puts the start offset 0.5 back to RatioSettings.DEFAULT_START_OFFSET.
    // Extension then clears retracement.
    r.setRetracement(true);
    assertEquals(RatioSettings.DEFAULT_START_OFFSET, r.getStartOffset());
    r.setExtension(true);
    assertFalse(r.isRetracement());
  }

  @Test
  void presetGivesTheLevelsAndIsCopiedWhenADisplayFlagChanges()
  {
    RatioModel r = new RatioModel();
    r.setRetracement(true);
    assertEquals(7, r.getRatios().size());
    assertTrue(r.isPresetActive());
    // Changing a display flag by name turns the preset off but keeps its seven levels as the
    // drawing's own copy.
    r.setBoolean("showPrice", false);
    assertFalse(r.isPresetActive());
    assertFalse(r.isShowPrice());
    assertEquals(7, r.getRatios().size());
  }

  @Test
  void ratioGridKeepsItsSettingsThroughJson()
  {
    RatioGrid g = new RatioGrid(new HitResult(60000, 10), new HitResult(120000, 5));
    g.setShowCrossGrid(true);
    RatioLevel off = new RatioLevel(0.5);
    off.setEnabled(false);
    // The TreeSet orders the levels, and first() is expected to be the disabled 0.5, so the
    // enabled flag must survive JSON.
    SortedSet levels = new TreeSet(List.of(off, new RatioLevel(0.618)));
    g.setRatios(levels);
    g.setVisibility(Visibility.GTE, BarSize.getBarSize(15));
    // The square's own points are set separately from the grid and checked in the second half of
    // the test.
    CrossSquareModel sq = new CrossSquareModel(new HitResult(1000, 2), null);
    HitResult rel = new HitResult();
    rel.setRelative(true);
    rel.setOrigin(Coordinate.CONTROL1);
    rel.setDx(5000);
    rel.setDy(1.5);
    // CONTROL2 is stored relative to CONTROL1 at time 1000, value 2. After the round trip it
    // resolves to time 1000+5000=6000 and value 2+1.5=3.5.
    sq.setCoordinate(Coordinate.CONTROL2, rel);

    RatioGrid back = new RatioGrid();
    back.fromJSON(new JSONObject(g.toJSON()));
    assertEquals(g, back);
    assertTrue(back.isShowGrid());
    assertFalse(((RatioLevel) back.getRatios().first()).isEnabled());
    assertEquals(List.of(new VisibilityExpression(Visibility.GTE, BarSize.getBarSize(15), null)), back.getVisibilityExpressions());

    CrossSquareModel sq2 = new CrossSquareModel();
    sq2.fromJSON(new JSONObject(sq.toJSON()));
    assertEquals(3.5, sq2.getCoordinate(Coordinate.CONTROL2).getValue());
    assertEquals(6000, sq2.getCoordinate(Coordinate.CONTROL2).getTime());
  }

  @Test
  void legacyXmlKeepsDefaultsForMissingAttributes() throws Exception
  {
    RatioGrid g = new RatioGrid();
    // Legacy ratios are separated by a colon, so "0.382:0.5" gives two levels. The legacy time 60
    // becomes 60000, in milliseconds.
    g.restoreFromXml(XmlUtil.parseElement("<fib showCrossGrid=\"true\" ratios=\"0.382:0.5\"><topLeft time=\"60\" value=\"10\"/></fib>"));
    assertTrue(g.isShowGrid());
    assertTrue(g.isShowCrossGrid());
    assertEquals(2, g.getRatios().size());
    assertEquals(60000, g.getCoordinate(Coordinate.TOP_LEFT).getTime());

    RegressionSettings reg = new RegressionSettings();
    // A CHANNEL_STD element without a deviation attribute must fall back to 1.0.
    reg.restoreFromXml(XmlUtil.parseElement("<regression type=\"CHANNEL_STD\"/>"));
    assertEquals(1.0, reg.getStdDev());

    CrossSquareModel sq = new CrossSquareModel();
    // The inverted square's corner points are restored as control points, so TOP_LEFT ends up null
    // and CONTROL1 takes the value 90.
    sq.restoreFromXml(XmlUtil.parseElement("<square invert=\"true\"><topLeft time=\"1\" value=\"110\"/><bottomRight time=\"2\" value=\"100\"/></square>"));
    assertNull(sq.getCoordinate(Coordinate.TOP_LEFT));
    assertEquals(90, sq.getCoordinate(Coordinate.CONTROL1).getValue());
  }

  @Test
  void studyKeepsItsSettingsThroughJsonAndXmlDefaults() throws Exception
  {
    StudyModel m = new StudyModel();
    m.setNamespace("ns");
    m.setStudyId("SMA");
    m.getSettings().setInteger("period", 20);
    m.getSettings().setColor("up", new ColorInfo(Color.GREEN, true));
    // The constructor that takes a JSONObject restores the study id, the integer setting and the
    // color.
    StudyModel back = new StudyModel(new JSONObject(m.toJSON()));
    assertEquals("SMA", back.getStudyId());
    assertEquals(20, back.getSettings().getSetting("period"));
    assertEquals(Color.GREEN, back.getSettings().getColorInfo("up").getColor());

    // A path element with only a name must come back with stroke width 1 and enabled, not zero or
    // disabled.
    StudyModel x = StudyModel.fromXml(XmlUtil.parseElement(
        "<study namespace=\"ns\" studyId=\"SMA\"><settings><paths><path name=\"p\"/></paths></settings></study>"));
    PathInfo p = x.getSettings().getPath("p");
    assertEquals(1f, p.getStrokeWidth());
    assertTrue(p.isEnabled());
  }

  @Test
  void waveKeepsItsDegreeAndPointsThroughJson()
  {
    // The wave model's degree and the point of wave ONE must both survive JSON.
    drawing.WaveDataModel w = new drawing.WaveDataModel(WaveDegree.INTERMEDIATE);
    w.setWave(WaveType.ONE, new HitResult(60000, 10));
    drawing.WaveDataModel back = new drawing.WaveDataModel();
    back.fromJSON(new JSONObject(w.toJSON()));
    assertEquals(WaveDegree.INTERMEDIATE, back.getWaveDegree());
    assertEquals(10, back.getWave(WaveType.ONE).getValue());
  }

  @Test
  void chartLabelCopiesAndKeepsAnEmptyPrefix()
  {
    ChartLabelSettings l = new ChartLabelSettings(ChartLabel.BUY_BUTTON);
    // An empty prefix must stay empty through both copy and JSON, and must not be replaced by a
    // default.
    l.setPrefix("");
    ChartLabelSettings copy = l.copy();
    assertEquals(l, copy);
    assertEquals("", new ChartLabelSettings(new JSONObject(l.toJSON())).getPrefix());
  }
}
