package com.melsanex.common;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/** Static helpers used throughout the platform. */
public class Util
{
  public static final Logger log = Logger.getLogger("com.melsanex");

  public static boolean isEmpty(String s) { return s == null || s.trim().isEmpty(); }
  public static boolean isEmpty(Collection<?> c) { return c == null || c.isEmpty(); }
  public static boolean isEmpty(Object[] a) { return a == null || a.length == 0; }
  public static boolean isEmpty(Map<?, ?> m) { return m == null || m.isEmpty(); }

  public static boolean compare(Object a, Object b) { return Objects.equals(a, b); }
  public static boolean compareIgnoreCase(String a, String b) { return a == null ? b == null : a.equalsIgnoreCase(b); }

  /** True when the value equals one of the others. */
  public static boolean in(Object value, Object... others)
  {
    for (Object o : others) if (Objects.equals(value, o)) return true;
    return false;
  }

  /** A new list of the items, which can grow. */
  public static List list(Object... items) { return new ArrayList<>(Arrays.asList(items)); }

  public static void add(List list, Object... items) { list.addAll(Arrays.asList(items)); }

  /** A new list of the items from one index up to another, the end held within the list. */
  public static List subList(List list, int from, int to) { return new ArrayList<>(list.subList(from, Math.min(to, list.size()))); }

  public static void sort(List list) { Collections.sort(list); }

  public static String trim(String s) { return s == null ? null : s.trim(); }

  public static String toString(Object o) { return o == null ? null : o.toString(); }

  public static String replace(String s, String find, String with) { return s == null ? null : s.replace(find, with); }

  /** "Y", "T", "TRUE", "YES" and "1" (any case) are true. */
  public static boolean toBoolean(Object o)
  {
    Boolean b = toBoolean(toString(o), null);
    return b != null && b;
  }

  public static Boolean toBoolean(String s, Boolean def)
  {
    if (isEmpty(s)) return def;
    s = s.trim().toUpperCase();
    return s.equals("Y") || s.equals("T") || s.equals("TRUE") || s.equals("YES") || s.equals("1");
  }

  public static Integer toInteger(Object o)
  {
    if (o == null || o instanceof Integer) return (Integer) o;
    if (o instanceof Number) return ((Number) o).intValue();
    return isEmpty(o.toString()) ? null : Integer.valueOf(o.toString().trim());
  }

  public static Double toDouble(Object o)
  {
    if (o == null || o instanceof Double) return (Double) o;
    if (o instanceof Number) return ((Number) o).doubleValue();
    return isEmpty(o.toString()) ? null : Double.valueOf(o.toString().trim());
  }

  /** The whole number of a text or number; 0 for none. */
  public static int toInt(Object o)
  {
    if (o instanceof Number n) return n.intValue();
    String s = toString(o);
    if (isEmpty(s)) return 0;
    try { return Integer.parseInt(s.trim()); }
    catch (NumberFormatException ex) { return (int) Double.parseDouble(s.trim()); }
  }

  public static boolean isAllDigits(String s) { return !isEmpty(s) && s.trim().chars().allMatch(Character::isDigit); }

  public static boolean isValidEmail(String s) { return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }

  /** A colour element: its text, or its attribute rgb, of "r,g,b[,a]" or "#rrggbb"; null for none. */
  public static Color readColor(Element e)
  {
    if (e == null) return null;
    String s = e.hasAttribute("rgb") ? e.getAttribute("rgb") : e.getTextContent();
    if (isEmpty(s)) return null;
    s = s.trim();
    if (s.startsWith("#")) return new Color(Integer.parseInt(s.substring(1), 16));
    List<String> t = tokenize(s, ',');
    return new Color(toInt(t.get(0)), toInt(t.get(1)), toInt(t.get(2)), t.size() > 3 ? toInt(t.get(3)) : 255);
  }

  /** A dash pattern of "on,off,..."; null for none. */
  public static float[] readDash(String s)
  {
    List<String> t = tokenize(s, ',');
    if (t.isEmpty()) return null;
    float[] dash = new float[t.size()];
    for (int i = 0; i < dash.length; i++) dash[i] = toFloat(t.get(i));
    return dash;
  }

  public static File getHomeDirectory() { return new File(System.getProperty("user.home")); }

  /** The file's text, or null when it cannot be read. */
  public static String readFile(File file)
  {
    try { return Files.readString(file.toPath(), StandardCharsets.UTF_8); }
    catch (IOException ex)
    {
      log.warning("Unable to read " + file + ": " + ex);
      return null;
    }
  }

  /** Writes the text, making the file's folder when missing. */
  public static void writeFile(File file, String text)
  {
    try
    {
      File dir = file.getAbsoluteFile().getParentFile();
      if (dir != null) dir.mkdirs();
      Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }
    catch (IOException ex)
    {
      throw new UncheckedIOException(ex);
    }
  }

  /** Writes the text unless the file already holds it; true when written. */
  public static boolean compareAndWrite(File file, String text)
  {
    if (file.exists() && text.equals(readFile(file))) return false;
    writeFile(file, text);
    return true;
  }

  public static float toFloat(String s) { return isEmpty(s) ? 0f : Float.parseFloat(s.trim()); }

  public static List<Object> toList(Object[] a) { return a == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(a)); }

  /** Splits on the separator, trimming each token and dropping empty ones. */
  public static List<String> tokenize(String s, char sep)
  {
    List<String> tokens = new ArrayList<>();
    if (s == null) return tokens;
    for (String t : s.split(java.util.regex.Pattern.quote(String.valueOf(sep))))
      if (!t.trim().isEmpty()) tokens.add(t.trim());
    return tokens;
  }

  /** Expands nested arrays and collections in a varargs list into one flat array. */
  public static Object[] flattenArgs(Object[] args)
  {
    if (args == null) return null;
    List<Object> out = new ArrayList<>();
    for (Object a : args)
    {
      if (a instanceof Object[]) out.addAll(Arrays.asList(flattenArgs((Object[]) a)));
      else if (a instanceof Collection) out.addAll(Arrays.asList(flattenArgs(((Collection<?>) a).toArray())));
      else out.add(a);
    }
    return out.toArray();
  }

  public static String stackTrace(Throwable t)
  {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  public static boolean deleteDirectory(File dir)
  {
    File[] files = dir.listFiles();
    if (files != null)
      for (File f : files)
        if (f.isDirectory()) deleteDirectory(f); else f.delete();
    return dir.delete();
  }
}
