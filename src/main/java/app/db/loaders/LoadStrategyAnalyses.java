package app.db.loaders;

import com.melsanex.platform.databean.StrategyAnalysis;
import db.TransactionalCommand;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The strategy analyses older workspaces kept in the database: CONFIG rows named
 * "strategy_analysis.NAME", whose DATA is the analysis (JSON or legacy XML) and LAST_UPDATE its time.
 */
public class LoadStrategyAnalyses extends TransactionalCommand<List<StrategyAnalysis>> {

  private static final String PREFIX = "strategy_analysis.";

  @Override
  protected List<StrategyAnalysis> runWithConnection(Connection conn) throws SQLException {
    List<StrategyAnalysis> list = new ArrayList<>();
    try (PreparedStatement ps = conn.prepareStatement("SELECT NAME, DATA, LAST_UPDATE FROM CONFIG WHERE NAME LIKE ?")) {
      ps.setString(1, PREFIX + "%");
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          java.sql.Timestamp t = rs.getTimestamp("LAST_UPDATE");
          list.add(new StrategyAnalysis(rs.getString("NAME").substring(PREFIX.length()), t == null ? 0 : t.getTime(), rs.getString("DATA")));
        }
      }
    }
    return list;
  }
}
