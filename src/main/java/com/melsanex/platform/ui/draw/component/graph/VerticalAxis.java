/*
 * Maps a numeric value range onto a vertical strip of pixels in a chart and paints tick marks,
 * tick labels and named value labels on the left side, the right side or both. It also converts
 * between values and y coordinates. A caller sets the range with setUnpaddedRange or
 * setAbsoluteRange and sets the bounds with setBounds. recalculateRange then derives the padded
 * maxValue and minValue, and recomputeScale derives the pixel factors that valueToOffset and
 * yToValue read. Most setters only mark the layout stale, so updateLayout has to run before
 * painting for layoutTicks to rebuild gridPositions and tickLabels. Named labels live in one map
 * and two ordered lists, which putLabel and removeLabel keep in step: one list fixes draw order
 * and the other hit-test order.
 */
package com.melsanex.platform.ui.draw.component.graph;

import app.drawing.GuideSettings;
import defaults.AppDefaults;
import com.melsanex.common.ColorPalette;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.util.ElementList;
import com.melsanex.platform.common.AxisStrokes;
import com.melsanex.platform.common.Enums.AxisStyle;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.databean.IndicatorHome;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.sdk.common.IndicatorInfo;
import com.melsanex.platform.ui.draw.BarDataSource;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Vertical axis of a chart. Handles painting and layout of tick labels and axis labels. */
public abstract class VerticalAxis
{
  /**
   * Bit flags held in sideFlags. RIGHT_SIDE and LEFT_SIDE choose which sides are laid out and
   * painted, BOTH_SIDES combines them, and HIDE_LABELS suppresses text while marks are still
   * drawn.
   */
  public static final int RIGHT_SIDE = 0x01;
  public static final int LEFT_SIDE  = 0x02;
  public static final int BOTH_SIDES = RIGHT_SIDE | LEFT_SIDE;
  public static final int HIDE_LABELS = 0x04;

  /**
   * Keyed by label name. Holds the IndicatorInfo given to addLabel or updateLabelInfo, and
   * removeLabel drops the entry together with the label.
   */
  private Map indicatorInfos = new HashMap();
  /**
   * Name-to-AxisLabel map that owns the labels ordered by the two ElementLists below.
   */
  private Map labels = new HashMap();
  // Same AxisLabel instance stored in both lists: one in drawing order, one in hit-test order.
  private ElementList labelDrawList = new ElementList();
  /**
   * putLabel inserts at the front of this list and at the end of labelDrawList, so the label
   * painted last is the first one labelNameAt tests.
   */
  private ElementList labelHitList = new ElementList();

  private Font axisFont;
  private Font defaultFont;
  private Font widestFontCache;   // cached result of getWidestFont(); null = stale
  /**
   * Ascent of axisFont, used by the paint methods to centre tick label text on its tick position.
   */
  private int ascent;
  private FontMetrics fontMetrics;
  private List gridPositions; // Pixel positions of the minor tick marks (Y)
  private List tickLabels; // List of TickLabel
  /**
   * Size of each side as of the last layoutTicks. It stays null until that side has been laid out,
   * which makes getLeftBounds and getRightBounds return null.
   */
  private Dimension rightSize;
  private Dimension leftSize;

  protected BarDataSource drawContext;

  protected int sideFlags = RIGHT_SIDE;
  private boolean needsLayout = true;

  /**
   * topPadding and bottomPadding are in pixels and are converted to value units by
   * recalculateRange. maxValuePadding and minValuePadding are added directly in value units.
   */
  private double topPadding = 0, bottomPadding = 0, maxValuePadding = 0, minValuePadding = 0;

  /**
   * Zero or below means getRightWidth and getLeftWidth fall back to getDefaultWidth().
   */
  private int rightWidthOverride = -1, leftWidthOverride = -1;

  /**
   * Double.MIN_VALUE, the smallest positive double, marks an unset end; hasRange() stays false
   * while either end still holds it.
   */
  private double unpaddedMax=Double.MIN_VALUE, unpaddedMin=Double.MIN_VALUE;
  /**
   * maxValue and minValue are the padded range that is actually drawn. inverseMin is 1 over the
   * padded bottom value and feeds the log mapping.
   */
  private double maxValue = 0, minValue, inverseMin, valueRange;

  protected TickSpacing tickSpacing = null;
  private double valuePerPixel = 1, pixelsPerValue = 1; // pixels per one unit of value
  /**
   * Pixels per rounding-precision step, computed in recomputeScale.
   */
  private double pixelsPerStep;
  /**
   * Pixel height of the bounds and its reciprocal; yToValue and recalculateRange multiply by the
   * reciprocal instead of dividing.
   */
  private double height, inverseHeight;

  private boolean inverted = false;
  
  /**
   * Integer y of the bounds. valueToY adds it and yToValue subtracts it to move between panel and
   * axis-local coordinates.
   */
  private int topY = 0;
  
  private Rectangle2D bounds = new Rectangle2D.Double(); // bounds within the chart panel
  private double logRange; // log(maxValue / minValue)
  private double inverseLogRange;  // inverse of logRange

  /**
   * When non-null, this overrides the tick-derived precision in getRoundingPrecision, except for
   * percent-change bars.
   */
  protected Double roundingPrecision = null;

  private boolean autoRange = true;
  // Guards layoutTicks() against re-entrant calls.
  private boolean updatingLayout = false;
  
  /**
   * Only fonts and the ascent are set up here; no range or bounds exist yet, so hasRange() is
   * false until a range setter runs.
   */
  public VerticalAxis()
  {
    axisFont = AppDefaults.getAxisFont();
    defaultFont = AppDefaults.getDefaultFont();
    ascent = UIUtil.getFontMetrics(axisFont).getAscent();
  }

  /**
   * Releases the references to the data source, the label map and the tick labels.
   */
  public void detach() { drawContext = null; labels = null; tickLabels = null; }

  /**
   * Only marks the layout stale. The new source's bar type can change getRoundingPrecision, which
   * layoutTicks reads.
   */
  public void setDrawContext(BarDataSource drawContext) {
    this.drawContext = drawContext;
    invalidate();
  }

  /**
   * Reloads the fonts from defaults and clears the cached metrics and widest font so they are
   * rebuilt. It then lays out at once instead of waiting for the next updateLayout call.
   */
  public void refresh() {
    axisFont = AppDefaults.getAxisFont();
    ascent = UIUtil.getFontMetrics(axisFont).getAscent();
    defaultFont = AppDefaults.getDefaultFont();
    fontMetrics = null;
    widestFontCache = null;
    needsLayout = true;
    updateLayout();
  }

  /**@return null if the left side is not shown or has not been laid out */
  public Rectangle getLeftBounds() {
    // The left side starts at the bounds origin and takes the size computed by the last layout.
    if ((sideFlags & LEFT_SIDE) == 0 || leftSize == null) return null;
    Rectangle2D bounds = getBounds();
    if (bounds == null) return null;
    return new Rectangle((int)bounds.getX(), (int)bounds.getY(), leftSize.width, leftSize.height);
  }

  /**@return null if the right side is not shown or has not been laid out */
  public Rectangle getRightBounds() {
    if ((sideFlags & RIGHT_SIDE) == 0 || rightSize == null) return null;
    Rectangle2D bounds = getBounds();
    if (bounds == null) return null;
    // The right side's x is the bounds width minus the right width, so width 800 and right width
    // 60 give x 740; the bounds x itself is not added.
    double x = bounds.getWidth() - getRightWidth();
    return new Rectangle((int)x, (int)bounds.getY(), rightSize.width, rightSize.height);
  }

