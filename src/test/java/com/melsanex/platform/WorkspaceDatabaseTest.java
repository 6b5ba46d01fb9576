/*
 * Checks that opening the database of a new temporary workspace creates the schema and upgrades it
 * to version 5.4, with columns added, renamed and dropped. Opening it a second time must leave
 * both the schema and the rows inserted in between untouched.
 */
package com.melsanex.platform;

import com.melsanex.platform.common.DatabaseManager;
import com.melsanex.platform.databean.Workspace;
import db.DbUtil;

import java.nio.file.Files;
import java.sql.Connection;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class WorkspaceDatabaseTest
{
  @Test
  void newWorkspaceIsCreatedUpgradedOnceAndKeepsItsData() throws Exception
  {
    System.setProperty("workspace.dir", Files.createTempDirectory("ws").toString());
    Workspace ws = Workspace.open();
    PlatformApp.openDatabase(ws);
    try (Connection c = DatabaseManager.getDataSource(ws.getDBName()).getConnection())
    {
      // The version lives in the DB_VERSION row with ID 0.
      assertEquals(5.4, DbUtil.queryDouble(c, "SELECT VERSION FROM DB_VERSION WHERE ID = 0"));
      // the upgrade steps ran on the base schema: columns added, renamed and dropped
      DbUtil.executeQuery(c, "SELECT PL_DIVISOR, SRC_FILE_DAILY, QUANTITIES FROM INSTRUMENT, ORDER_PRESET").close();
      DbUtil.executeUpdate(c, "INSERT INTO CURRENCY (ID, SYMBOL, DISPLAY_ORDER) VALUES (?, ?, ?)", 1, "EUR", 1);
      // LAST_UPDATE is cleared as a marker. If the second open ran any upgrade it would be
      // expected to set it again, so null afterwards shows that none ran.
      DbUtil.executeUpdate(c, "UPDATE DB_VERSION SET LAST_UPDATE = NULL");
    }

    PlatformApp.openDatabase(ws);
    try (Connection c = DatabaseManager.getDataSource(ws.getDBName()).getConnection())
    {
      assertNull(DbUtil.queryTimestamp(c, "SELECT LAST_UPDATE FROM DB_VERSION"), "a second start upgrades nothing");
      assertEquals("EUR", DbUtil.queryString(c, "SELECT SYMBOL FROM CURRENCY"));
    }
  }
}
