package com.melsanex.common.ui;

import com.melsanex.common.Util;

import java.awt.Color;
import java.awt.Font;

import org.w3c.dom.Element;

/** Helpers for the user interface. */
public class UIUtil
{
  /** True once the user interface is up. */
  public static boolean started = false;

  /** A font element of the settings: attributes name, style (PLAIN, BOLD, ITALIC or a number) and size; null for none. */
  public static Font readFont(Element e)
  {
    if (e == null || Util.isEmpty(e.getAttribute("name"))) return null;
    String style = e.getAttribute("style").trim().toUpperCase();
    int s = style.equals("BOLD") ? Font.BOLD : style.equals("ITALIC") ? Font.ITALIC : style.equals("BOLDITALIC") ? Font.BOLD | Font.ITALIC
        : Util.isAllDigits(style) ? Util.toInt(style) : Font.PLAIN;
    String size = e.getAttribute("size");
    return new Font(e.getAttribute("name"), s, 1).deriveFont(Util.isEmpty(size) ? 12f : Util.toFloat(size));
  }

  public static Color getColor(int r, int g, int b) { return new Color(r, g, b); }

  public static Color createColor(int r, int g, int b) { return new Color(r, g, b); }

  public static Color createColor(int r, int g, int b, int a) { return new Color(r, g, b, a); }

  public static Color rgb(int r, int g, int b) { return new Color(r, g, b); }

  /** A line stroke of the width, dashed when a dash pattern is given. */
  public static java.awt.BasicStroke createStroke(float width, float[] dash)
  {
    if (dash == null || dash.length == 0) return new java.awt.BasicStroke(width);
    return new java.awt.BasicStroke(width, java.awt.BasicStroke.CAP_BUTT, java.awt.BasicStroke.JOIN_MITER, 10f, dash, 0f);
  }

  /** Gives an integer spinner the value and bounds. */
  public static void configureSpinner(javafx.scene.control.Spinner spinner, int value, int min, int max, int step)
  {
    spinner.setValueFactory(new javafx.scene.control.SpinnerValueFactory.IntegerSpinnerValueFactory(min, max, value, step));
  }

  /** Disables the OK button while a spinner's text is no number. */
  public static void bindOkButton(javafx.scene.control.Button ok, javafx.scene.control.Spinner... spinners)
  {
    Runnable check = () -> {
      boolean bad = false;
      for (javafx.scene.control.Spinner s : spinners)
        try { Double.parseDouble(s.getEditor().getText().trim()); } catch (RuntimeException e) { bad = true; }
      ok.setDisable(bad);
    };
    for (javafx.scene.control.Spinner s : spinners) s.getEditor().textProperty().addListener(o -> check.run());
    check.run();
  }

  public static javafx.geometry.Insets insets(double top, double right, double bottom, double left) { return new javafx.geometry.Insets(top, right, bottom, left); }

  /** Brings the window forward and the node into view, focused. */
  public static void reveal(javafx.stage.Window window, javafx.scene.Node node)
  {
    if (window instanceof javafx.stage.Stage st) st.toFront();
    node.requestFocus();
  }

  /** Where items go into the list: before its selected item, or -1 (at the end) without one. */
  public static int getInsertIndex(javafx.scene.control.ListView list) { return list.getSelectionModel().getSelectedIndex(); }

  public static void scrollTo(javafx.scene.control.ListView list, Object item) { list.scrollTo(item); }

  /** Moves the selected items of the list one place up (none past the top), keeping them selected. */
  public static void moveSelectionUp(javafx.scene.control.ListView list) { moveSelection(list, -1); }

  public static void moveSelectionDown(javafx.scene.control.ListView list) { moveSelection(list, 1); }

