/*
 * Reads WATCH_LIST rows in ID order into WatchList beans, dropping any row equal to one already
 * collected and logging any row that fails to load.
 */
package app.db.loaders;

import com.melsanex.common.Util;
import com.melsanex.platform.common.DatabaseManager;
import com.melsanex.platform.databean.WatchList;
import db.TransactionalCommand;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LoadWatchLists extends TransactionalCommand<List<WatchList>> {

  @Override
  protected List<WatchList> runWithConnection(Connection conn) throws SQLException {
    // Returns null rather than an empty list when the table is missing, so callers must check for
    // null.
    if (!DatabaseManager.tableExists(conn, "WATCH_LIST")) return null;
    PreparedStatement stmt;
    synchronized (conn) {
      stmt = conn.prepareStatement("SELECT ID, NAME, \"TYPE\", CONFIG FROM WATCH_LIST ORDER BY ID ASC");
    }
    ResultSet rs = stmt.executeQuery();
    ArrayList<WatchList> watchLists = new ArrayList<>();
    while (rs.next()) {
      // Each row has its own try, so one failing row is logged and skipped while the remaining
      // rows still load.
      try {
        WatchList wl = new WatchList(rs.getInt("ID"));
        wl.setName(rs.getString("NAME"));
        wl.setType(rs.getString("TYPE"));
        wl.setConfig(rs.getString("CONFIG"));
        // Duplicates are detected with WatchList.equals through a linear contains scan, keeping
        // the first of them in ID order.
        if (!watchLists.contains(wl)) watchLists.add(wl);
      } catch (Exception e) {
        Util.log.warning("LoadWatchListsCmd::execute() error loading watch list: " + rs.getString("NAME") + " config: " + rs.getString("CONFIG"));
        e.printStackTrace();
      }
    }
    rs.close();
    stmt.close();
    return watchLists;
  }

}
