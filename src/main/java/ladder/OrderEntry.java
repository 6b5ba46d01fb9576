/*
 * Holds one price note of the DOM: its text, fill colour, chart line style, opacity, and label and
 * extend flags. getNVPs writes these under the keys id, text, color, style, opacity, label and
 * extend, and fromJSON reads the same keys back, so a saved note comes back with the same fields.
 */
package ladder;

import com.melsanex.common.Util;
import com.melsanex.platform.common.ConfigSource;
import com.melsanex.platform.sdk.common.ColorInfo;
import com.melsanex.platform.sdk.common.LineInfo;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * A note the user keeps at a price of the DOM: its text and colour, and how it is drawn as a
 * guide on a linked chart.
 */
class OrderEntry implements ConfigSource
{
  /**
   * Each new object generates its own id; fromJSON keeps that generated id only when the JSON
   * carries no id.
   */
  private String orderId = Util.newGUID();
  private String text = "";
  private ColorInfo colorPicker = new ColorInfo(true, new Color(240, 200, 60));
  private LineInfo style = new LineInfo(new Color(240, 200, 60), true);
  private float opacity = 1f;
  private boolean labelVisible = true, extended;

  OrderEntry(String text) { this.text = text; }

  OrderEntry(JSONObject json) { fromJSON(json); }

  String getOrderId() { return orderId; }
  String getText() { return text; }
  void setText(String text) { this.text = text; }
  ColorInfo getColorPicker() { return colorPicker; }
  LineInfo getStyle() { return style; }
  float getOpacity() { return opacity; }
  boolean isLabelVisible() { return labelVisible; }
  boolean isExtended() { return extended; }

  @Override
  public List getNVPs()
  {
    return Arrays.asList(nvp("id", orderId), nvp("text", text), nvp("color", colorPicker), nvp("style", style),
        nvp("opacity", opacity), nvp("label", labelVisible), nvp("extend", extended));
  }

  @Override
  public void fromJSON(JSONObject json)
  {
    orderId = json.str("id", orderId);
    // Text falls back to empty rather than to the current text, so loading a note without text
    // clears it.
    text = json.str("text", "");
    // Colour and style are replaced only when their object is present, so a missing key keeps the
    // yellow defaults set above.
    if (json.obj("color") != null) colorPicker = new ColorInfo(json.obj("color"));
    if (json.obj("style") != null) style = new LineInfo(json.obj("style"));
    opacity = json.getFloat("opacity", 1f);
    labelVisible = json.is("label", true);
    extended = json.is("extend");
  }
}
