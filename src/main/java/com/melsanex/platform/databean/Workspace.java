package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.ServiceType;

import com.melsanex.common.Util;
import com.melsanex.platform.common.DatabaseManager;
import db.DbUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * The open workspace: a folder holding the workspace database and the user's files. The folder is
 * the system property {@code workspace.dir}, else {@code .melsanex/workspace} in the user's home.
 */
public class Workspace
{
  public static final String DB_NAME = "workspace";

  private static Workspace current;

  private final File dir;
  private ServiceType service;

  private Workspace(File dir) { this.dir = dir; }

  /** Opens the workspace folder named by the settings, creating it when missing. */
  public static Workspace open()
  {
    String path = System.getProperty("workspace.dir");
    File dir = path != null ? new File(path) : new File(System.getProperty("user.home"), ".melsanex/workspace");
    dir.mkdirs();
    current = new Workspace(dir.getAbsoluteFile());
    return current;
  }

  public static Workspace getCurrent() { return current; }

  /** The folder that holds the workspace databases. */
  public static File getWorkspacesDir() { return current.dir; }

  /** True once the workspace database has been created. */
  public static boolean hasDB() { return current != null && new File(current.dir, DB_NAME + "/service.properties").exists(); }

  /** The folder that holds the workspace's files of a kind (config, ...): the workspace folder. */
  public static File findDir(String kind) { return current.dir; }

  /** The workspace's file of that name, name.json before name.xml; null when neither exists. */
  public static File findFile(String name)
  {
    for (String ext : new String[] { ".json", ".xml" })
    {
      File f = new File(findDir(name), name + ext);
      if (f.exists()) return f;
    }
    return null;
  }

  /** The text stored under the name in the workspace database's CONFIG table; null when none. */
  public static String get(String name)
  {
    if (!hasDB()) return null;
    try (Connection conn = DatabaseManager.getDataSource(DB_NAME).getConnection())
    {
      return DbUtil.queryString(conn, "SELECT DATA FROM CONFIG WHERE NAME = ?", name);
    }
    catch (SQLException ex)
    {
      Util.log.warning("Workspace: unable to read " + name + ": " + ex.getMessage());
      return null;
    }
  }

  /** The folder the program is installed in: -Dinstall.dir, else the working folder. */
  public static File getInstallDir() { return new File(System.getProperty("install.dir", System.getProperty("user.dir"))); }

  public String getDBName() { return DB_NAME; }

  public ServiceType getService() { return service; }
  public void setService(ServiceType service) { this.service = service; }
}
