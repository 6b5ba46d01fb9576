package com.melsanex.platform.databean;

import com.melsanex.common.Util;
import com.melsanex.common.util.ElementList;
import com.melsanex.common.util.JsonUtil;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.DatabaseManager;
import com.melsanex.platform.service.AccountService;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * The alerts the program watches and the history of their activations (newest first). Global
 * alerts (those of no chart) are kept in the workspace file "alerts" (JSON, or legacy XML);
 * activations in the workspace database's ALERT_HISTORY table.
 */
public class AlertDirectory
{
  private static final ElementList alerts = new ElementList();
  private static final List<AlertHistory> history = new CopyOnWriteArrayList<>();

  public static void register(Alert alert) { alerts.add(alert); }

  /** Stops and forgets the alert; its ticker is let go unless a view or another alert listens to it. */
  public static void remove(Alert alert)
  {
    alerts.remove(alert);
    alert.destroy();
    if (alert.getTicker() instanceof LiveTicker t) AccountService.unsubscribe(t);
  }

  public static List<Alert> getAll() { return alerts.toList(); }

  public static List<Alert> getByInstrument(MWInstrument instrument)
  {
    List<Alert> list = new ArrayList<>();
    for (Alert a : (List<Alert>) alerts.toList()) if (a.getInstrument() == instrument) list.add(a);
    return list;
  }

  /** Records an activation of the alert; report names the order it placed, if any. */
  public static void activated(Alert alert, String report)
  {
    AlertHistory h = new AlertHistory(alert, report);
    history.add(0, h);
    if (!Workspace.hasDB()) return;
    try (Connection c = DatabaseManager.getDataSource(Workspace.DB_NAME).getConnection();
         PreparedStatement ps = c.prepareStatement("INSERT INTO ALERT_HISTORY (CREATED, DATA) VALUES (?, ?)"))
    {
      ps.setLong(1, h.getActivated());
      ps.setString(2, h.toJSON());
      ps.executeUpdate();
    }
    catch (Exception ex)
    {
      Util.log.warning("AlertDirectory::activated() unable to store the activation: " + ex);
    }
  }

  /** The activations, newest first. */
  public static List<AlertHistory> getHistory() { return new ArrayList<>(history); }

  /** Reads the global alerts and starts watching them (after the login), then the activations kept in the database. */
  public static void load()
  {
    for (Alert a : (List<Alert>) alerts.toList()) remove(a);
    File file = Workspace.findFile("alerts");
    String text = file == null ? null : Util.readFile(file);
    if (!Util.isEmpty(text))
    {
      try
      {
        if (JsonUtil.isJson(text))
          for (JSONObject obj : new JSONArray(text).asObjList()) start(new Alert(true, obj.toString()));
        else
          for (Element e : XmlUtil.getChildren("alert", XmlUtil.parseElement(text))) start(new Alert(true, e));
      }
      catch (Exception ex)
      {
        Util.log.warning("AlertDirectory::load() error reading alerts: " + ex);
      }
    }
    history.clear();
    if (!Workspace.hasDB()) return;
    try (Connection c = DatabaseManager.getDataSource(Workspace.DB_NAME).getConnection();
         PreparedStatement ps = c.prepareStatement("SELECT DATA FROM ALERT_HISTORY ORDER BY CREATED DESC");
         ResultSet rs = ps.executeQuery())
    {
      while (rs.next()) history.add(new AlertHistory(new JSONObject(rs.getString(1))));
    }
    catch (Exception ex)
    {
      Util.log.warning("AlertDirectory::load() error reading the alert history: " + ex);
    }
  }

  private static void start(Alert alert)
  {
    if (alert.getInstrument() == null) return;
    register(alert);
    alert.listen();
    // the connected service streams the alert's ticker, as it does for the views
    AccountService.subscribe((LiveTicker) alert.getTicker(), false);
  }

  /** Writes the global alerts to the workspace file alerts.json when they changed. */
  public static void saveAll()
  {
    List<Alert> global = new ArrayList<>();
    for (Alert a : (List<Alert>) alerts.toList()) if (a.isGlobal()) global.add(a);
    Util.compareAndWrite(new File(Workspace.findDir("alerts"), "alerts.json"), new JsonListWriter().write(global));
  }
}
