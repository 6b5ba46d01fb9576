/*
 * Checks that loading the settings purges alert history older than the configured number of days.
 * It opens a new workspace database, writes config.json with historyDays set to 10, and inserts
 * one row 11 days old and one 9 days old. It then calls PlatformApp.loadSettings and expects only
 * the 9-day row to remain.
 */
package com.melsanex.platform;

import com.melsanex.platform.common.DatabaseManager;
import com.melsanex.platform.databean.Workspace;
import db.DbUtil;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AlertHistoryPurgeTest
{
  /**
   * Platform.startup throws IllegalStateException when the toolkit is already running in this JVM.
   * That case is ignored.
   */
  @org.junit.jupiter.api.BeforeAll
  static void startToolkit()
  {
    // the preferences hold JavaFX controls' state (recent colours), as in the running program
    try { javafx.application.Platform.startup(() -> { }); } catch (IllegalStateException alreadyStarted) { }
  }

  @Test
  void alertHistoryOlderThanTheSettingIsPurgedAtStart() throws Exception
  {
    // A new temporary directory gives this run its own workspace and database.
    System.setProperty("workspace.dir", Files.createTempDirectory("ws").toString());
    Workspace ws = Workspace.open();
    PlatformApp.openDatabase(ws);
    Files.writeString(new File(Workspace.getWorkspacesDir(), "config.json").toPath(), "{\"alert\": {\"historyDays\": 10}}");
    long day = 86400000L, now = System.currentTimeMillis();
    try (Connection c = DatabaseManager.getDataSource(ws.getDBName()).getConnection())
    {
      // Clears the table first, so only the two rows inserted here take part.
      DbUtil.executeUpdate(c, "DELETE FROM ALERT_HISTORY");
      DbUtil.executeUpdate(c, "INSERT INTO ALERT_HISTORY (CREATED, DATA) VALUES (?, ?)", now - 11 * day, "old");
      DbUtil.executeUpdate(c, "INSERT INTO ALERT_HISTORY (CREATED, DATA) VALUES (?, ?)", now - 9 * day, "new");
    }

    PlatformApp.loadSettings();

    try (Connection c = DatabaseManager.getDataSource(ws.getDBName()).getConnection())
    {
      // queryString reads one value, which holds only if exactly the newer row is left.
      assertEquals("new", DbUtil.queryString(c, "SELECT CAST(DATA AS VARCHAR(10)) FROM ALERT_HISTORY"));
    }
  }
}