  public boolean containsPoint(Point2D point) {
    if (point == null) return false;
    // A point anywhere inside either shown side counts as contained.
    Rectangle leftBounds = getLeftBounds(), rightBounds = getRightBounds();
    if (leftBounds != null && leftBounds.contains(point)) return true;
    if (rightBounds != null && rightBounds.contains(point)) return true;
    return false;
  }

  public Rectangle getLabelBounds(String name) {
    AxisLabel label = (AxisLabel) labels.get(name);
    if (label == null) return null;
    // A label whose value lies outside the padded min..max range is not visible, so no bounds are
    // reported for it.
    if (label.getValue()>getMaxValue() || label.getValue()<getMinValue()) return null;
    return label.getBounds();
  }

  public Rectangle getLabelTextBounds(String name) {
    AxisLabel label = (AxisLabel) labels.get(name);
    if (label == null) return null;
    if (label.getValue()>getMaxValue() || label.getValue()<getMinValue()) return null;
    return label.getTextBounds();
  }

  public void showLabel(String name) {
    // Re-inserts an existing label at the front of the draw list, where it is painted first and
    // sits beneath the others, and at the end of the hit list, where it is tested last.
    // removeLabel also clears the indicator info, so the info is saved before the removal and put
    // back after it.
    AxisLabel label = getLabel(name);
    if (label == null) return;
    IndicatorInfo info = (IndicatorInfo)indicatorInfos.get(name);
    removeLabel(name); 
    labels.put(name, label);    
    if (info != null) indicatorInfos.put(name, info);
    labelDrawList.add(0, label); 
    labelHitList.add(label); 
  }

  /**@return The name of the Label at the specified point or null if none. */
  public String labelNameAt(Point point) {
    // Points outside both sides are rejected before any label is scanned.
    if (!containsPoint(point)) return null;
    // Scans in hit-test order, so where labels overlap the one most recently added through
    // putLabel wins.
    for (AxisLabel label : (List<AxisLabel>)labelHitList.getElements()) {
      if (label == null) continue;
      if (label.contains(point)) return label.getName();
    }
    return null;
  }
  
  public String labelNameAt(Point point, String... excludeList) {
    if (!containsPoint(point)) return null;
    for (AxisLabel label : (List<AxisLabel>)labelHitList.getElements()) {
      if (label == null) continue;
      String name = label.getName();
      // A null exclude list skips no name.
      if (excludeList != null) {
        boolean exclude = false;
        for (String s : excludeList) {
          // Keeps checking the rest of the exclude list after a match; only the flag matters.
          if (Util.compare(s, name)) exclude = true;
        }
        if (exclude) continue;
      }
      if (label.contains(point)) return label.getName();
    }
    return null;
  }
  
  public boolean isOnResizeEdge(Point point) {
    // The resize edge is a 10-pixel band at the inner end of each side: the right end of the left
    // side and the left end of the right side.
    Rectangle leftBounds = getLeftBounds(), rightBounds = getRightBounds();
    if (leftBounds != null && leftBounds.contains(point) && point.x >= leftBounds.width - 10) return true;
    if (rightBounds != null && rightBounds.contains(point) && point.x <= rightBounds.x + 10) return true;
    return false;
  }

  /** Returns true if the point is inside one of the sides but away from its resize edge */
  public boolean isOnAxisBody(Point2D point) {
    // The complement of isOnResizeEdge within each side's bounds.
    Rectangle leftBounds = getLeftBounds(), rightBounds = getRightBounds();
    if (leftBounds != null && leftBounds.contains(point) && point.getX() < leftBounds.width - 10) return true;
    if (rightBounds != null && rightBounds.contains(point) && point.getX() > rightBounds.x + 10) return true;
    return false;
  }

  public boolean intersects(Rectangle2D rect) {
    // A null rectangle counts as intersecting, so a caller passing no dirty area gets true.
    if (rect == null) return true;
    Rectangle leftBounds = getLeftBounds();
    if (leftBounds != null && leftBounds.intersects(rect))
      return true;
    Rectangle rightBounds = getRightBounds();
    if (rightBounds != null && rightBounds.intersects(rect))
      return true;
    return false;
  }

  /** Paints the vertical axis on the left and/or right side, depending on the side flags. */
  public void paint(Graphics2D g)
  {
    // Nothing is painted until a range has been set.
    if (!hasRange()) return;

    // Saved so the clip can be narrowed to the side being painted and restored afterwards.
    Rectangle clipBounds = g.getClipBounds();
    if ((sideFlags & LEFT_SIDE) != 0) {
      // The left side is painted with drawRightSide, which draws the axis line at the side's far
      // edge and right-aligns labels against it.
      drawRightSide(g, getLeftBounds());
      Rectangle bounds = getLeftBounds();
      if (bounds != null) {
        if (clipBounds == null)
          drawRightSide(g, bounds);
        else {
          // Only the part of the side inside the current clip is repainted; an empty intersection
          // skips painting.
          Rectangle rect = clipBounds.intersection(bounds);
          if (!rect.isEmpty()) {
            g.setClip(rect);
            drawRightSide(g, bounds);
            g.setClip(clipBounds);
          }
        }
      }
    }
    
    if ((sideFlags & RIGHT_SIDE) != 0) {
      // The right side is painted with drawLeftSide, which places the axis line at x 0 and writes
      // labels to its right.
      Rectangle bounds = getRightBounds();
      if (bounds == null) return;
      if (clipBounds == null)
        drawLeftSide(g, bounds);
      else {
        Rectangle rect = clipBounds.intersection(bounds);
        if (!rect.isEmpty()) 
          drawLeftSide(g, bounds);
      }
    }
  }
  
