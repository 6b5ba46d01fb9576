package com.melsanex.platform.common.themes;

import com.melsanex.common.Util;
import com.melsanex.common.util.XmlUtil;

import org.w3c.dom.Element;

/** A chart theme the user made: a name and a colour for each part, read from the legacy settings. */
public class CustomChartTheme extends ChartTheme
{
  /** Each child element sets the colour field of its tag name (UP_FILL, ...); other tags are skipped. */
  public void readXML(Element e)
  {
    name = e.getAttribute("name");
    for (Element c : XmlUtil.getChildren(null, e))
    {
      try { ChartTheme.class.getField(c.getTagName()).set(this, Util.readColor(c)); }
      catch (ReflectiveOperationException ex) { }
    }
  }
}
