/*
 * Checks where the commission rates per instrument type come from. Sources are commissions.json,
 * the legacy commissions.xml, or, when neither file exists, the CONFIG row named commissions in
 * the workspace database. saveAll then writes the rates to commissions.json. noFiles deletes both
 * files before each test, so each test sets up its own source.
 */
package com.melsanex.platform;

import com.melsanex.platform.databean.Commission;
import com.melsanex.platform.databean.Workspace;

import com.melsanex.platform.common.DatabaseManager;
import com.melsanex.platform.common.Enums.InstrumentType;
import db.DbUtil;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CommissionTest
{
  static File dir;

  @BeforeAll
  static void openWorkspace() throws Exception
  {
    System.setProperty("workspace.dir", Files.createTempDirectory("ws").toString());
    PlatformApp.openDatabase(Workspace.open());
    dir = Workspace.getWorkspacesDir();
  }

  @BeforeEach
  void noFiles()
  {
    // File.delete returns false when the file is missing, so the first test needs no check.
    new File(dir, "commissions.json").delete();
    new File(dir, "commissions.xml").delete();
  }

  @Test
  void theStartLoadsCommissionsAndASaveWritesThem() throws Exception
  {
    Files.writeString(new File(dir, "commissions.json").toPath(),
        "[{\"baseCost\":2.5,\"unitCost\":0.85,\"unitSize\":1,\"instrType\":\"FUTURE\"}]");
    // The workspace load is what reads commissions.json at start.
    PlatformApp.loadWorkspace();
    Commission fut = Commission.get(InstrumentType.FUTURE);
    assertEquals(2.5f, fut.getBaseCost());
    assertEquals(0.85f, fut.getUnitCost());

    fut.setUnitSize(100);
    // The changed rate is registered again before saveAll, and the saved file carries unitSize
    // 100.
    Commission.register(fut);
    Commission.saveAll();
    JSONArray saved = new JSONArray(Files.readString(new File(dir, "commissions.json").toPath()));
    assertEquals(100, saved.getJSONObject(0).getInt("unitSize"));
    assertEquals("FUTURE", saved.getJSONObject(0).str("instrType"));
  }

  @Test
  void legacyXmlIsRead() throws Exception
  {
    Files.writeString(new File(dir, "commissions.xml").toPath(),
        "<commissions><commission baseCost=\"1\" unitCost=\"0.01\" unitSize=\"100\" instr_type=\"STOCK\"/></commissions>");
    Commission.load();
    assertEquals(100, Commission.get(InstrumentType.STOCK).getUnitSize());
    assertEquals(0.01f, Commission.get(InstrumentType.STOCK).getUnitCost());
  }

  @Test
  void withoutAFileTheDatabaseCommissionsMoveToTheFile() throws Exception
  {
    try (Connection c = DatabaseManager.getDataSource(Workspace.DB_NAME).getConnection())
    {
      // Neither commission file exists at this point, because noFiles removed both. Only this
      // database row can supply the OPTION rate.
      DbUtil.executeUpdate(c, "INSERT INTO CONFIG (NAME, DATA) VALUES (?, ?)", "commissions",
          "<commissions><commission baseCost=\"3\" instr_type=\"OPTION\"/></commissions>");
    }
    Commission.load();
    assertEquals(3f, Commission.get(InstrumentType.OPTION).getBaseCost());
    Commission.saveAll();
    assertTrue(Files.readString(new File(dir, "commissions.json").toPath()).contains("OPTION"));
  }

  @Test
  void anUnknownTypeCostsNothingAndAnUnchangedTableIsNotWritten() throws Exception
  {
    // An empty table saved without changes must leave the file text exactly "[]".
    Files.writeString(new File(dir, "commissions.json").toPath(), "[]");
    Commission.load();
    Commission.saveAll();
    assertEquals("[]", Files.readString(new File(dir, "commissions.json").toPath()));

    // A type with no rate gets a zero base cost and a unit size of 1. The same object comes back
    // on the next call.
    Commission bond = Commission.get(InstrumentType.BOND);
    assertEquals(0f, bond.getBaseCost());
    assertEquals(1, bond.getUnitSize());
    assertSame(bond, Commission.get(InstrumentType.BOND));
  }
}