  /**
   * Paints one side in side-local coordinates by translating to the bounds origin. The finally
   * block undoes the translation even when a check returns early. Width and height come from
   * rightSize, so a prior layout with the right side shown is needed.
   */
  private void drawLeftSide(Graphics2D g, Rectangle bounds) {
    if (bounds == null) return;
    int width = rightSize.width;
    int height = rightSize.height;

    BarDataSource ds = drawContext;
    if (ds==null) return;
    
    ChartTheme theme = ds.getTheme();

    g.setStroke(com.melsanex.platform.common.AxisStrokes.SOLID_LINE);    
    g.translate(bounds.x, bounds.y);
    try {
      // Transparent sources keep what lies beneath. Otherwise a solid theme background is filled,
      // with the area cleared first when that colour is translucent, and gradient themes are only
      // cleared.
      if (!ds.isTransparent()) {
        if (!theme.isGradient()) {
          Color bg = theme.BACKGROUND;
          if (bg.getAlpha() < 255) g.clearRect(0, 0, width, height);
          g.setPaint(bg);
          g.fillRect(0, 0, width, height);
        }
        else
          g.clearRect(0, 0, width, height);
      }
      AxisStyle style = GlobalSettings.getChartSettings().getAxisStyle();
      // INSIDE draws AXIS_LINE2 at the edge and AXIS_LINE at x 6. OUTSIDE draws AXIS_LINE2 at x 6
      // and falls into SIMPLE, which draws AXIS_LINE at the edge.
      switch(style) {
        case INSIDE :
          g.setPaint(theme.AXIS_LINE2);
          g.drawLine(0, 0, 0, height);
          g.setPaint(theme.AXIS_LINE);
          g.drawLine(6, 0, 6, height);
          break;
        case OUTSIDE:
          g.setPaint(theme.AXIS_LINE2);
          g.drawLine(6, 0, 6, height);
          // fall through
        case SIMPLE:
          g.setPaint(theme.AXIS_LINE);
          g.drawLine(0, 0, 0, height);
      }
      g.setFont(axisFont);

      List gridPositions = this.gridPositions;
      if (Util.isEmpty(gridPositions)) return;
      
      g.setPaint(theme.AXIS_LINE);
      // Minor tick marks span 3 pixels: x 3..6 for INSIDE and x 0..3 for the other styles.
      int x = 1;
      int x1, x2;
      x1 = x + 2;
      x2 = x + 5;
      if (style != AxisStyle.INSIDE) {
        x1 = x - 1;
        x2 = x + 2;        
      }
      for (Integer pos : (List<Integer>)gridPositions) {
        g.drawLine(x1, pos, x2, pos);
      }

      List labels = tickLabels;
      if (Util.isEmpty(labels)) return;

      int ascent = this.ascent;
      for (int i = 0; i < labels.size(); i++) {
        TickLabel label = (TickLabel)labels.get(i);
        // Tick labels within 3 pixels of the top are skipped entirely, mark included.
        if (label.position < 3)
          continue;
        // draw little marks
        g.setPaint(theme.AXIS_LINE);
        g.drawLine(x-1, label.position, x+5, label.position);
        // The baseline centres the ascent on the tick: ascent 12 and position 100 give baseline
        // 105. Text that would start above the top, or whose baseline falls below the bottom, is
        // left out.
        int y = label.position + ascent / 2 - 1;
        if (y - ascent < 0 || y > height) continue; // Don't draw labels outside bounds of the axis!
        // draw tick label to the right
        if ((sideFlags & HIDE_LABELS) == 0) {
          g.setPaint(theme.AXIS_TEXT);
          g.drawString(label.text, x+8, y);
        }
      }
    } finally {
      g.translate(-bounds.x, -bounds.y);
    }
    
  }
 
  /**
   * Mirror of drawLeftSide for a side whose axis line sits at its right edge. Unlike drawLeftSide,
   * the size comes from the bounds passed in.
   */
  private void drawRightSide(Graphics2D g, Rectangle bounds) {
    if (bounds == null) return;
    int width = bounds.width;
    int height = bounds.height;

    BarDataSource ds = drawContext;
    if (ds==null) return;
    
    ChartTheme theme = ds.getTheme();

    g.setStroke(com.melsanex.platform.common.AxisStrokes.SOLID_LINE);    
    g.translate(bounds.x, bounds.y);
    try {
      if (!ds.isTransparent()) {
        if (!theme.isGradient()) {
          Color bg = theme.BACKGROUND;
          if (bg.getAlpha() < 255) g.clearRect(0, 0, width, height);
          g.setPaint(bg);
          g.fillRect(0, 0, width, height);
        }
        else
          g.clearRect(0, 0, width, height);
      }
      AxisStyle style = GlobalSettings.getChartSettings().getAxisStyle();
      switch(style) {
        case INSIDE:
          g.setPaint(theme.AXIS_LINE2);
          g.drawLine(width-1, 0, width-1, height);
          g.setPaint(theme.AXIS_LINE);
          g.drawLine(width-6, 0, width-6, height);
          break;
        case OUTSIDE:
          g.setPaint(theme.AXIS_LINE2);
          g.drawLine(width-6, 0, width-6, height);
          // fall through
        case SIMPLE:
          g.setPaint(theme.AXIS_LINE);
          g.drawLine(width - 1, 0, width - 1, height);
      }

      List gridPositions = this.gridPositions;
      if (Util.isEmpty(gridPositions)) return; 

      g.setFont(axisFont);
      // Minor ticks span 3 pixels and end 2 pixels inside the edge line for INSIDE; for the other
      // styles they touch it.
      int x = width-1;
      int x1, x2;
      x1 = x - 5;
      x2 = x - 5 + 3;
      if (style != AxisStyle.INSIDE) {
        x1 = x - 3;
        x2 = x - 3 + 3;
      }

      g.setPaint(theme.AXIS_LINE);
      for (Integer pos : (List<Integer>)gridPositions) {
        // draw little marks
        g.drawLine(x1, pos, x2, pos);
      }

      List labels = tickLabels;
      if (Util.isEmpty(labels)) return;

      int ascent = this.ascent;
      int separator = 8;
      for (int i = 0; i < labels.size(); i++) {
        TickLabel label = (TickLabel)labels.get(i);
        // Tick labels within 5 pixels of the top are skipped.
        if (label.position < 5)
          continue;
        // draw little marks
        g.setPaint(theme.AXIS_LINE);
        g.drawLine(x-5, label.position, x+1, label.position);
        int y = label.position + ascent / 2 - 1;
        int w = label.width;
        if (y - ascent < 0 || y > height) continue; // Don't draw labels outside bounds of the axis!
        if ((sideFlags & HIDE_LABELS) == 0) {
          // draw tick label
          g.setPaint(theme.AXIS_TEXT);
          // Text is right-aligned 8 pixels left of the edge: width 60 and text width 30 give 59 -
          // 30 - 8 = 21. Text wider than the side is clamped to start at 0.
          int xStart = x - w - separator;
          if (xStart < 0) xStart = 0;
          g.drawString(label.text, xStart, y);
        }
      }
    } finally {
      g.translate(-bounds.x, -bounds.y);
    }
    
  }
  
  /**
   * Converts each tick label's axis-local position to panel y by adding the bounds y. Before any
   * layout it returns an empty list.
   */
  public List getTickPixelPositions() {
    List list = new ArrayList();
    List labels = this.tickLabels;
    if (Util.isEmpty(labels)) return list;
    int offset = (int)getBounds().getY();
    for (int i = 0; i < labels.size(); i++) {
      TickLabel label = (TickLabel)labels.get(i);
      list.add(Integer.valueOf(label.position + offset));
    }
    return list;
  }

  /** Draws a horizontal grid line for each tick position */
  public void drawGrid(Graphics2D g, int x1, int x2)
  {
    List labels = this.tickLabels;
    if (Util.isEmpty(labels)) return;

    // The "gridDash" chart setting selects the dashed grid stroke; the caller's stroke is restored
    // on both exit paths below.
    BasicStroke stroke = GlobalSettings.getChartSettings().is("gridDash") ? AxisStrokes.GRID_LINE : AxisStrokes.SOLID_LINE; 
    Stroke origStroke = g.getStroke();
    
    g.setStroke(stroke);
    g.setPaint(drawContext.getTheme().GRID_LINE);

    // Tick positions are local to a side, so that side's y is added. The right side is preferred,
    // and with neither side laid out nothing is drawn.
    Rectangle bounds = getRightBounds();
    if (bounds == null) bounds = getLeftBounds();
    if (bounds == null) { g.setStroke(origStroke); return; }
    int length = labels.size();
    for (int i = 0; i < labels.size(); i++)
    {
      // Only draw every other grid line unless there are two or fewer
      if (!(i % 2 == 0 || length <= 2)) continue;
      TickLabel label = (TickLabel)labels.get(i);
      if (label == null || label.position <= 1) continue;
      g.drawLine(x1, label.position + bounds.y, x2, label.position + bounds.y);
    }
    g.setStroke(origStroke);
  }

