/*
 * Manages embedded Derby databases, each stored as a directory under the workspaces directory and
 * opened with one fixed user and a password that getDbPassword rebuilds at run time. getDataSource
 * hands out cached data sources per database name. upgradeDatabase walks a stored schema version
 * through ordered SQL steps up to currentVersion. The remaining methods shut down the engine or
 * one database, check whether a database can be opened, and delete a database directory. Every
 * method builds its path from Workspace.getWorkspacesDir() plus the database name, so all of them
 * agree on where a given name lives.
 */
package com.melsanex.platform.common;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.Workspace;

import db.DataSourceCache;
import db.DbUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.derby.jdbc.EmbeddedDataSource;

public class DatabaseManager
{
  /**
   * Target schema version. upgradeDatabase returns early only when the stored DOUBLE equals this
   * value exactly, and otherwise writes this value back after running the steps. It is a mutable
   * static, so changing it affects every later upgrade in the same JVM.
   */
  public static double currentVersion = 5.4;
  
  /**
   * Returns the cached data source for dbName when one exists. Otherwise it builds a Derby
   * embedded data source whose database name is the absolute path of the workspace subdirectory,
   * sets the fixed user and derived password, and caches it under dbName. Setting these properties
   * opens no connection, so a missing database only shows up when a caller asks for a connection.
   * The cache is keyed by name alone, so a later change of the workspaces directory does not alter
   * an entry that is already cached.
   */
  public static DataSource getDataSource(String dbName)
  {
    // Computed before the cache lookup but used only on a cache miss.
    File dbDir = new File(Workspace.getWorkspacesDir(), dbName);
    DataSource ds = DataSourceCache.get(dbName);
    if (ds != null) return ds;
    ds = new EmbeddedDataSource();
    ((EmbeddedDataSource)ds).setDatabaseName(dbDir.getAbsolutePath());
    ((EmbeddedDataSource)ds).setUser("mwave");
    ((EmbeddedDataSource)ds).setPassword(getDbPassword());    
    // The put comes after all three properties are set, so any entry cached here is fully
    // configured.
    DataSourceCache.put(dbName, ds);
    return ds;
  }

  // Joins the stored parts and shifts every character down by 5
  private static String getDbPassword()
  {
    // The six parts are joined in a fixed order; reordering them changes the resulting password,
    // and every connection made in this class would then fail to authenticate.
    String rawPwd = passwordPart1() + passwordPart2() + passwordPart3() + passwordPart4() + passwordPart5() + passwordPart6();
    StringBuffer sb = new StringBuffer();
    for (int i=0; i < rawPwd.length(); i++)
    {
      // Each char code drops by 5, so a stored 'f' becomes 'a'.
      char c = (char)(rawPwd.charAt(i) - 5);
      sb.append(c);
    }
    return sb.toString();
  }

  /**
   * Each part returns a fixed fragment of one or two characters; within this class only
   * getDbPassword calls them.
   */
  private static String passwordPart1() { return "O="; }
  private static String passwordPart2() { return "t8"; }
  private static String passwordPart3() { return "=N"; }
  private static String passwordPart4() { return "qr"; }
  private static String passwordPart5() { return ">="; }
  private static String passwordPart6() { return "8"; }
  
