package com.melsanex.common.util;

import com.melsanex.common.Util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** Helpers for XML settings. */
public class XmlUtil
{
  /** Parses XML text; a document type declaration is refused. */
  public static Document parse(String text) throws Exception
  {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    return f.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
  }

  /** The first child element of that name, or null (also for a null parent). */
  public static Element getChild(String name, Element parent)
  {
    List<Element> l = getChildren(name, parent);
    return l.isEmpty() ? null : l.get(0);
  }

  /** The child elements of that name, or all child elements for a null name; empty for a null parent. */
  public static List<Element> getChildren(String name, Element parent)
  {
    List<Element> l = new ArrayList<>();
    if (parent == null) return l;
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element e && (name == null || name.equals(e.getTagName()))) l.add(e);
    return l;
  }

  /** The element's text, trimmed; null for a null element. */
  public static String getText(Element e) { return e == null ? null : e.getTextContent().trim(); }

  public static boolean getBoolean(String attribute, Element e) { return Util.toBoolean(e.getAttribute(attribute)); }

  public static int getInt(String attribute, Element e) { return Util.toInt(e.getAttribute(attribute)); }
}