  /**
   * Paints in four passes so each pass lands on top of the one before: underlay labels, then
   * ordinary labels, then top labels that are not built in, then built-in top labels. Nothing is
   * drawn while HIDE_LABELS is set.
   */
  public final void drawLabels(Graphics2D g) {
    // draw after gridlines
    if ((sideFlags & HIDE_LABELS) == 0 && labels != null) {
      List<AxisLabel> drawSortedLabels = labelDrawList.getElements();
      
      for (AxisLabel label : drawSortedLabels) {
          if (label.isUnderlay()) {
              label.draw(g, getLeftBounds(), getRightBounds());
          }
      }
      
      List topLabels = null;
      for (AxisLabel label : drawSortedLabels) {
        if (label.isTop()) {
          if (topLabels == null) topLabels = new ArrayList();
          topLabels.add(label);
          continue;
        }
        // A label flagged both top and underlay is drawn in the underlay pass and again in a top
        // pass.
        if (!label.isUnderlay())
          label.draw(g, getLeftBounds(), getRightBounds());
      }
      
      // Draw the top labels AFTER because there may be overlap
      if (topLabels == null) {
        return;
      }
      for (AxisLabel label : (List<AxisLabel>)topLabels) {
        if (!label.isBuiltIn()) {
          label.draw(g, getLeftBounds(), getRightBounds());          
        }
      }
      // Now draw the built-in
      for (AxisLabel label : (List<AxisLabel>)topLabels) {
        if (label.isBuiltIn()) {
          label.draw(g, getLeftBounds(), getRightBounds());
        }
      }
    }
  }

  public Font getAxisFont() { return axisFont; }
  public Font getDefaultFont() { return defaultFont; }

  /**
   * Metrics of the default font, built lazily and cleared by refresh().
   */
  public FontMetrics getFontMetrics() {
    if (fontMetrics == null) {
      fontMetrics = UIUtil.getFontMetrics(getDefaultFont());
    }
    return fontMetrics;
  }

  /**
   * Equal bounds return early. Otherwise the new height changes how pixel padding converts to
   * values, so the range is recalculated before the scale, and then the layout is marked stale. A
   * zero height makes inverseHeight infinite.
   */
  public void setBounds(Rectangle2D bounds) {
    if (getBounds().equals(bounds)) return;
    this.bounds = bounds;
    height = bounds.getHeight();
    inverseHeight = 1 / height;
    topY = (int)bounds.getY();
    recalculateRange();
    recomputeScale();
    invalidate();
  }

  /**@return the bounds of the axis within the chart panel */
  public Rectangle2D getBounds() {
    return bounds;
  }
  
  // Returns the left edge of the content area
  public int getContentLeft() {
    // Left edge of the area between the sides: the bounds x, plus the left width when the left
    // side is shown.
    int x = (int)getBounds().getX();
    if ((sideFlags & LEFT_SIDE) != 0)
      return x + getLeftWidth();
    return x;
  }

  // Returns the right edge of the content area
  public int getContentRight() {
    // Right edge of the area between the sides: the bounds right edge, minus the right width when
    // the right side is shown.
    int x = (int)(getBounds().getX() + getBounds().getWidth());
    if ((sideFlags & RIGHT_SIDE) != 0)
      return x - getRightWidth();
    return x;
  }

  public void invalidate() {
    needsLayout = true;
  }

  /**
   * Subtracts the width of each side shown. For example, width 800, left and right widths 60 and
   * BOTH_SIDES give 680.
   */
  public int subtractSideWidths(int width) {
    if ((sideFlags & LEFT_SIDE) != 0)
      width -= getLeftWidth();
    if ((sideFlags & RIGHT_SIDE) != 0)
      width -= getRightWidth();
    return width;
  }

  public int getPixelHeight() { return (int)getBounds().getHeight(); }
  /**
   * Height as stored by setBounds, as a double; getPixelHeight truncates the bounds height
   * instead.
   */
  public double getAxisHeight() { return height; }

  /**
   * Returns, largest first, the table entries that divide value exactly. Small values skip the
   * large entries: for value 100 the scan starts at 100 and yields 100, 50, 25, 20, 10, 5, 4 and
   * 2.
   */
  protected static List getDivisors(long value) {
    long div[] = {
          10000000000000l,5000000000000l, 250000000000l,  200000000000l, 1000000000000l,  500000000000l,  25000000000l, 20000000000l, 
          100000000000l,50000000000l,  2500000000l,  2000000000l, 10000000000l,  5000000000l,  250000000l, 200000000l,
          1000000000l,500000000l,  25000000l,  20000000l, 100000000l,  50000000l,  2500000l, 2000000l, 
          1000000l,500000l,  250000l,  200000l, 100000l, 50000l, 25000l,  20000l,
          10000l,5000l,  2500l, 2000l, 1000l,  500l,  250l, 200l, 100l, 64, 50, 32, 25, 20, 16, 10, 8, 5, 4, 3, 2
    };
    List list = new ArrayList();
    // Starting indices chosen by magnitude; values above 1000000 scan the whole table.
    int start = 0;
    if (value <= 100) start = 40;
    else if (value <= 1000) start = 36;
    else if (value <= 10000) start = 32;
    else if (value <= 100000) start = 28;
    else if (value <= 1000000) start = 24;
    for (int i = start; i < div.length; i++) {
      long test = div[i];
      if (test <= value && value % test == 0) {
        list.add(Long.valueOf(test));
      }
    }
    return list;
  }
  
  /**
   * Panel y for a value: the axis top plus the offset from valueToOffset.
   */
  public double valueToY(double value) { return topY + valueToOffset(value); }
  public double getValuePerPixel() { return valuePerPixel; }
  public double getPixelsPerStep() { return pixelsPerStep; }

  /** Recomputes the scale factors from the current range and height */
  private void recomputeScale() {
    // Skipped until a positive height exists. Example: range 0..100 and height 200 give
    // valuePerPixel 0.5 and pixelsPerValue 2; with precision 0.01, pixelsPerStep is 200 / 10000 =
    // 0.02.
    if (bounds == null || height <= 0) return;
    valueRange = maxValue - minValue;
    valuePerPixel = height == 0 ? 0 : valueRange / height;
    // Log of max over the magnitude of min, read only by the log-scale branches.
    logRange = Math.log(maxValue / Math.abs(minValue));
    inverseLogRange = logRange == 0 ? 0 : 1 / logRange;
    pixelsPerValue = valueRange == 0 ? 0 : height / valueRange;
    pixelsPerStep = height / Math.round(valueRange / getRoundingPrecision());
  }
  
  /**
   * Returns the offset below the axis top. For a linear, upright axis with range 0..100 and height
   * 200, value 25 gives 200 - 25*2 = 150; inverted puts the minimum at the top, so the same value
   * gives 50. On a log scale the offset is the share of log(value/min) in logRange, negative
   * values use their magnitude, and zero uses the linear formula.
   */
  protected double valueToOffset(double value) {
    
    if (inverted) {
      if (isLogScale() && value != 0) {
        if (value < 0)
          return height * Math.log(- value * inverseMin) * inverseLogRange;
        return height * Math.log(value * inverseMin) * inverseLogRange;
      } 
      else  {
        return (value - minValue) * pixelsPerValue;
      }
    }
    else {
      if (isLogScale() && value != 0) {
        if (value < 0)
          return (height - height*Math.log(-value * inverseMin)*inverseLogRange);
       return (height - height*Math.log(value * inverseMin)*inverseLogRange);
      } 
      else {
        return height - (value - minValue) * pixelsPerValue;
      }
    }

  }

