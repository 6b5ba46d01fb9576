/*
 * Checks that DatabaseManager.deleteDatabase refuses while another JVM has the workspace's Derby
 * database open, and deletes it once that process has ended. The database is first shut down in
 * this JVM, so only the other process holds it.
 */
package com.melsanex.platform;

import com.melsanex.platform.common.DatabaseManager;
import com.melsanex.platform.databean.Workspace;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Runs in its own JVM: the data source of a workspace is cached by its name. */
class DeleteDatabaseTest
{
  @Test
  void deleteDatabaseRefusesWhileAnotherProgramHasItOpen() throws Exception
  {
    System.setProperty("workspace.dir", Files.createTempDirectory("ws").toString());
    Workspace ws = Workspace.open();
    PlatformApp.openDatabase(ws);
    File dbDir = new File(Workspace.getWorkspacesDir(), ws.getDBName());
    // A Derby shutdown reports its success by throwing SQLException, so that exception is ignored.
    try { DriverManager.getConnection("jdbc:derby:" + dbDir + ";shutdown=true"); } catch (Exception expected) { }

    String java = System.getProperty("java.home") + "/bin/java";
    // Starts Derby's ij tool in a new JVM with this test's class path. Its error output is merged
    // into the output read below.
    Process other = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "org.apache.derby.tools.ij")
        .redirectErrorStream(true).start();
    try
    {
      OutputStream in = other.getOutputStream();
      // Each ij command ends with a semicolon. The query after the connect prints "row selected"
      // once the database is open.
      in.write(("connect 'jdbc:derby:" + dbDir + "';\nvalues 1;\n").getBytes());
      in.flush();
      BufferedReader out = new BufferedReader(new InputStreamReader(other.getInputStream()));
      // Reads until that marker, or until the output ends, so the delete below runs while the
      // other process holds the database.
      for (String line = out.readLine(); line != null && !line.contains("row selected"); line = out.readLine()) { }

      assertFalse(DatabaseManager.deleteDatabase(ws.getDBName()));
      assertTrue(dbDir.exists());
    }
    finally
    {
      other.destroy();
      // Waiting for the exit makes sure the other process has let go before the second delete.
      other.waitFor();
    }
    assertTrue(DatabaseManager.deleteDatabase(ws.getDBName()));
    assertFalse(dbDir.exists());
  }
}