  private static void moveSelection(javafx.scene.control.ListView list, int by)
  {
    java.util.List<Integer> sel = new java.util.ArrayList<>(list.getSelectionModel().getSelectedIndices());
    java.util.Collections.sort(sel);
    if (by > 0) java.util.Collections.reverse(sel);
    java.util.List items = list.getItems();
    java.util.List<Integer> moved = new java.util.ArrayList<>();
    for (int i : sel)
    {
      int j = i + by;
      if (j < 0 || j >= items.size() || moved.contains(j)) { moved.add(i); continue; }
      Object o = items.remove(i);
      items.add(j, o);
      moved.add(j);
    }
    list.getSelectionModel().clearSelection();
    for (int i : moved) list.getSelectionModel().select(i);
  }

  /** Runs the task on the JavaFX thread: now when called there, else later. */
  public static void runLater(Runnable task)
  {
    if (javafx.application.Platform.isFxApplicationThread()) task.run();
    else javafx.application.Platform.runLater(task);
  }

  /** Runs the task on the JavaFX thread and returns once it ran. */
  public static void runAndWait(Runnable task)
  {
    if (javafx.application.Platform.isFxApplicationThread())
    {
      task.run();
      return;
    }
    java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
    javafx.application.Platform.runLater(() -> {
      try
      {
        task.run();
      }
      finally
      {
        done.countDown();
      }
    });
    try
    {
      done.await();
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
  }

  /** Selects the item (a ComboItem by its value) equal to the value, else the first item. */
  public static void selectItem(javafx.scene.control.ComboBox combo, java.util.List items, Object value)
  {
    for (Object o : items)
    {
      Object v = o instanceof com.melsanex.common.ComboItem c ? c.getValue() : o;
      if (value != null && (value.equals(v) || value.toString().equals(String.valueOf(v))))
      {
        combo.getSelectionModel().select(o);
        return;
      }
    }
    if (!items.isEmpty()) combo.getSelectionModel().select(items.get(0));
  }

  /** Opens the address in the desktop's browser. */
  public static void openUrl(String url)
  {
    new Thread(() -> {
      try
      {
        java.awt.Desktop.getDesktop().browse(java.net.URI.create(url));
      }
      catch (Exception e)
      {
        Util.log.warning("Unable to open " + url + ": " + e.getMessage());
      }
    }, "Open URL").start();
  }

  /** The JavaFX colour of an AWT colour; null for null. */
  public static javafx.scene.paint.Color toUIColor(Color c)
  {
    return c == null ? null : javafx.scene.paint.Color.rgb(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha() / 255.0);
  }

  // ---- Painting (charts) ----

  private static final java.awt.image.BufferedImage METRICS_IMAGE = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_ARGB);

  /** The metrics of the font as charts paint it (anti-aliased text, fractional metrics off). */
  public static java.awt.FontMetrics getFontMetrics(Font font)
  {
    synchronized (METRICS_IMAGE)
    {
      java.awt.Graphics2D g = METRICS_IMAGE.createGraphics();
      try
      {
        g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g.getFontMetrics(font);
      }
      finally
      {
        g.dispose();
      }
    }
  }

  /** A line as wide as the stroke, dashed by the pattern when one is given. */
  public static java.awt.BasicStroke createStroke(java.awt.BasicStroke stroke, float[] dash) { return createStroke(stroke.getLineWidth(), dash); }

  /** The size in pixels at the display's scale: as the default font is to its usual 13 pixels. */
  public static int scale(int size) { return (int) Math.round(size * javafx.scene.text.Font.getDefault().getSize() / 13); }

  /** The stroke with its width (and dash) scaled, e.g. for printing at another resolution. */
  public static java.awt.Stroke scaleStroke(java.awt.Stroke stroke, double scale)
  {
    if (!(stroke instanceof java.awt.BasicStroke s) || scale == 1 || scale <= 0) return stroke;
    float[] dash = s.getDashArray();
    if (dash != null)
    {
      dash = dash.clone();
      for (int i = 0; i < dash.length; i++) dash[i] *= (float) scale;
    }
    return new java.awt.BasicStroke((float) (s.getLineWidth() * scale), s.getEndCap(), s.getLineJoin(), s.getMiterLimit(), dash, s.getDashPhase());
  }

