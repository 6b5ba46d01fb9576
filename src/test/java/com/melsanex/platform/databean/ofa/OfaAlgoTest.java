/*
 * Tests JSON round trips of execution and management algos and of OFASettings. OFASettings holds
 * the default algo for each VPVariable and the probe and rotation intervals. These settings are
 * static, so fromJSON on a new OFASettings changes what every later static read returns. Saved
 * defaults are expected to resolve back to the very algo objects held in the registries.
 */
package com.melsanex.platform.databean.ofa;

import com.melsanex.platform.databean.ofa.OFAEnums.StopVariable;
import com.melsanex.platform.databean.ofa.OFAEnums.VPVariable;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class OfaAlgoTest
{
  @Test
  void algosAreSavedLoadedAndFoundByNameFromTheSettings()
  {
    ExecAlgo exec = new ExecAlgo();
    exec.setName("Tight");
    exec.setRiskPercent(.02);
    exec.setSizeOff(StopVariable.LSD);
    exec.setSizeOffStdDev(2);
    exec.setAutoCancelTime(120);
    // toJSON yields text that is parsed into a JSONObject for the loading constructor.
    ExecAlgo loadedExec = new ExecAlgo(new JSONObject(exec.toJSON()));
    assertEquals(.02, loadedExec.getRiskPercent());
    assertEquals(StopVariable.LSD, loadedExec.getSizeOff());
    assertEquals(2, loadedExec.getSizeOffStdDev());
    assertEquals(120, loadedExec.getAutoCancelTime());

    MgmtAlgo mgmt = new MgmtAlgo();
    mgmt.setName("Trail");
    MgmtStep step = new MgmtStep();
    step.setName("1R");
    step.setRatio(1.5);
    step.setStopMove(StopVariable.TICKS);
    mgmt.getSteps().add(step);
    MgmtAlgo loadedMgmt = new MgmtAlgo(new JSONObject(mgmt.toJSON()));
    assertEquals(1, loadedMgmt.getSteps().size());
    assertEquals(1.5, ((MgmtStep) loadedMgmt.getSteps().get(0)).getRatio());
    // A ratio of 1.5 formats as "1.5:1".
    assertEquals("1.5:1", ((MgmtStep) loadedMgmt.getSteps().get(0)).format("ratio"));

    // The algos are registered before saving so that fromJSON can find them again. assertSame
    // below then shows that registry objects are returned, not new copies.
    ExecAlgo.getRegistry().add(loadedExec);
    MgmtAlgo.getRegistry().add(loadedMgmt);
    OFASettings.getExecAlgoDefaults().put(VPVariable.LSD, loadedExec);
    OFASettings.getMgmtAlgoDefaults().put(VPVariable.USD, loadedMgmt);
    OFASettings.setProbeInterval(5);
    JSONObject saved = new JSONObject(new OFASettings().toJSON());

    // Clearing the defaults ensures the entries checked next come from fromJSON.
    OFASettings.getExecAlgoDefaults().clear();
    OFASettings.getMgmtAlgoDefaults().clear();
    new OFASettings().fromJSON(saved);
    assertSame(loadedExec, OFASettings.getExecAlgoDefaults().get(VPVariable.LSD));
    assertSame(loadedMgmt, OFASettings.getMgmtAlgoDefaults().get(VPVariable.USD));
    assertEquals(5, OFASettings.getProbeInterval());
  }

  @Test
  void aCopyOfAManagementAlgoHasItsOwnSteps()
  {
    MgmtAlgo a = new MgmtAlgo();
    a.getSteps().add(new MgmtStep());
    // The clone's steps must be copies, so changing a step's ratio in the copy leaves the original
    // step at 0.
    MgmtAlgo copy = a.clone();
    ((MgmtStep) copy.getSteps().get(0)).setRatio(3);
    assertEquals(0, ((MgmtStep) a.getSteps().get(0)).getRatio());
  }

  @Test
  void intervalsMissingFromTheSettingsReadAsTheStartValues()
  {
    // The class starts at probe 8 / rotation 3 (the default order-flow bar, 8 and 3).
    new OFASettings().fromJSON(new JSONObject("{}"));
    assertEquals(8, OFASettings.getProbeInterval());
    assertEquals(3, OFASettings.getRotationInterval());
  }
}