  /**
   * Inverse of valueToY. With topY 10, height 200 and range 0..100, y 160 gives rel = 1 - 150/200
   * = 0.25 and value 25. On a log scale, e is raised to rel times logRange and the result is
   * scaled by minValue.
   */
  public double yToValue(double v) {
    double rel = (v - topY) * inverseHeight;
    if (inverted) {
      if (isLogScale()) return Math.exp(rel * logRange) * minValue;
      else return rel * valueRange + minValue;
    }
    else  {
      rel = 1 - (v - topY) * inverseHeight;
      if (isLogScale()) return Math.exp(rel * logRange) * minValue;
      else return rel * valueRange + minValue;
    }
  }
  
  /**
   * An empty or reversed range becomes 0..1. When the max is below 10000, both ends are rounded to
   * 7 places so tiny float differences do not register as a change. Returns false when the rounded
   * range equals the stored one. Otherwise it stores the range, recomputes padding and scale, asks
   * the subclass for tick spacing and marks the layout stale.
   */
  public boolean setUnpaddedRange(double minValue, double maxValue) {
    if (maxValue == minValue || maxValue < minValue) {
      minValue = 0;
      maxValue = 1;
    }

    if (maxValue < 10000) {
      maxValue = Util.roundDouble(maxValue, 7);
      minValue = Util.roundDouble(minValue, 7);
    }
    
    if (maxValue == unpaddedMax && minValue == unpaddedMin) return false;

    unpaddedMax = maxValue;
    unpaddedMin = minValue;

    recalculateRange();
    calculateTickSpacing();

    invalidate();

    return true;
  }

  /**
   * Sets the drawn range directly. Reversed ends are logged and swapped, both ends are rounded to
   * 6 places and copied into the unpadded range, and pixel padding is cleared. The value-unit
   * paddings are not added here.
   */
  public void setAbsoluteRange(double min, double max) {
    if (max < min) {
      Util.log.warning("VericalAxis::setABSRange high (" + max + ") < low (" + min + ")");
      Util.printStackTrace();
      double t = min;
      min = max;
      max = t;
    }

    maxValue = Util.roundDouble(max, 6);
    minValue = Util.roundDouble(min, 6);

    unpaddedMax = maxValue;
    unpaddedMin = minValue;

    topPadding = 0;
    bottomPadding = 0;
    inverseMin = 1 / minValue;

    recomputeScale();
    invalidate();
  }

  /**
   * Like hasRange, but also rejects a zero at either end.
   */
  public boolean hasValidRange() {
    return (unpaddedMin != Double.MIN_VALUE && unpaddedMax != Double.MIN_VALUE && unpaddedMin != 0 && unpaddedMax != 0);
  }

  /**
   * Resets the unpadded range. An empty range falls back to 0..1.
   **/
  public void resetRange() { setUnpaddedRange(0, 0); }

  /** Returns true if the logarithmic scale is in use */
  protected boolean isLogScale() {
    // Subclasses opt in through allowsLogScale, and a minimum of zero or below always gives a
    // linear scale.
    return allowsLogScale() && unpaddedMin > 0;
  }

  /** Calculate the minValue and maxValue */
  private void recalculateRange()
  {
    // Builds the drawn range in three steps: put the unpadded ends in order, widen them by the
    // pixel paddings converted to value units, then add the value-unit paddings.
    if (unpaddedMax < unpaddedMin) {
      Util.log.warning("VericalAxis::calcMinMax unpaddedMaxValue (" + unpaddedMax + ") < unpaddedMinValue (" + unpaddedMin + ")");
      double t = unpaddedMax;
      unpaddedMax = unpaddedMin;
      unpaddedMin = t;
    }
    
    double range = unpaddedMax - unpaddedMin;
    double maxValue = unpaddedMax, minValue = unpaddedMin;
    // Only add topPadding & bottomPadding when range and height are positive
    if (range > 0 && height > 0 && (topPadding != 0 || bottomPadding != 0)) {
      if (isLogScale()) {
        // logarithmic scaling
        double logRange = Math.log(maxValue / Math.abs(minValue));
        // The pixel span is stretched to run from topPadding above the top to bottomPadding below
        // the bottom, and both ends are mapped back through the log formula using the old minimum.
        double height = topY + this.height + bottomPadding, low = topY - topPadding;
        if (inverted) {
          maxValue = Math.exp((low - topY) * inverseHeight * logRange) * minValue;
          minValue = Math.exp((height - topY) * inverseHeight * logRange) * minValue;
        }
        else {
          maxValue = Math.exp((1 - (low - topY) * inverseHeight) * logRange) * minValue;
          minValue = Math.exp((1 - (height - topY) * inverseHeight) * logRange) * minValue;
        }
      }
      else {
        double valuePerPixel = range / height;

        if (inverted) {
          maxValue += bottomPadding * valuePerPixel;
          minValue -= topPadding * valuePerPixel;
        }
        else {
          maxValue += topPadding * valuePerPixel;
          minValue -= bottomPadding * valuePerPixel;
        }
      }
    }
    if (maxValue < minValue) {
      Util.log.warning("VericalAxis::calcMinMax1 maxValue (" + maxValue + ") < minValue (" + minValue + ")");
      double t = maxValue;
      maxValue = minValue;
      minValue = t;
    }
    
    double top, bot;
    // When inverted, maxValuePadding moves the bottom end and minValuePadding moves the top end.
    if (inverted) {
      top = maxValue + minValuePadding;
      bot = minValue + maxValuePadding;
    }
    else {
      top = maxValue + maxValuePadding;
      bot = minValue + minValuePadding;
    }
    // Computed before the ends are put in order.
    inverseMin = 1 / bot;
    if (top < bot) {
      Util.log.warning("VericalAxis::calcMinMax2 maxValue (" + top + ") < minValue (" + bot + ")");
      double t = top;
      top = bot;
      bot = t;
    }
    
    this.maxValue = top;
    this.minValue = bot;

    recomputeScale();
  }

  /**
   * Multiplies the argument by value per pixel: range 100 over height 200 with argument 10 gives
   * 5.
   */
  public double valueToPixelSpan(double value) { return Math.abs(getMaxValue() - getMinValue()) / height * value; }

  public double getMaxValue() { return maxValue; }
  public double getMinValue() { return minValue; }
  public double getUnpaddedMin() { return unpaddedMin; }
  public double getUnpaddedMax() { return unpaddedMax; }

  public abstract int getDefaultWidth();

  protected abstract TickSpacing calculateTickSpacing();

  public abstract String formatValue(double d);
  
  /**
   * Rounds to getRoundingPrecision; the Fine variant uses a tenth of that precision.
   */
  public double roundValue(double d) { return Util.round(d, getRoundingPrecision()); }
  public double roundValueFine(double d) { return Util.round(d, getRoundingPrecision()/10); }

  public String formatLabel(double value) {
    return formatValue(value); 
  }

  /** Sets the width of the right side; values <= 0 use the default width */
  public void setRightWidthOverride(int w) {
    if (w == rightWidthOverride) return;
    rightWidthOverride = w;
    invalidate();
  }
  
  public int getRightWidth() {
    // Auto Layout
    if (rightWidthOverride <= 0) {
      return getDefaultWidth();
    }
    return rightWidthOverride;
  }

