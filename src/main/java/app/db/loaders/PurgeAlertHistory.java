/*
 * Deletes ALERT_HISTORY rows whose CREATED is at or before now minus the configured history days,
 * in milliseconds; with 30 days, the cutoff is 2,592,000,000 ms back.
 */
package app.db.loaders;

import com.melsanex.platform.common.DatabaseManager;
import com.melsanex.platform.common.GlobalSettings;
import db.TransactionalCommand;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Deletes alert history rows that are older than the configured number of days.
 */
public class PurgeAlertHistory extends TransactionalCommand<Void> {

  @Override
  protected Void runWithConnection(Connection connection) throws SQLException {
    // A missing table is skipped silently.
    if (!DatabaseManager.tableExists(connection, "ALERT_HISTORY")) return null;
    PreparedStatement stmt;
    synchronized (connection) {
      stmt = connection.prepareStatement("DELETE FROM ALERT_HISTORY WHERE CREATED <= ?");
    }
    // 86400000 ms per day
    stmt.setLong(1, System.currentTimeMillis() - 86400000L * GlobalSettings.getAlertSettings().getHistoryDays());
    stmt.executeUpdate();
    stmt.close();
    return null;
  }

}
