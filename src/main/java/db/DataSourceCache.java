package db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.sql.DataSource;

/**
 * The data sources by name, and the connection of the transaction that each thread has begun on
 * one. A data source with a transaction open in this thread is cached: nested commands join it.
 */
public class DataSourceCache
{
  private static final Map<String, DataSource> sources = new ConcurrentHashMap<>();
  private static final ThreadLocal<Map<String, Connection>> open = ThreadLocal.withInitial(HashMap::new);

  public static DataSource get(String name) { return sources.get(name); }

  public static void put(String name, DataSource ds) { sources.put(name, ds); }

  public static boolean isCached(String name) { return open.get().containsKey(name); }

  /** Begins the command's transaction on the named data source; its connection opens on first use. */
  public static void begin(String cmdName, String name) { open.get().put(name, null); }

  public static Connection getConnection(String name) throws SQLException
  {
    Connection conn = open.get().get(name);
    if (conn != null) return conn;
    DataSource ds = sources.get(name);
    if (ds == null) throw new SQLException("Unknown data source: " + name);
    conn = ds.getConnection();
    conn.setAutoCommit(false);
    open.get().put(name, conn);
    return conn;
  }

  public static void commit(String name) throws SQLException { getConnection(name).commit(); }

  public static void rollback(String name)
  {
    Connection conn = open.get().get(name);
    if (conn != null) DbUtil.rollbackQuietly(conn);
  }

  public static void release(String name)
  {
    Connection conn = open.get().remove(name);
    if (conn != null) DbUtil.closeQuietly(conn);
  }
}