  /** Sets the width of the left side; values <= 0 use the default width */
  public void setLeftWidthOverride(int w) {
    if (w == leftWidthOverride) return;
    leftWidthOverride = w;
    invalidate();
  }
  
  public int getLeftWidth() {
    if (leftWidthOverride <= 0) {
      return getDefaultWidth();
    }
    return leftWidthOverride;
  }

  public int getIntBoundsHeight()
  {
    return (int)getBounds().getHeight();
  }

  /**
   * Reads tickSpacing, which stays null until calculateTickSpacing has been run by
   * setUnpaddedRange or layoutTicks.
   */
  public double getMajorTickInterval() {
    return tickSpacing.majorSpacing;
  }

  public int getSideFlags() { return sideFlags; }

  public void setSideFlags(int f) {
    sideFlags = f;
    invalidate();
  }

  /** @return true if a range has been set */
  public boolean hasRange() {
    return unpaddedMin != Double.MIN_VALUE && unpaddedMax != Double.MIN_VALUE;
  }

  public void addLabel(String name, double value) {
    addLabel(name, value, ColorPalette.BLACK, ColorPalette.BLACK, ColorPalette.WHITE, null);
  }

  public void addLabel(String name, double value, Paint fillColor, Paint textColor, Paint outlineColor, Font font) {
    // An existing label of this name is left untouched; setLabel changes one.
    if (labels.containsKey(name)) return;
    putLabel(name, new AxisLabel(this, name, value, fillColor, textColor, true, outlineColor, font));
  }

  /**
   * Colours, outline flag, font and display flags come from the indicator info. An existing label
   * of the same name is replaced, and the info is recorded.
   */
  public void addLabel(String name, double value, IndicatorInfo info) {
    AxisLabel label = new AxisLabel(this, name, value, 
        IndicatorHome.getTextColor(info), IndicatorHome.getOutlineColor(info), info.isOutlineEnabled(), 
        IndicatorHome.getLabelColor(info), info.getFont());
    label.setShowLabel(info.isShowLabel());
    label.setTop(info.isTop());
    label.setBuiltIn(IndicatorHome.isBuildIn(name));
    putLabel(name, label);
    indicatorInfos.put(name, info);
  }

  /**
   * Creates the label from all arguments when it is missing. For an existing label only the value,
   * the fill colour (set as text colour), the outline colour (set as label colour) and the font
   * are applied. A null font becomes the default font.
   */
  public void setLabel(String name, double value, Paint fillColor, Paint textColor, boolean show, Paint outlineColor, Font font) {
    AxisLabel label = (AxisLabel)labels.get(name);
    if (font == null) font = AppDefaults.getDefaultFont();
    if (label == null) {
      putLabel(name, new AxisLabel(this, name, value, fillColor, textColor, show, outlineColor, font));
    }
    else {
      label.setValue(value);
      label.setTextColor(fillColor);
      label.setLabelColor(outlineColor);
      label.setFont(font);
    }
    widestFontCache = null;
    needsLayout = true;
  }

  public void setLabel(String name, float value, Paint fillColor, Paint textColor, boolean show, Paint outlineColor, Font font) {
    AxisLabel label = (AxisLabel)labels.get(name);
    if (font == null) font = AppDefaults.getDefaultFont();
    double dValue = Util.toDouble(value);
    if (label == null) {
      putLabel(name, new AxisLabel(this, name, dValue, fillColor, textColor, show, outlineColor, font));
    }
    else {
      label.setValue(dValue);
      label.setTextColor(fillColor);
      label.setLabelColor(outlineColor);
      label.setFont(font);
    }
    widestFontCache = null;
    needsLayout = true;
  }

  /**
   * When no label exists, one is created with a fixed initial value. Display settings from the
   * info are then copied onto it, and the info is recorded.
   */
  public void updateLabelInfo(String name, IndicatorInfo info) {
    AxisLabel label = (AxisLabel) labels.get(name);
    if (label == null) {
      label = new AxisLabel(this, name, -9999999, 
          IndicatorHome.getTextColor(info), IndicatorHome.getOutlineColor(info), info.isOutlineEnabled(), 
          IndicatorHome.getLabelColor(info), info.getFont());
      putLabel(name, label);
    }
    Color old = IndicatorHome.getTextColor(info);
    label.setShowLabel(info.isShowLabel());
    label.setTextColor(old);
    label.setLabelColor(IndicatorHome.getLabelColor(info));
    label.setFont(info.getFont());
    label.setTop(info.isTop());
    
    indicatorInfos.put(name, info);
    widestFontCache = null;
    needsLayout = true;
  }

  /**
   * Compares rounded values, so a change smaller than the rounding precision is ignored, and the
   * rounded value is what gets stored. Returns true only when the value changed, labels are shown
   * and the new value lies inside the drawn range.
   */
  public boolean updateLabelValue(String name, double value) {
    AxisLabel label = (AxisLabel)labels.get(name);
    if (label == null) return false;
    value = roundValue(value);
    double oldValue = roundValue(label.getValue());
    
    if (oldValue == value) return false;
    label.setValue(value);
    if ((sideFlags & HIDE_LABELS) != 0) return false;
    if (value > getMaxValue() || value < getMinValue()) return false;
    return true;
  }

  /**
   * New labels go to the end of the draw list, where they are painted last and on top, and to the
   * front of the hit list, where they are tested first.
   */
  private void putLabel(String name, AxisLabel label) {
    // Replace any existing entry to keep labels/labelDrawList/labelHitList in sync.
    AxisLabel existing = (AxisLabel) labels.put(name, label);
    if (existing != null) {
      labelDrawList.remove(existing);
      labelHitList.remove(existing);
    }
    labelDrawList.add(label);
    labelHitList.add(0, label);
    widestFontCache = null;
    needsLayout = true;
  }

  /** Update the style of a label */
  public void updateLabelStyle(LabelSource source, boolean showValue) {
    AxisLabel label = (AxisLabel) labels.get(source.getName());
    if (label == null) return;
    GuideSettings gs = source.getGuideSettings();
    label.setTextColor(gs.getTextColor());
    label.setTop(gs.getTop(showValue));
    label.setLabelColor(gs.getLabelColor(showValue));
    FontInfo fi = gs.getFontInfo();
    // A disabled font setting stores null as the label font.
    label.setFont(fi.isEnabled() ? fi.getFont() : null);
    widestFontCache = null;
    needsLayout = true;
  }

  public AxisLabel getLabel(String name) { return (AxisLabel)labels.get(name); }
  public IndicatorInfo getLabelInfo(String name) { return (IndicatorInfo)indicatorInfos.get(name); }

  /**
   * Clears the name from the map, both lists and the info map. Layout is marked stale because
   * label fonts take part in the tick metrics.
   */
  public void removeLabel(String name)
  {
    AxisLabel label = (AxisLabel)labels.remove(name);
    labelDrawList.remove(label);
    labelHitList.remove(label);
    this.indicatorInfos.remove(name);
    widestFontCache = null;
    needsLayout = true;
  }
  
  public boolean hasLabel(String name) {
    return name == null ? false :labels.containsKey(name);
  }

  /**
   * Calls reset on every label in draw order; the labels stay registered.
   */
  public void resetLabels() {
    List drawSortedLabels = labelDrawList.getElements();
    for (Iterator i = drawSortedLabels.iterator(); i.hasNext(); ) {
      AxisLabel label = (AxisLabel)i.next();
      label.reset();
    }
  }

