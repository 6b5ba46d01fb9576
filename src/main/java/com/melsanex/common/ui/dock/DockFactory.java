package com.melsanex.common.ui.dock;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Saves a kind of dock panel to text and makes it again from what was saved (JSON, or the XML of
 * older layouts). The two names of each step are one step: a factory implements one of them. A
 * factory answers null where its panel is not available.
 */
public interface DockFactory
{
  default String serialize(DockPanel panel) { return savePanel(panel); }
  default String savePanel(DockPanel panel) { return serialize(panel); }

  default DockPanel fromJson(JSONObject json) { return loadPanelFromJson(json); }
  default DockPanel loadPanelFromJson(JSONObject json) { return fromJson(json); }

  /** Older layouts: by default there is nothing to read. */
  default DockPanel fromXml(Element e) { return null; }
  default DockPanel loadPanel(Element e) { return fromXml(e); }
}
