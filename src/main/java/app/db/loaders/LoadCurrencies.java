/*
 * Reads the CURRENCY table, ordered by DISPLAY_ORDER, into a list of Currency beans built from
 * SYMBOL and a display name, inside the connection that TransactionalCommand hands to
 * runWithConnection.
 */
package app.db.loaders;

import com.melsanex.common.Util;
import com.melsanex.platform.common.DatabaseManager;
import com.melsanex.platform.databean.Currency;
import db.DbUtil;
import db.TransactionalCommand;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LoadCurrencies extends TransactionalCommand<List<Currency>> {

  @Override
  protected List<Currency> runWithConnection(Connection conn) throws SQLException {
    // A missing table yields an empty list rather than an error.
    if (!DatabaseManager.tableExists(conn, "CURRENCY")) {
      return new ArrayList<>();
    }

    List<Currency> currencies = new ArrayList<>();
    ResultSet rs = DbUtil.executeQuery(conn, "SELECT SYMBOL, DISPLAY, DESCRIPTION FROM CURRENCY ORDER BY DISPLAY_ORDER ASC");
    while (rs.next()) {
      String name = rs.getString("DISPLAY");
      // When DISPLAY is empty by Util.isEmpty, DESCRIPTION becomes the name instead.
      if (Util.isEmpty(name)) name = rs.getString("DESCRIPTION");
      currencies.add(new Currency(rs.getString("SYMBOL"), name));
    }
    rs.close();
    return currencies;
  }

}