  public Double getLabelValue(String name) {
    AxisLabel label = (AxisLabel) labels.get(name);
    if (label == null) return null;
    return label.getValue();
  }

  /** Specifies the amount of padding (in pixels) to be added between the top
   * of the tallest series and the top of the Vertical Axis. */
  public void setTopPadding(double pixels) {
    // Converted to value units by recalculateRange using the current height, so it has no effect
    // on the range while the height is zero.
    topPadding = pixels;
    recalculateRange();
    invalidate();
  }
  public double getTopPadding() { return topPadding; }

  /** Specifies the amount of padding (in pixels) to be added between the bottom
   * of the lowest series and the bottom of the Vertical Axis. */
  public void setBottomPadding(double pixels) {
    bottomPadding = pixels;
    recalculateRange();
    invalidate();
  }
  public double getBottomPadding() { return bottomPadding; }

  /** Returns the max value padding in value units */
  public double getMaxValuePadding() { return maxValuePadding; }
  /** Sets the max value padding in value units */
  public void setMaxValuePadding(double value) {
    // Added to the top end, or to the bottom end when inverted, directly in value units.
    maxValuePadding = value;
    recalculateRange();
    invalidate();
  }

  /** Returns the min value padding in value units */
  public double getMinValuePadding() { return minValuePadding; }
  /** Set the min value padding in value units */
  public void setMinValuePadding(double value) {
    minValuePadding = value;
    recalculateRange();
    invalidate();
  }

  public boolean isInverted() { return inverted; }

  public void setInverted(boolean b) {
    inverted = b;
  }

  /**
   * Does nothing without a range or a data source, when nothing is stale, or when a layout is
   * already running. The flag is cleared in finally, so an exception inside layoutTicks does not
   * block later layouts.
   */
  public void updateLayout() {
    if (!hasRange() || !needsLayout) return;
    if (drawContext == null) return;
    if (updatingLayout) return;
    updatingLayout = true;
    try {
      layoutTicks();
    } finally {
      updatingLayout = false;
    }
  }

  /** Returns the widest font in use by this axis (base axis font, default font, or any label font).
   * Result is cached and invalidated when labels or fonts change. Callers must not modify the returned Font. */
  protected Font getWidestFont() {
    // Compares fonts by the width of "XX". On a tie the earlier font is kept, so the axis font
    // wins over an equally wide default font.
    if (widestFontCache != null) return widestFontCache;

    Font maxFont = axisFont;
    int maxWidth = UIUtil.getFontMetrics(maxFont).stringWidth("XX");

    Font defFont = getDefaultFont();
    if (defFont != maxFont) {
      int w = UIUtil.getFontMetrics(defFont).stringWidth("XX");
      if (w > maxWidth) { maxFont = defFont; maxWidth = w; }
    }

    for (AxisLabel label : (Collection<AxisLabel>) labels.values()) {
      Font f = label.font;
      // Identity checks skip fonts that have already been measured.
      if (f != null && f != maxFont && f != axisFont) {
        int w = UIUtil.getFontMetrics(f).stringWidth("XX");
        if (w > maxWidth) { maxFont = f; maxWidth = w; }
      }
    }
    widestFontCache = maxFont;
    return maxFont;
  }

