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
  /** Parses XML text; a document type declaration is refused. Text that is no XML gives an IllegalArgumentException. */
  public static Document parse(String text)
  {
    try
    {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      return f.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
    }
    catch (Exception ex)
    {
      throw new IllegalArgumentException("Not XML: " + ex.getMessage(), ex);
    }
  }

  /** The root element of XML text; text that is no XML gives an IllegalArgumentException. */
  public static Element parseElement(String text)
  {
    try { return parse(text).getDocumentElement(); }
    catch (Exception ex) { throw new IllegalArgumentException("Not XML: " + ex.getMessage(), ex); }
  }

  /** The child elements of that name. */
  public static List<Element> getChildElements(String name, Element parent) { return getChildren(name, parent); }

  /** All child elements. */
  public static List<Element> getChildElements(Element parent) { return getChildren(null, parent); }

  /** The elements of that name below the node (a document or an element), at any depth, in document order. */
  public static List<Element> getElements(String name, Node node)
  {
    List<Element> l = new ArrayList<>();
    org.w3c.dom.NodeList nodes = node instanceof Document d ? d.getElementsByTagName(name) : ((Element) node).getElementsByTagName(name);
    for (int i = 0; i < nodes.getLength(); i++) l.add((Element) nodes.item(i));
    return l;
  }

  /** As getElements, the element itself included when it has that name. */
  public static List<Element> getElementsByTag(String name, Element e)
  {
    List<Element> l = new ArrayList<>();
    if (name.equals(e.getTagName())) l.add(e);
    l.addAll(getElements(name, e));
    return l;
  }

  /** The element's text (its text nodes, not trimmed); null for a null element. */
  public static String getElementText(Element e) { return e == null ? null : e.getTextContent(); }

  /** The XML text of the element, without a declaration. */
  public static String toXML(Node node)
  {
    try
    {
      javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
      java.io.StringWriter w = new java.io.StringWriter();
      t.transform(new javax.xml.transform.dom.DOMSource(node), new javax.xml.transform.stream.StreamResult(w));
      return w.toString();
    }
    catch (javax.xml.transform.TransformerException ex)
    {
      throw new IllegalStateException(ex);
    }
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
  /** The text with the characters XML reserves written as entities. */
  public static String escape(String text)
  {
    if (text == null) return null;
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
  }

  public static String getText(Element e) { return e == null ? null : e.getTextContent().trim(); }

  /** As getChild. */
  public static Element getChildElement(String name, Element parent) { return getChild(name, parent); }

  public static Element findChild(String name, Element parent) { return getChild(name, parent); }

  /** As toXML. */
  public static String toXml(Node node) { return toXML(node); }

  public static boolean getBoolean(String attribute, Element e) { return Util.toBoolean(e.getAttribute(attribute)); }

  /** The attribute of that name, else the text of the child of that name (as XPath); 0 when neither is there. */
  public static int getInt(String attribute, Element e) { return Util.toInt(e.hasAttribute(attribute) ? e.getAttribute(attribute) : xpathString(attribute, e)); }

  // Values found by an XPath from the element; a plain name is the child element of that name.

  /** The text of the child of that name, trimmed; "" when there is none. */
  public static String getText(String name, Element parent)
  {
    Element c = getChild(name, parent);
    return c == null ? "" : c.getTextContent().trim();
  }

  /** As getText(name, parent). */
  public static String readText(String name, Element parent) { return getText(name, parent); }

  public static String getChildText(String name, Element parent) { return getText(name, parent); }
  public static String getChildString(String name, Element parent) { return getText(name, parent); }
  public static float getChildFloat(String name, Element parent) { return Util.toFloat(getText(name, parent)); }

  /** The elements the XPath selects from the context. */
  public static List<Element> selectNodes(String xpath, Element context)
  {
    List<Element> l = new ArrayList<>();
    if (context == null) return l;
    try
    {
      org.w3c.dom.NodeList nodes = (org.w3c.dom.NodeList) javax.xml.xpath.XPathFactory.newInstance().newXPath()
          .evaluate(xpath, context, javax.xml.xpath.XPathConstants.NODESET);
      for (int i = 0; i < nodes.getLength(); i++) if (nodes.item(i) instanceof Element e) l.add(e);
    }
    catch (javax.xml.xpath.XPathExpressionException ex)
    {
      throw new IllegalArgumentException("Bad XPath " + xpath, ex);
    }
    return l;
  }

  public static List<Element> xpathElements(String xpath, Element context) { return selectNodes(xpath, context); }

  /** The trimmed text of the first element the XPath selects; null when none. */
  public static String xpathString(String xpath, Element context)
  {
    List<Element> l = selectNodes(xpath, context);
    return l.isEmpty() ? null : l.get(0).getTextContent().trim();
  }

  /** As xpathString, "" when none. */
  public static String selectText(String xpath, Element context)
  {
    String s = xpathString(xpath, context);
    return s == null ? "" : s;
  }

  public static int xpathInt(String xpath, Element context) { return Util.toInt(xpathString(xpath, context)); }
  public static Float xpathFloat(String xpath, Element context) { String s = xpathString(xpath, context); return Util.isEmpty(s) ? null : Float.valueOf(s); }
  public static Double xpathDouble(String xpath, Element context) { String s = xpathString(xpath, context); return Util.isEmpty(s) ? null : Double.valueOf(s); }

  /** The number the XPath selects; 0 when none. */
  public static Number getNumber(String xpath, Element context) { return Util.toDouble(xpathString(xpath, context), 0); }
  public static double getDouble(String xpath, Element context) { return Util.toDouble(xpathString(xpath, context), 0); }
  public static float getFloat(String xpath, Element context) { return (float) getDouble(xpath, context); }
}
