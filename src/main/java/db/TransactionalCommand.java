package db;

import com.melsanex.common.ErrorCodes;
import com.melsanex.common.MWException;
import com.melsanex.common.Util;
import com.melsanex.common.command.Command;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

/**
 * This class is similar to {@link Command}
 * but this command will obtain a JDBC connection for its data source and run with it.
 */
abstract public class TransactionalCommand<T> extends Command
{
  static public boolean verboseErrors = false;

  /**
   * Return true if you want to bypass the connection cache.
   */
  protected boolean isCacheDisabled() { return false; }

  @Override
  public final Object execute2() throws MWException
  {
    prepare();

    String dataSourceName = getDataSourceName();

    // check if the data source is one that is being cached
    boolean useCache = (DataSourceCache.isCached(dataSourceName) && !isCacheDisabled());

    if (!useCache)
      DataSourceCache.begin(getClass().getName(), dataSourceName);

    try
    {
      Connection connection = DataSourceCache.getConnection(dataSourceName);
      applyTransactionIsolation(connection);
      Object ret = runWithConnection(connection);
      if (!useCache) DataSourceCache.commit(dataSourceName);
      return ret;
    }
    catch (MWException e)
    {
      if (!useCache) DataSourceCache.rollback(dataSourceName);
      throw e;
    }
    catch (SQLException e)
    {
      if (!useCache) DataSourceCache.rollback(dataSourceName);
      if (verboseErrors)
      {
        SQLException nested = e.getNextException();
        if (nested != null) nested.printStackTrace();
        else e.printStackTrace();
      }
      throw new MWException(e, ErrorCodes.E_CMN_DBCMD_EXEC, new Object[] { getName(), e.getMessage() });
    }
    catch (Exception e)
    {
      if (!useCache) DataSourceCache.rollback(dataSourceName);
      e.printStackTrace();
      throw new MWException(e, ErrorCodes.E_CMN_DBCMD_EXEC, new Object[] { getName(), e.getMessage() });
    }
    finally
    {
      if (!useCache) DataSourceCache.release(dataSourceName);
    }
  }

  private void applyTransactionIsolation(Connection con) throws SQLException
  {
    Integer level = getIsolationLevel();
    if (level == null || con.getTransactionIsolation() == level) return;

    // Use the first supported level at or above the one requested
    level = findSupportedIsolation(level, con);
    try
    { 
      con.setTransactionIsolation(level);
    }
    catch (SQLException e)
    {
      String str = null;
      switch(level)
      {
        case Connection.TRANSACTION_NONE:             str = "NONE"; break;
        case Connection.TRANSACTION_READ_COMMITTED:   str = "READ_COMMITTED"; break;
        case Connection.TRANSACTION_READ_UNCOMMITTED: str = "READ_UNCOMMITTED"; break;
        case Connection.TRANSACTION_REPEATABLE_READ:  str = "REPEATABLE_READ"; break;
        case Connection.TRANSACTION_SERIALIZABLE:     str = "SERIALIZABLE"; break;
        default:                                      str = "UNKNOWN";
      }
      Util.log.warning("Could not set transaction isolation to level " + str + " (SQLException: " + e.getMessage() + ")");
    }
  }

  private int findSupportedIsolation(int level, Connection con) throws SQLException
  {
    List levels = Arrays.asList(new Integer[] {
      Connection.TRANSACTION_NONE,
      Connection.TRANSACTION_READ_UNCOMMITTED,
      Connection.TRANSACTION_READ_COMMITTED,
      Connection.TRANSACTION_REPEATABLE_READ,
      Connection.TRANSACTION_SERIALIZABLE });

    int index = levels.indexOf(level);
    if (index == -1) return level;
    int newLevel = level;
    while(true)
    {
      DatabaseMetaData meta = con.getMetaData();
      if (meta.supportsTransactionIsolationLevel(newLevel)) return newLevel;
      index++;
      if (index >= levels.size()) return level;
      newLevel = ((Integer) levels.get(index));
    }
  }

  /** Runs the command with the given connection */
  protected abstract T runWithConnection(Connection connection) throws SQLException;

  /**
   * By default this will use the default isolation level associated with the database.
   * Otherwise return one of the transaction isolation constants: Connection.*.
   */
  protected Integer getIsolationLevel() { return null; }
}