  /**
   * Walks from the top of the range down in minor steps. It records a grid position for each minor
   * tick that has room, and a formatted TickLabel for each major value that has room.
   * gridPositions and tickLabels are replaced only when the walk completes, so painting keeps the
   * old lists after an early return.
   */
  private void layoutTicks()
  {
    // The metrics of the widest label font, measured by "XX" width, supply the ascent and the
    // label widths.
    Font maxFont = axisFont; // Default Base Axis Font
    FontMetrics fm = UIUtil.getFontMetrics(maxFont);
    int maxWidth = fm.stringWidth("XX");
    // Use the metrics of a label font that is wider than the base axis font
    for (AxisLabel label : (Collection<AxisLabel>) labels.values()) {
      Font f = label.getFont();
      if (f == null || f == maxFont) continue;
      FontMetrics fm1 = UIUtil.getFontMetrics(f);
      int w = fm1.stringWidth("XX");
      if (w > maxWidth) {
        maxFont = f;
        maxWidth = w;
        fm = fm1;
      }
    }
    
    // Cleared before the checks below, so a layout that stops early is not retried until something
    // invalidates again.
    needsLayout = false;

    Rectangle2D bounds = getBounds();
    int height = (int)bounds.getHeight();
    int width = (int)bounds.getWidth();
    if ((sideFlags & RIGHT_SIDE) != 0)
    {
      // Side sizes are stored even when the bounds turn out too small for ticks.
      rightSize = new Dimension(getRightWidth(), height);
    }
    if ((sideFlags & LEFT_SIDE) != 0)
    {
      leftSize = new Dimension(getLeftWidth(), height);
    }
    if (width <= 10 || height <= 10)
      return;

    tickSpacing = calculateTickSpacing();
    TickSpacing ts = tickSpacing;
    // A zero spacing would leave the stepping loop unable to advance.
    if (ts == null || ts.minorSpacing == 0 || ts.majorSpacing == 0) {
      return;
    }
    
    double maxValue = roundValue(getMaxValue());
    double minValue = roundValue(getMinValue());
    if (!Util.isValidNumber(maxValue) || !Util.isValidNumber(minValue)) {
      return;
    }
    double diff = Math.abs(maxValue - minValue);
    // No usable range
    if (diff < .00000001) {
      return;
    }

    // Starts at the first multiples at or above the top: minor 5, major 20 and max 103 give value
    // 105 and majorValue 120. Both are rounded to decimalPlaces + 2 places so repeated subtraction
    // keeps them exactly comparable.
    double value = ts.minorSpacing * Math.ceil(maxValue / ts.minorSpacing);
    double majorValue = ts.majorSpacing * Math.ceil(maxValue / ts.majorSpacing);
    int round = ts.decimalPlaces + 2;
    majorValue = Util.roundDouble(majorValue, round);
    value = Util.roundDouble(value, round);
    
    diff = (maxValue - minValue);
    // Number of minor steps across the range; for example, 0..103 with minor 5 gives 20.
    int tickCount = (int)(diff / ts.minorSpacing);
    double minorInterval = ts.minorSpacing;
    double majorInterval = ts.majorSpacing;
    
    // Coarsens the intervals when the walk would take too many steps. Linear with tickCount 2000
    // turns minor 1 into 10 and sets major to ten times the new minor, 100. On a log scale,
    // coarsening starts only above 10000 ticks.
    if (isLogScale()) {
      if (tickCount > 10000000) {
        minorInterval = Util.roundDouble(minorInterval * 100000, round);
        majorInterval = Util.roundDouble(minorInterval * 10, round);
      }
      else if (tickCount > 1000000) {
        minorInterval = Util.roundDouble(minorInterval * 10000, round);
        majorInterval = Util.roundDouble(minorInterval * 10, round);
      } 
      else if (tickCount > 100000) {
        minorInterval = Util.roundDouble(minorInterval * 1000, round);
        majorInterval = Util.roundDouble(minorInterval * 10, round);
      }
      else if (tickCount > 10000) {
        minorInterval = Util.roundDouble(minorInterval * 100, round);
        majorInterval = Util.roundDouble(minorInterval * 10, round);
      }
    }
    else {
      if (tickCount > 10000000) {
        minorInterval = Util.roundDouble(minorInterval * 100000, round);
        majorInterval = Util.roundDouble(minorInterval * 10, round);
      }
      else if (tickCount > 1000000) {
        minorInterval = Util.roundDouble(minorInterval * 10000, round);
        majorInterval = Util.roundDouble(minorInterval * 10, round);
      } 
      else if (tickCount > 100000) {
        minorInterval = Util.roundDouble(minorInterval * 1000, round);
        majorInterval = Util.roundDouble(minorInterval * 10, round);
      }
      else if (tickCount > 10000) {
        minorInterval = Util.roundDouble(minorInterval * 100, round);
        majorInterval = Util.roundDouble(minorInterval * 10, round);
      }
      else if (tickCount > 1000) {
        minorInterval = Util.roundDouble(minorInterval * 10, round);
        majorInterval = Util.roundDouble(minorInterval * 10, round);
      }
      else if (tickCount > 500) {
        minorInterval = Util.roundDouble(minorInterval * 5, round);
        majorInterval = Util.roundDouble(minorInterval * 10, round);
      }
    }
    // Iteration cap with 10 steps to spare; above 100000 the layout is abandoned after logging.
    int max = (int)(diff / minorInterval) + 10;
    if (max > 100000) {
      Util.log.warning("VerticalAxis::layout() maxIterations too high! " + max + 
          " minorInterval: " + minorInterval + " majorInterval: " + majorInterval + 
          " decimalPlaces: " + ts.decimalPlaces + " minValue: " + minValue + " maxValue: " + maxValue + " value: " + value + " majorValue: " + majorValue);
      return;
    }
    List gridPositions = new ArrayList();
    List labels = new ArrayList();
    // With no ticks, empty lists are installed so painting shows no marks.
    if (tickCount == 0 || diff == 0) {
      recomputeScale();
      this.gridPositions = gridPositions;
      this.tickLabels = labels;
      return;
    }

    double valueAsOffset = valueToOffset(value);
    
    // Marks closer than 6 pixels to the bottom or 4 pixels to the top are not recorded.
    int maxHeight = height - 6;
    int lastLabel = -1000;
    int nextMajor = -1000;
    int iterations = 0;
    int ascent = fm.getAscent();
    
    while (value > minValue) {
      int grid = (int)Math.round(valueAsOffset);
      // Upright axes also require more than 4 pixels past the last recorded mark, which thins out
      // crowded minor ticks; inverted axes skip that test.
      boolean add = grid >= 4 && grid < maxHeight && valueAsOffset > nextMajor + 4;
      if (inverted) {
        add = grid >= 4 && grid < maxHeight;
      }
      if (add) {
        gridPositions.add(Integer.valueOf(grid));
        nextMajor = grid;
      }
      // Exact equality works because both values are rounded to the same places. Continuing the
      // example: 105 is not 120, majorValue drops to 100 since 105 ≤ 120, value becomes 100, and
      // the next pass labels 100.
      if (value == majorValue) { 
        int y = grid + ascent / 2 - 1;
        // A label needs its baseline more than ascent + 8 pixels below the previous one. Inverted
        // axes reverse the test once a first label exists.
        boolean draw = y > lastLabel + ascent + 8;
        if (inverted && lastLabel != -1000) draw = y < lastLabel + ascent + 8;
        if (draw) {
          String s = formatValue(value);
          int w = fm.stringWidth(s);
          labels.add(new TickLabel(grid, s, w));
          lastLabel = y;
          nextMajor = grid;
          // The walk stops once 201 labels exist.
          if (labels.size() > 200) {
            Util.log.warning("********* Too Many Gridlines! ************");
            Util.log.warning(ts + "");
            Util.log.warning("Max Value: " + maxValue + " Min Value: " + minValue);
            Util.log.warning("********* Too Many Gridlines! End ************");
            break;
          }
        }
      }
      // majorValue steps down once value reaches it, so the next major multiple is awaited.
      if (value <= majorValue) {
        majorValue -= majorInterval;
        majorValue = Util.roundDouble(majorValue, round);
      }
      value -= minorInterval;
      value = Util.roundDouble(value, round);
      valueAsOffset = valueToOffset(value);

      if (iterations > max) {
        Util.log.warning("VerticalAxis::layout() too many iterations! max: " + max + 
            " minorInterval: " + minorInterval + " majorInterval: " + majorInterval + 
            " decimalPlaces: " + ts.decimalPlaces + " minValue: " + minValue + " maxValue: " + maxValue + " value: " + value + " majorValue: " + majorValue);
        break;
      }
      iterations++;
    }

    // The scale is refreshed because the new tick spacing can change the rounding precision behind
    // pixelsPerStep.
    recomputeScale();

    this.gridPositions = gridPositions;
    this.tickLabels = labels;
  }

  protected boolean allowsLogScale() { return false; }

  /**
   * Largest major multiple at or below the top. If that multiple lands within 5 pixels of the top,
   * the value moves one step down. Example: major 20 and max 103 give 100.
   */
  public double getFirstTickValue() {
    TickSpacing ts = this.tickSpacing;
    if (ts == null || ts.majorSpacing == 0) return 0;
    double value = ts.majorSpacing * Math.floor(getMaxValue() / ts.majorSpacing);
    double pos = valueToOffset(value);
    if (pos >= 5) return value;
    return value - ts.majorSpacing;
  }

  /**
   * Largest major multiple at or below the minimum. The value moves one step up when its offset
   * falls within 5 pixels of the bottom or beyond it.
   */
  public double getLastTickValue() {
    TickSpacing ts = this.tickSpacing;
    if (ts == null || ts.majorSpacing == 0) return 0;
    double value = ts.majorSpacing * Math.floor(getMinValue() / ts.majorSpacing);
    double pos = valueToOffset(value);
    if (pos < getAxisHeight() - 5) return value;
    return value + ts.majorSpacing;
  }

  /**
   * Percent-change bars always use 0.000001. Otherwise an explicit precision wins, and failing
   * that the precision is 10 to the minus tick decimal places: 2 places give 0.01, and before any
   * spacing exists 5 places give 0.00001.
   */
  public double getRoundingPrecision() {
    if (drawContext != null && drawContext.getBarType() == BarType.PERCENT_CHANGE) {
      return .000001;
    }
    if (roundingPrecision != null) return roundingPrecision;
    int dp = 5;
    if (tickSpacing != null) dp = tickSpacing.decimalPlaces;
    return Math.pow(10, -1 * Math.abs(dp));
  }
  
  public void setRoundingPrecision(Double precision) {
    roundingPrecision = precision;
  }

  /**@return the width of the maximum visible label */
  protected int getMaxLabelWidth() {
    // Only labels whose value lies inside the drawn range count. Any exception ends the scan and
    // returns the widest width found so far.
    int maxW = 0;
    try {
    List<AxisLabel> drawSortedLabels = labelDrawList.getElements();
    for (Iterator i = drawSortedLabels.iterator(); i.hasNext(); ) {
      AxisLabel label = (AxisLabel) i.next();
      if (label.getValue() > getMaxValue() || label.getValue() < getMinValue()) continue;
      if (label.getLabelWidth() > maxW) maxW = label.getLabelWidth();
    }
    }catch(Exception ignore){}
    return maxW;
  }

  public boolean isAutoRange() { return autoRange; }

  public void setAutoRange(boolean r) { autoRange = r; }
}
