package com.melsanex.platform.common.themes;

import com.melsanex.common.Util;
import com.melsanex.common.util.XmlUtil;

import org.w3c.dom.Element;

/** A bar theme the user made: a name and a colour for each part, read from the legacy settings. */
public class CustomBarTheme extends BarTheme
{
  /** Each child element sets the colour field of its tag name (UP_FILL, ...); other tags are skipped. */
  public void readXML(Element e)
  {
    name = e.getAttribute("name");
    for (Element c : XmlUtil.getChildren(null, e))
    {
      try { BarTheme.class.getField(c.getTagName()).set(this, Util.readColor(c)); }
      catch (ReflectiveOperationException ex) { }
    }
  }
}