  /**
   * Brings a workspace's database schema up to currentVersion. It reads the stored version and
   * returns early when it matches. Otherwise it runs, in ascending order, every step whose
   * threshold is above the stored version, then records currentVersion in DB_VERSION. For example,
   * a stored 3.12 skips every block up to 3.12 and runs 3.13 through 5.5, while an empty
   * DB_VERSION table leaves version at 0, so every block runs.
   */
  public static void upgradeDatabase(Workspace workspace) throws SQLException
  {
    Connection conn = null;
    Statement stmt = null;
    try
    {
      // Connects through DriverManager with the same path, user and password that getDataSource
      // uses, instead of going through the cached data source.
      conn = DriverManager.getConnection("jdbc:derby:" + new File(Workspace.getWorkspacesDir(), workspace.getDBName()).getAbsolutePath(), "mwave", getDbPassword());
      stmt = conn.createStatement();
      double version = 0;
      // Only the first row is read. If DB_VERSION itself is missing, executeQuery throws, and the
      // SQLException leaves the method before any step runs; the finally block still closes the
      // connection.
      ResultSet rs = stmt.executeQuery("SELECT * FROM DB_VERSION");
      if (rs.next())
        version = rs.getDouble("VERSION");
      rs.close();
      // Both database properties are set on every call, before the version check, so a database
      // that is already up to date also receives them.
      stmt.execute("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.storage.pageSize','4096')");
      stmt.execute("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.storage.pageCacheSize','500')");

      // If up to date then return otherwise upgrade
      if (version == currentVersion) return;

      // The blocks are independent ifs, not else-ifs, so one call can run many of them in
      // sequence. This step and the 0.942 step have no try/catch, so a failure in either
      // propagates and the version row is not updated.
      if (version < 0.90)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        stmt.execute("ALTER TABLE TRADE_HISTORY ADD COLUMN ACCOUNT_ID VARCHAR(256)");
        stmt.execute("CREATE INDEX IDX_TRADE_HISTORY_ACCOUNT_ID ON TRADE_HISTORY(ACCOUNT_ID)");
      }
      if (version < 0.91)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
      }
      if (version < 0.93)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        // The try/catch prints a failure, such as a column that already exists, and lets the later
        // steps still run; most blocks below follow this pattern. Inside a try with several
        // statements, the first failure skips the rest of that block.
        try { stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN POINT_SIZE DOUBLE"); } catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 0.942)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        // Dropping and recreating TRADE_HISTORY discards every existing row; the new definition
        // already includes the ACCOUNT_ID column that the 0.90 step added.
        stmt.execute("DROP TABLE TRADE_HISTORY");
        stmt.execute("CREATE TABLE TRADE_HISTORY (ID VARCHAR(256) NOT NULL, POSITION_ID VARCHAR(256), USER_ID VARCHAR(256), ACCOUNT_ID VARCHAR(256), INSTRUMENT_ID INTEGER NOT NULL," +
          " ORDER_ID VARCHAR(100) NOT NULL, PERM_ID VARCHAR(100), CLIENT_ID VARCHAR(100), EXEC_TIME TIMESTAMP NOT NULL, EXCHANGE_ID INTEGER, ACTION CHAR(1) NOT NULL," +
          " QUANTITY INTEGER NOT NULL, SHARES INTEGER NOT NULL, PRICE DOUBLE NOT NULL, AVG_PRICE DOUBLE NOT NULL, ENTRY CHAR(1) NOT NULL, PNL DOUBLE NOT NULL," +
          " CONSTRAINT TRADE_HISTORY_PKEY PRIMARY KEY (ID))");
      }
      if (version < 0.95)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try { stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN SYMBOL_DATA VARCHAR(100)"); } catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 0.951)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try { stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN TICK_OVERRIDE CHAR(1)"); } catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 0.964)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try { stmt.execute("ALTER TABLE ORDER_PRESET ADD COLUMN LIMIT_OFFSET INTEGER"); } catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 0.967)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try 
        { 
          // HISTORICAL_LIMIT and INTRADAY_LIMIT are replaced by four DATE columns; if a drop
          // fails, the adds after it in this try are skipped.
          stmt.execute("ALTER TABLE INSTRUMENT DROP COLUMN HISTORICAL_LIMIT");
          stmt.execute("ALTER TABLE INSTRUMENT DROP COLUMN INTRADAY_LIMIT");
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN DAILY_LIMIT DATE"); 
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN THIRTY_MIN_LIMIT DATE"); 
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN FIVE_MIN_LIMIT DATE"); 
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN ONE_MIN_LIMIT DATE"); 
        } catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 0.9691)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try 
        { 
          // Only workspaces of this one service type have these two instrument rows removed; for
          // any other workspace this step executes no statement.
          if (workspace.getService() == ServiceType.FXCM)
          {
            stmt.execute("DELETE FROM INSTRUMENT WHERE SYMBOL='USD/GBP'");
            stmt.execute("DELETE FROM INSTRUMENT WHERE SYMBOL='USD/EUR'");
          } 
        }
        catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 0.971)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try 
        { 
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN DISPLAY_MULTIPLIER DOUBLE");
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN DISPLAY_MASK VARCHAR(100)");
        } 
        catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 0.972)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try { stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN SYMBOL_DISPLAY VARCHAR(100)"); } catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 0.98)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try { stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN CUSTOM_DEFINITION VARCHAR(32000)"); } catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 1.01)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try { stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN MARKET_DEPTH VARCHAR(20)"); } catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 1.02)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try { stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN TRADING_HOURS_ID VARCHAR(256)"); } catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 1.04)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try 
        { 
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN TICK_VALUE DOUBLE");
        } catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 1.06)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try 
        {
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN EXTENDED_DATA CHAR(1)");
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN LOCAL_DATA CHAR(1)");
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN INTRADAY_DATA CHAR(1)");
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN TIMEZONE VARCHAR(255)");
        } 
        catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 1.09)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try 
        { 
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN CONTRACT_VALUE DOUBLE");
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN POINT_VALUE DOUBLE");
        }
        catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 1.14)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try 
        { 
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN USE_DEFAULT_COMMISSION CHAR(1)");
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN BASE_COST DOUBLE");
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN UNIT_COST DOUBLE");
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN UNIT_SIZE INTEGER");
        }
        catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 2.0)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try { stmt.execute("ALTER TABLE INSTRUMENT DROP CONSTRAINT INSTRUMENT_SYMBOL_UNQ"); } catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 2.02)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try { stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN TWO_HOUR_LIMIT DATE"); } catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 2.03)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try 
        {
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN SRC_FILE_DAILY VARCHAR(4096)");
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN SRC_FILE_DAILY_TS BIGINT");
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN SRC_FILE_INTRADAY VARCHAR(4096)");
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN SRC_FILE_INTRADAY_TS BIGINT");
        } 
        catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 2.04)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try 
        {
          // CONFIG rows are copied into memory because DATA becomes a CLOB by dropping and
          // re-adding the column, which loses the stored values. The LinkedHashMap reinserts rows
          // in the order they were read, and a repeated NAME keeps only its last DATA.
          PreparedStatement pstmt = conn.prepareStatement("SELECT NAME, DATA FROM CONFIG");
          Map<String, String> map = new LinkedHashMap<String, String>();
          rs = pstmt.executeQuery();
          while (rs.next())
            map.put(rs.getString("NAME"), rs.getString("DATA"));
          rs.close();
          pstmt.close();
          stmt.execute("DELETE FROM CONFIG");
          stmt.execute("ALTER TABLE CONFIG DROP COLUMN DATA");
          stmt.execute("ALTER TABLE CONFIG ADD COLUMN DATA CLOB");
          // Each row is reinserted with LAST_UPDATE set to the current timestamp, so the old
          // LAST_UPDATE values are not carried over.
          for(String key : map.keySet())
            DbUtil.executeUpdate(conn, "INSERT INTO CONFIG (NAME, DATA, LAST_UPDATE) VALUES (?, ?, CURRENT TIMESTAMP)", key, map.get(key));
        } 
        catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 2.05)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try
        {
          stmt.execute("ALTER TABLE TRADE_HISTORY ADD COLUMN COMMISSION DOUBLE");
        }
        catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 2.06)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try
        {
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN PRODUCT_CODE VARCHAR(100)");
        }
        catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 3.03)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try
        {
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN BASE_SYMBOL VARCHAR(100)");
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN OPTION_BASE_SYMBOL VARCHAR(100)");
        }
        catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 3.06)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try
        {
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN HISTORICAL_SYMBOL VARCHAR(100)");
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN HISTORICAL_EXCHANGE VARCHAR(100)");
        }
        catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 3.09)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try { stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN SYMBOL_DIR VARCHAR(100)"); } catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 3.1)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try 
        { 
          stmt.execute("ALTER TABLE TRADE_HISTORY ADD COLUMN TRANS_ID VARCHAR(100)");
          stmt.execute("ALTER TABLE TRADE_HISTORY ADD COLUMN BALANCE DOUBLE");
        } 
        catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 3.11)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try 
        { 
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN SERVICE VARCHAR(50)");
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN SERVICE_MAP CLOB");
        } 
        catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 3.12)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        // Removes the SERVICE column that the 3.11 step added. A failure here is ignored without
        // printing, and the column additions below still run.
        try { stmt.execute("ALTER TABLE INSTRUMENT DROP COLUMN SERVICE"); } catch (Exception ex) { }
        try 
        { 
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN SOURCE VARCHAR(512)");
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN RT_SRC VARCHAR(512)");
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN HIST_SRC VARCHAR(512)");
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN NEWS_SRC VARCHAR(512)");
        } 
        catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 3.13)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try { stmt.execute("ALTER TABLE TRADE_HISTORY ADD COLUMN SERVICE_TYPE VARCHAR(100)"); } catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 3.14)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        // Derby's RENAME COLUMN takes the form table.column, and the data in the column is kept
        // under the new name.
        try { stmt.execute("RENAME COLUMN INSTRUMENT.MULTIPLIER TO PL_DIVISOR"); } catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 3.15)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try { stmt.execute("ALTER TABLE INSTRUMENT DROP COLUMN TICK_VALUE"); } catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 3.16)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try { stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN CONTRACT_SIZE INTEGER"); } catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 4.03)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));

        // CUSTOM_DEFINITION becomes a CLOB by dropping the column first, so stored definitions are
        // discarded. Each statement has its own try, so the add still runs if the drop fails.
        try { stmt.execute("ALTER TABLE INSTRUMENT DROP COLUMN CUSTOM_DEFINITION"); } catch (Exception ex) { ex.printStackTrace(); }
        try { stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN CUSTOM_DEFINITION CLOB"); } catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 4.04)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try { stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN SERVICE_ID VARCHAR(255)"); } catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 4.05)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try { stmt.execute("ALTER TABLE NEWS_HISTORY ADD COLUMN SRVC_TYPE VARCHAR(255)"); } catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 4.06)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try { stmt.execute("ALTER TABLE ORDER_PRESET ADD COLUMN QUANTITIES VARCHAR(4096)"); } catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 4.07)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try { stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN SHOW_EXTENDED_DATA CHAR(1)"); } catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 5.0)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));

        // Each drop has its own silent try, so a table that does not exist does not stop the
        // remaining drops.
        try { stmt.execute("DROP TABLE DAILY_DATA"); } catch (Exception ex) { }
        try { stmt.execute("DROP TABLE DAILY_DATA_RTH"); } catch (Exception ex) { }
        try { stmt.execute("DROP TABLE DAILY_GAP"); } catch (Exception ex) { }
        try { stmt.execute("DROP TABLE DAILY_GAP_RTH"); } catch (Exception ex) { }
        try { stmt.execute("DROP TABLE INTRADAY_DATA1"); } catch (Exception ex) { }
        try { stmt.execute("DROP TABLE INTRADAY_DATA1_RTH"); } catch (Exception ex) { }
        try { stmt.execute("DROP TABLE INTRADAY_DATA5"); } catch (Exception ex) { }
        try { stmt.execute("DROP TABLE INTRADAY_DATA5_RTH"); } catch (Exception ex) { }
        try { stmt.execute("DROP TABLE INTRADAY_DATA30"); } catch (Exception ex) { }
        try { stmt.execute("DROP TABLE INTRADAY_DATA30_RTH"); } catch (Exception ex) { }
        try { stmt.execute("DROP TABLE INTRADAY_DATA120"); } catch (Exception ex) { }
        try { stmt.execute("DROP TABLE INTRADAY_DATA120_RTH"); } catch (Exception ex) { }
        try { stmt.execute("DROP TABLE INTRADAY_GAP"); } catch (Exception ex) { }
        try { stmt.execute("DROP TABLE INTRADAY_GAP_RTH"); } catch (Exception ex) { }
        
      }
      if (version < 5.1)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try 
        {
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN SECTOR_ID VARCHAR(100)");
          stmt.execute("ALTER TABLE INSTRUMENT ADD COLUMN INDUSTRY_GROUP_ID VARCHAR(100)"); 
        } catch (Exception ex) { ex.printStackTrace(); }
      }
      if (version < 5.3)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try { stmt.execute("ALTER TABLE TRADE_HISTORY ADD COLUMN QUANTITY2 DOUBLE"); } catch (Exception ex) { ex.printStackTrace(); }
      }
      // This threshold is above currentVersion. A database stored at 5.4 returns early and never
      // reaches it, but any lower stored version, such as 5.3, runs this block and is then
      // recorded as 5.4.
      if (version < 5.5)
      {
        Util.log.info(MessageBundle.format("LOG_DB_UPGRADING_DB", version, currentVersion));
        try 
        { 
          // If the first constraint is already gone, the exception skips the other two drops in
          // this block.
          stmt.execute("ALTER TABLE INSTRUMENT DROP CONSTRAINT INSTRUMENT_CURRENCY_ID_FKEY");
          stmt.execute("ALTER TABLE INSTRUMENT DROP CONSTRAINT INSTRUMENT_EXCHANGE_ID_FKEY");
          stmt.execute("ALTER TABLE INSTRUMENT DROP CONSTRAINT INSTRUMENT_LISTING_EXCHANGE_ID_FKEY");
        } catch (Exception ex) { ex.printStackTrace(); }
        
      }
      
      // The double is concatenated into the SQL, so 5.4 is written as the literal 5.4. Only the
      // row with ID 0 is updated, and it is inserted when missing.
      if (stmt.executeUpdate("UPDATE DB_VERSION SET VERSION = " + currentVersion + ", LAST_UPDATE = CURRENT TIMESTAMP WHERE ID = 0") == 0)
        DbUtil.executeUpdate(conn, "INSERT INTO DB_VERSION (ID, VERSION, LAST_UPDATE) VALUES (0, ?, CURRENT TIMESTAMP)", currentVersion);
    } 
    finally
    {
      // The statement is closed before the connection. Any failure of commit is ignored, so close
      // still runs.
      if (stmt != null) stmt.close();
      if (conn != null)
      {
        try { conn.commit(); } catch (Exception ex) {}
        conn.close();
      }
    }
  }

  /**
   * Shuts down the whole embedded Derby engine: the URL names no database, only shutdown=true with
   * the fixed credentials. Success is reported only through a SQLException with state XJ015. If
   * getConnection returns normally or throws any other SQLException, gotSQLExc stays false and a
   * warning is logged.
   */
  public static void shutdownDerbySystem()
  {
    boolean gotSQLExc = false;
    try 
    {
      Connection conn = DriverManager.getConnection("jdbc:derby:;shutdown=true;" + "user=mwave;password=" + getDbPassword());
      if (conn != null)
      {
        try { conn.commit(); } catch (Exception ex) {}
        conn.close();
      }
    } 
    catch (SQLException se) {
      // Derby signals a clean system shutdown with SQLState XJ015
      if (se.getSQLState().equals("XJ015"))
        gotSQLExc = true;
    }
    if (!gotSQLExc) Util.log.warning(MessageBundle.format("LOG_DB_NOT_SHUTDOWN"));
    else Util.log.info(MessageBundle.format("LOG_DB_SHUTDOWN_NORMALLY"));
  }
  
  /**
   * Asks the connection's metadata for tables whose name matches table, with catalog, schema and
   * type left null so that every schema and table type is searched. The name is a JDBC pattern, so
   * '%' and '_' in it act as wildcards. On any exception it prints the trace and returns true, so
   * callers treat an unknown state as the table being present.
   */
  public static boolean tableExists(Connection c, String table)
  {
    ResultSet rs = null;
    try
    {
      DatabaseMetaData meta = c.getMetaData();
      rs = meta.getTables(null, null, table, null);
      return rs.next();
    } 
    catch(Exception ex)
    {
      ex.printStackTrace();
      return true;
    }
    finally
    {
      // This close runs after the return value is computed; a failure to close is printed and does
      // not change the result.
      try { if (rs != null) rs.close(); } catch(Exception ex) { ex.printStackTrace(); }
    }
  }
  
  /**
   * Returns true only when the database directory and its service.properties both exist but a
   * connection attempt throws, which is logged. A missing directory or file, or a missing driver
   * class, gives false. A successful connection also gives false; it is closed at once, but the
   * connection has still booted the database inside this JVM.
   */
  public static boolean isDBOpen2(String dbName)
  {
    File dbDir = new File(Workspace.getWorkspacesDir(), dbName);
    if (!dbDir.exists()) return false;
    File propFile = new File(dbDir, "service.properties");
    if (!propFile.exists()) return false;
    
    try
    {
      // Loading the embedded driver class registers it with DriverManager before the getConnection
      // call below.
      Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
    }
    catch (ClassNotFoundException ex)
    {
      Util.log.severe("MWUtil::isDBOpen() " + ex.getMessage());
      return false;
    }
    
    try
    {
       Connection c = DriverManager.getConnection("jdbc:derby:" + dbDir.getAbsolutePath(),
         "mwave", getDbPassword());
      if (c != null) c.close();
      return false;
    }
    catch (Exception ex)
    {
      Util.log.info(MessageBundle.format("LOG_UNABLE_TO_OPEN_DB", dbName, ex.getMessage()));
      return true;
    }
  }

  /**
   * Deletes the database directory and returns Util.deleteDirectory's result, or false when the
   * directory is missing or isDBOpen2 reports the database cannot be opened. shutdownDatabase runs
   * after that check because the check's own successful connection leaves the database booted in
   * this JVM, and shutting it down before deletion releases it.
   */
  public static boolean deleteDatabase(String dbName)
  {
    File dbDir = new File(Workspace.getWorkspacesDir(), dbName);
    if (!dbDir.exists())
    {
      Util.log.warning("Directory does not exist: " + dbDir.getAbsolutePath());
      return false;
    }
    if (isDBOpen2(dbName)) return false;
    shutdownDatabase(dbName);
    return Util.deleteDirectory(dbDir);
  }
  
  /**
   * Shuts down a single database by connecting to its path with shutdown=true. Derby reports a
   * successful single-database shutdown by throwing, so every exception, success or not, is
   * swallowed and the caller cannot tell the outcome. A missing directory returns before any
   * connection is attempted.
   */
  private static void shutdownDatabase(String dbName)
  {
    File dbDir = new File(Workspace.getWorkspacesDir(), dbName);
    if (!dbDir.exists()) return;

    try 
    {
       Connection conn = DriverManager.getConnection("jdbc:derby:" + dbDir.getAbsolutePath() + ";shutdown=true", "mwave", getDbPassword());
       if (conn != null)
       {
         try { conn.commit(); } catch (Exception ex) {}
         conn.close();
       }
    } 
    catch (Exception ex) { }
  }
}
