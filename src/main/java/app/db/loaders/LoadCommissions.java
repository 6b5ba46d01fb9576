package app.db.loaders;

import com.melsanex.common.Util;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.databean.Commission;
import db.DbUtil;
import db.TransactionalCommand;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Moves the commissions that older workspaces kept in the database (the CONFIG row "commissions",
 * legacy XML of commission elements) into the registry. Returns the commissions registered.
 */
public class LoadCommissions extends TransactionalCommand<List<Commission>> {

  @Override
  protected List<Commission> runWithConnection(Connection conn) throws SQLException {
    List<Commission> list = new ArrayList<>();
    String xml = DbUtil.queryString(conn, "SELECT DATA FROM CONFIG WHERE NAME = ?", "commissions");
    if (Util.isEmpty(xml)) return list;
    for (Element e : XmlUtil.getElements("commission", XmlUtil.parseElement(xml))) {
      Commission c = new Commission(e);
      Commission.register(c);
      list.add(c);
    }
    return list;
  }
}