  /** True for colours a light text reads well on. */
  public static boolean isDark(Color c) { return c != null && (0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue()) < 128; }

  /**
   * The background for text of the colour: the one given when it is a colour the text stands out
   * from, else a translucent light or dark one that it stands out from.
   */
  public static java.awt.Paint adjustBackground(java.awt.Paint background, Color text)
  {
    if (text == null) return background;
    if (background instanceof Color bg && isDark(bg) != isDark(text)) return background;
    return isDark(text) ? new Color(255, 255, 255, 200) : new Color(0, 0, 0, 200);
  }

  /** An arrow head pointing along +x with its tip at the origin. */
  public static final java.awt.Polygon ARROW = new java.awt.Polygon(new int[] { 0, -9, -9 }, new int[] { 0, -4, 4 }, 3);

  /** The arrow head of createArrow, pointing along +x with its tip at the origin. */
  public static final java.awt.Polygon ARROW_SHAPE = ARROW;

  /** The shape turned by the angle (radians) about the origin and moved to (x, y). */
  public static java.awt.Polygon rotateShape(java.awt.Polygon shape, double angle, double x, double y)
  {
    double cos = Math.cos(angle), sin = Math.sin(angle);
    java.awt.Polygon p = new java.awt.Polygon();
    for (int i = 0; i < shape.npoints; i++)
      p.addPoint((int) Math.round(x + shape.xpoints[i] * cos - shape.ypoints[i] * sin), (int) Math.round(y + shape.xpoints[i] * sin + shape.ypoints[i] * cos));
    return p;
  }

  /** An arrow head of the shape pointing in the direction of the angle with its tip at (x, y). */
  public static java.awt.Polygon createArrow(java.awt.Polygon shape, double angle, double x, double y) { return rotateShape(shape, angle, x, y); }

  /** The JavaFX colour of an AWT colour (as toUIColor); null for null. */
  public static javafx.scene.paint.Color toFXColor(Color c) { return toUIColor(c); }

  /** The colour with the alpha given (0 to 255). */
  public static javafx.scene.paint.Color withAlpha(javafx.scene.paint.Color c, int alpha) { return new javafx.scene.paint.Color(c.getRed(), c.getGreen(), c.getBlue(), alpha / 255.0); }

  /** The width of the text in the JavaFX font. */
  public static float getStringWidth(String text, javafx.scene.text.Font font)
  {
    javafx.scene.text.Text t = new javafx.scene.text.Text(text);
    t.setFont(font);
    return (float) t.getLayoutBounds().getWidth();
  }

  /** The height of a line of the JavaFX font. */
  public static double getFontHeight(javafx.scene.text.Font font)
  {
    javafx.scene.text.Text t = new javafx.scene.text.Text("Xg");
    t.setFont(font);
    return t.getLayoutBounds().getHeight();
  }

  /** The font of the text of a cell drawn in the font: the font itself. */
  public static javafx.scene.text.Font deriveTextFont(javafx.scene.text.Font font) { return font; }

  /** The font of a cancel mark drawn beside text of the font: the font's family, bold. */
  public static javafx.scene.text.Font deriveCancelFont(javafx.scene.text.Font font)
  {
    return javafx.scene.text.Font.font(font.getFamily(), javafx.scene.text.FontWeight.BOLD, font.getSize());
  }

  /** A plain background of the colour. */
  public static javafx.scene.layout.Background createBackground(Color c)
  {
    return new javafx.scene.layout.Background(new javafx.scene.layout.BackgroundFill(toFXColor(c), null, null));
  }

  /** Runs the task on the JavaFX thread later. */
  public static void invokeLater(Runnable task) { javafx.application.Platform.runLater(task); }

  // ---- Painted tables and console panels ----

  /** True when the windows use the dark theme. */
  public static boolean darkTheme = false;

