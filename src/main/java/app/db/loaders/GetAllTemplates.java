package app.db.loaders;

import com.melsanex.common.Util;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.databean.ChartTemplate;
import db.DbUtil;
import db.TransactionalCommand;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The chart templates older workspaces kept in the database: the CONFIG row "templates", legacy
 * XML of template_wrapper elements (name attribute, the template's graphs as text).
 */
public class GetAllTemplates extends TransactionalCommand<List<ChartTemplate>> {

  @Override
  protected List<ChartTemplate> runWithConnection(Connection conn) throws SQLException {
    List<ChartTemplate> list = new ArrayList<>();
    String xml = DbUtil.queryString(conn, "SELECT DATA FROM CONFIG WHERE NAME = ?", "templates");
    if (Util.isEmpty(xml)) return list;
    for (Element e : XmlUtil.getElementsByTag("template_wrapper", XmlUtil.parseElement(xml))) {
      String data = XmlUtil.getElementText(e);
      if (Util.isEmpty(data)) continue;
      ChartTemplate t = new ChartTemplate(e.getAttribute("name"));
      t.setData(data);
      list.add(t);
    }
    return list;
  }
}
