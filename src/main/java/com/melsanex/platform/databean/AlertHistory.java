/*
 * Copies what an alert holds when it fires into a history row of its own, including both the raw
 * last value and its formatted text. A row is built either from a live Alert or from stored JSON.
 * getNVPs writes the stored keys and fromJSON reads the same keys back. format turns each field
 * into the text of a history column.
 */
package com.melsanex.platform.databean;

import base.DataBean;

import com.melsanex.common.Util;
import com.melsanex.platform.common.ConfigSource;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.sdk.common.BarSize;

import java.util.List;

import org.json.JSONObject;

/** One activation of an alert, as the alert history keeps it. */
public class AlertHistory extends DataBean
{
  private long activated;
  private MWInstrument instrument;
  private String name, signalName, message, comments, orderName, formattedValue;
  private BarSize barSize;
  private double lastValue;
  private boolean replay;

  /** The activation of the alert; report names the order the activation placed, if any. */
  public AlertHistory(Alert alert, String report)
  {
    // Each value is read once, here, so the row keeps what the alert held at this activation.
    activated = alert.getLastActivated();
    instrument = alert.getInstrument();
    name = alert.getName();
    signalName = alert.getSignalName();
    message = alert.getMessage();
    comments = alert.getComments();
    barSize = alert.getBarSize();
    lastValue = alert.getLastTriggeredValue();
    formattedValue = alert.getFormattedLastTriggeredValue();
    replay = alert.isReplay();
    orderName = report;
  }

  /**
   * All fields come from fromJSON, so the stored keys must match the names getNVPs writes.
   */
  public AlertHistory(JSONObject json) { fromJSON(json); }

  public long getActivated() { return activated; }
  public MWInstrument getInstrument() { return instrument; }
  public String getName() { return name; }
  public String getSignalName() { return signalName; }
  public String getMessage() { return message; }
  public BarSize getBarSize() { return barSize; }
  public double getLastValue() { return lastValue; }

  @Override
  public String format(String id)
  {
    // An unknown column id gives an empty string; a missing instrument shows empty, while a
    // missing bar size shows N/A.
    switch (id)
    {
      case "symbol": return instrument == null ? "" : instrument.getSymbolDisplay();
      case "barSize": return barSize == null ? "N/A" : barSize.toString();
      case "replay": return replay ? "Y" : "N";
      // The column shows the formatted text, not the double lastValue.
      case "lastValue": return Util.toString(formattedValue);
      // The time is shown in the chart time zone from GlobalSettings, not the computer's.
      case "activated": return ThemeManager.formatDateTime(activated, GlobalSettings.getChartTimeZone());
      case "name": return Util.toString(name);
      case "signalName": return Util.toString(signalName);
      case "comments": return Util.toString(comments);
      case "orderName": return Util.toString(orderName);
      default: return "";
    }
  }

  @Override
  public List getNVPs()
  {
    // Storage keys differ from field names in three places: instrument is "instr", formattedValue
    // is "value" and orderName is "order"; fromJSON must read the same names.
    return Util.list(nvp("activated", activated), nvp("instr", instrument), nvp("name", name), nvp("signalName", signalName), nvp("message", message),
        nvp("comments", comments), nvp("barSize", barSize), nvp("lastValue", lastValue), nvp("value", formattedValue), nvp("replay", replay, false),
        nvp("order", orderName));
  }

  @Override
  public void fromJSON(JSONObject json)
  {
    activated = json.getLong("activated");
    instrument = readInstrument(json, "instr");
    name = json.str("name");
    signalName = json.str("signalName");
    message = json.str("message");
    comments = json.str("comments");
    // barSize is optional: with no key the field is null and format shows N/A; activated and
    // lastValue are read with no fallback.
    barSize = json.has("barSize") ? ConfigSource.parseBarSize(json.str("barSize")) : null;
    lastValue = json.getDouble("lastValue");
    formattedValue = json.str("value");
    // replay falls back to false, the same default getNVPs passes when writing it.
    replay = json.is("replay", false);
    orderName = json.str("order");
  }

  /**
   * Joins time, symbol, name and formatted value with spaces, the first two through format so they
   * match the history columns.
   */
  @Override
  public String toString() { return format("activated") + " " + format("symbol") + " " + Util.toString(name) + " " + Util.toString(formattedValue); }
}
