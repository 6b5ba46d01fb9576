package com.melsanex.platform.common.themes;

import com.melsanex.common.Util;
import com.melsanex.common.util.XmlUtil;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/** A bar theme the user made: a name and a colour for each part, read from the legacy settings. */
public class CustomBarTheme extends BarTheme
{
  private final Map<String, Color> colors = new LinkedHashMap<>();

  public void readXML(Element e)
  {
    name = e.getAttribute("name");
    for (Element c : XmlUtil.getChildren(null, e)) colors.put(c.getTagName(), Util.readColor(c));
  }
}
