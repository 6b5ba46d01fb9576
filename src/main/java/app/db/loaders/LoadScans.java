package app.db.loaders;

import com.melsanex.common.Util;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.databean.ScanInfo;
import db.DbUtil;
import db.TransactionalCommand;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Registers the scans older workspaces kept in the database (the CONFIG row "scans", legacy XML
 * read by ScanInfo.readScans) and returns the scans registered.
 */
public class LoadScans extends TransactionalCommand<List> {

  @Override
  protected List runWithConnection(Connection conn) throws SQLException {
    String xml = DbUtil.queryString(conn, "SELECT DATA FROM CONFIG WHERE NAME = ?", "scans");
    if (!Util.isEmpty(xml)) ScanInfo.readScans(XmlUtil.parseElement(xml));
    return ScanInfo.getAll();
  }
}