  /** True when cursors are shown in the large size. */
  public static boolean largeCursors = false;

  public static java.awt.geom.Rectangle2D rect(double x, double y, double w, double h) { return new java.awt.geom.Rectangle2D.Double(x, y, w, h); }

  public static java.awt.geom.Rectangle2D createRect(double x, double y, double w, double h) { return rect(x, y, w, h); }

  public static java.awt.Shape roundRect(double x, double y, double w, double h, double arc) { return new java.awt.geom.RoundRectangle2D.Double(x, y, w, h, arc, arc); }

  public static java.awt.geom.Line2D createLine(double x1, double y1, double x2, double y2) { return new java.awt.geom.Line2D.Double(x1, y1, x2, y2); }

  public static java.awt.geom.Point2D createPoint(double x, double y) { return new java.awt.geom.Point2D.Double(x, y); }

  /** Where the mouse event happened, in the coordinates of its node. */
  public static java.awt.geom.Point2D getPoint(javafx.scene.input.MouseEvent e) { return createPoint(e.getX(), e.getY()); }

  public static Color gray(int v) { return new Color(v, v, v); }

  public static Color grayAlpha(int v, int alpha) { return new Color(v, v, v, alpha); }

  /** A gray of the level (0 to 255). */
  public static Color getColor(int v) { return gray(v); }

  public static Color rgba(int r, int g, int b, int a) { return new Color(r, g, b, a); }

  /** The colour with its red, green and blue multiplied by the factor (0.85 darkens a little). */
  public static Color adjustColor(Color c, double factor)
  {
    int r = (int) Math.min(255, Math.round(c.getRed() * factor)), g = (int) Math.min(255, Math.round(c.getGreen() * factor)),
        b = (int) Math.min(255, Math.round(c.getBlue() * factor));
    return new Color(r, g, b, c.getAlpha());
  }

  /** Runs the task on the JavaFX thread: now when called there, else later. */
  public static void runOnFxThread(Runnable task) { runLater(task); }

  /** Runs the task later on the JavaFX thread, also when called there. */
  public static void runLaterOnFxThread(Runnable task) { javafx.application.Platform.runLater(task); }

  /** The window the main console shows in; set when the console opens. */
  private static javafx.stage.Window mainFrame;

  public static javafx.stage.Window getMainFrame() { return mainFrame; }

  public static javafx.stage.Window getActiveFrame() { return getActiveWindow(); }

  public static void setMainFrame(javafx.stage.Window w) { mainFrame = w; }

  /** The focused window of the program, else the main one. */
  public static javafx.stage.Window getActiveWindow()
  {
    for (javafx.stage.Window w : javafx.stage.Window.getWindows())
      if (w.isFocused() && w instanceof javafx.stage.Stage) return w;
    return mainFrame;
  }

  public static boolean isDoubleClick(javafx.scene.input.MouseEvent e) { return e.getButton() == javafx.scene.input.MouseButton.PRIMARY && e.getClickCount() == 2; }

  public static boolean isControlDown(javafx.scene.input.MouseEvent e) { return e.isControlDown() || e.isShortcutDown(); }

  /** The node of the type that holds the target (the target itself when of the type), or null. */
  public static Object findParent(Object target, Class type)
  {
    for (Object n = target; n != null; n = n instanceof javafx.scene.Node node ? node.getParent() : null)
      if (type.isInstance(n)) return n;
    return null;
  }

  /** The item of the table row the mouse event happened on, or null. */
  public static Object getClickedItem(javafx.scene.input.MouseEvent e)
  {
    javafx.scene.control.TableRow row = (javafx.scene.control.TableRow) findParent(e.getTarget(), javafx.scene.control.TableRow.class);
    return row == null ? null : row.getItem();
  }

  /** The item of the table row a context menu was asked for on, or null. */
  public static Object getContextMenuItem(javafx.scene.input.ContextMenuEvent e)
  {
    javafx.scene.control.TableRow row = (javafx.scene.control.TableRow) findParent(e.getTarget(), javafx.scene.control.TableRow.class);
    return row == null ? null : row.getItem();
  }

  /** Shows the rows' values again. */
  public static void refreshTable(javafx.scene.control.TableView table) { if (table != null) table.refresh(); }

  public static void scrollToEnd(javafx.scene.control.TableView table) { if (table != null && !table.getItems().isEmpty()) table.scrollTo(table.getItems().size() - 1); }

  // ---- trading panels (order book, DOM) ----

  public static java.awt.geom.Rectangle2D rectangle(double x, double y, double w, double h) { return rect(x, y, w, h); }

  public static java.awt.Shape createRoundRect(double x, double y, double w, double h, double arc) { return roundRect(x, y, w, h, arc); }

  /** The colour at the opacity (0 to 1). */
  public static Color fade(Color c, double opacity)
  {
    return c == null ? null : new Color(c.getRed(), c.getGreen(), c.getBlue(), (int)Math.round(Math.max(0, Math.min(1, opacity)) * 255));
  }

  /** The colour darker by the share (0 to 1). */
  public static Color darken(Color c, double share)
  {
    if (c == null) return null;
    double f = 1 - share;
    return new Color((int)(c.getRed() * f), (int)(c.getGreen() * f), (int)(c.getBlue() * f), c.getAlpha());
  }

  /** The colour lighter by the share (0 to 1). */
  public static Color brighten(Color c, double share)
  {
    if (c == null) return null;
    return new Color((int)(c.getRed() + (255 - c.getRed()) * share), (int)(c.getGreen() + (255 - c.getGreen()) * share), (int)(c.getBlue() + (255 - c.getBlue()) * share), c.getAlpha());
  }

  /** Runs the task on the UI thread: now when called there, else later. */
  public static void runOnUiThread(Runnable task) { runOnFxThread(task); }
  public static void invoke(Runnable task) { runOnFxThread(task); }

  /** Runs the task on the UI thread after the delay in ms. */
  public static void runDelayed(Runnable task, long delayMs) { com.melsanex.common.Scheduler.schedule(() -> runLater(task), delayMs); }

  /** Lets go of a node that a panel no longer shows: its bindings to the panel go with it. */
  public static void dispose(javafx.scene.Node node)
  {
    if (node == null) return;
    node.disableProperty().unbind();
    node.visibleProperty().unbind();
    node.getProperties().clear();
  }

  public static void release(javafx.scene.Node node) { dispose(node); }

  /** Where the point (x, y) of the node lies in the coordinates of the other node. */
  public static java.awt.geom.Point2D convertPoint(double x, double y, javafx.scene.Node from, javafx.scene.Node to)
  {
    javafx.geometry.Point2D p = to.sceneToLocal(from.localToScene(x, y));
    return createPoint(p.getX(), p.getY());
  }

  public static boolean isMouseOver(javafx.scene.Node node) { return node != null && node.isHover(); }

  public static void showMenu(javafx.scene.control.ContextMenu menu, javafx.scene.input.ContextMenuEvent e)
  {
    menu.show((javafx.scene.Node)e.getSource(), e.getScreenX(), e.getScreenY());
  }

  /** A scroll that zooms: with the Control (or Command) key held. */
  public static boolean isZoomScroll(javafx.scene.input.ScrollEvent e) { return e.isControlDown() || e.isShortcutDown(); }

  /** Sizes the table's columns to their content. */
  public static void resizeTable(javafx.scene.control.TableView table)
  {
    if (table != null) table.setColumnResizePolicy(javafx.scene.control.TableView.UNCONSTRAINED_RESIZE_POLICY);
  }

  /** The names as list items. */
  public static java.util.List toItems(java.util.List names) { return new java.util.ArrayList(names == null ? java.util.List.of() : names); }

  public static java.util.List fromItems(java.util.List items) { return new java.util.ArrayList(items); }
}
