/*
 * Holds a table's column sets, row model, scroll offsets and layout rectangles, and paints its
 * header, footer and scroll thumbs. setContentSize scales the incoming size and calls
 * updateBounds, which stacks the header, viewport and footer rectangles from the top. The scroll
 * setters round and bound their offsets and mark the layout dirty, and vertical changes also
 * notify registered listeners. rebuildColumns picks the visible columns from getSourceRows and
 * moves the rest into hiddenColumns. paintHeader records each laid-out column's offset, and
 * getItemAt and getColumnAt map scrolled coordinates back to rows and columns.
 */
package com.melsanex.platform.ui.table;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.ui.util.FXGraphics2D;
import com.melsanex.common.util.ArrowShapes;
import com.melsanex.common.util.Destroyable;
import com.melsanex.common.util.ElementList;
import com.melsanex.platform.common.AxisStrokes;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.TextStyle;

import settings.TableDefaults;
import prefs.ExtendedInfo;
import support.PriceSample;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Table implements Destroyable 
{
  /**
   * Extra width added to the summed column widths in getContentWidth, so the horizontal scroll
   * range reaches 50 px past the last column.
   */
  public static final int CONTENT_PADDING = 50;
  
  /**
   * Row i occupies y from i*rowHeight to (i+1)*rowHeight in scroll coordinates; the visible-row
   * and hit-test methods rely on this uniform height.
   */
  public ElementList model = new ElementList();
  /**
   * columns is the visible left-to-right order, and hiddenColumns holds the keyed columns that
   * rebuildColumns left out.
   */
  protected List columns = new ArrayList();
  protected List hiddenColumns = new ArrayList();
  /**
   * Keyed by each column's property; rebuildColumns looks columns up here by name, so a column
   * missing from this map can never be shown by it.
   */
  protected Map columnsByKey = new HashMap();
  
  protected List allColumns = new ArrayList();
  /**
   * A column whose subProperty equals this key gets the sort arrow in the header, pointing up when
   * sortAscending is true.
   */
  protected String selectedKey;
  protected boolean sortAscending = true;
  protected PropertyTableMouseHandler cursor;
  public double rowHeight = 24;
  
  protected double scrollY = 0;
  public double scrollX = 0;
  protected double preferredHeight = -1;
  protected boolean horizontalScrollable = false;
  protected boolean verticalScrollable = false;
  public Rectangle2D viewport = UIUtil.rect(0, 0, 0, 0);
  protected Rectangle2D headerBounds = UIUtil.rect(0, 0, 0, 0);
  protected Rectangle2D footerBounds = UIUtil.rect(0, 0, 0, 0);
  public CellBounds contentSize = new CellBounds(0, 0);
  /**
   * Set by every scroll, size and layout change here; nothing in this class clears it.
   */
  protected boolean layoutDirty = true;
  /**
   * While set, the header draws a translucent copy of this column at selectedOffset and a 2 pt
   * line before the column at selectedIndex.
   */
  protected AbstractColumn selectedColumn;
  /**
   * A non-zero scrollX counts as overflow so that a table that has been scrolled can still be
   * clamped back.
   */
  boolean hasHorizontalOverflow() {
        return getTotalColumnWidth() > this.viewport.getWidth() || this.scrollX != 0;
    }
  boolean hasVerticalOverflow() {
        return this.model.size() * this.rowHeight > this.viewport.getHeight();
    }

  protected double selectedOffset = 0;
  protected int selectedIndex = -1;
  protected Defaults defaults;
  protected TablePane refresher;
  protected List listeners = new ArrayList();
  protected ExtendedInfo styleProvider = new ExtendedInfo(com.melsanex.platform.common.DefaultFonts.getTableFont());
  protected TextStyle headerStyle = new TextStyle(com.melsanex.platform.common.DefaultFonts.getHeaderFont());
  protected TextStyle footerStyle = new TextStyle(com.melsanex.platform.common.DefaultFonts.getFooterFont());
  
  /**
   * Columns go through addColumn so each gets its table back-reference and its key entry.
   */
  public Table(List columns, double rowHeight) {
    if (columns != null)
      for (Iterator<AbstractColumn> it = columns.iterator(); it.hasNext();)
        addColumn(it.next());
    this.defaults = new TableDefaults();
    this.rowHeight = rowHeight;
  }
  
  protected boolean destroyed = false;

  @Override
  public void destroy() { destroyed = true; }

  public boolean isDestroyed() { return destroyed; }

  /** The way the table was last scrolled. */
  public enum AxisDirection { up, down, left, right }

  public enum Axis { vertical, horizontal }

  public int getPinnedCount() { return 0; }
  
  public Rectangle2D getViewport() { return viewport; }
  
  public Color getHeaderBackground() { 
    Color c = GlobalSettings.getBackgroundColor();
    // Falls back to a theme gray when no global background is set; getHeaderForeground does the
    // same with other grays.
    return (c == null ? (UIUtil.darkTheme?UIUtil.gray(30):UIUtil.gray(255)) : c); 
  }

  public Color getHeaderForeground() { 
    Color c = GlobalSettings.getPanelBackgroundColor();
    return (c == null ? (UIUtil.darkTheme?UIUtil.gray(60):UIUtil.gray(225)) : c); 
  }

  public void setCursor(PropertyTableMouseHandler cursor) { this.cursor = cursor; }
  
  public PropertyTableMouseHandler getCursor() { return this.cursor; }
  
  public void setRefresher(TablePane refresher) { this.refresher = refresher; }

  public TablePane getRefresher() { return refresher; }
  
  public void refreshView() {
    if (refresher != null)
      refresher.requestRepaint();
  }
  
  /**
   * Unlike refreshView, this also flags the layout before asking for a repaint.
   */
  public void invalidateLayout() {
    this.layoutDirty = true;
    if (refresher != null)
      refresher.requestRepaint();
  }
  
  public void addTableListener(TableEventListener l) {
    // Removing first keeps each listener registered at most once; re-adding moves it to the end of
    // the notification order.
    this.listeners.remove(l);
    this.listeners.add(l);
  }
  
  public void removeTableListener(TableEventListener l) { this.listeners.remove(l); }
  
  /**
   * A second column with the same property replaces the first in columnsByKey, while both stay in
   * columns and allColumns.
   */
  public void addColumn(AbstractColumn c) {
   columns.add(c);
   c.table = this;
   columnsByKey.put(c.getProperty(), c);
   allColumns.add(c);
  }
  
  public void onActivate() { }
  
  public List getColumns() { return columns; }
  
  public void setColumns(List columns) {
    // hiddenColumns is not cleared here; it is rebuilt only by rebuildColumns.
    this.columns.clear();
    this.columnsByKey.clear();
    this.allColumns.clear();
    for(Object o : columns) {
      AbstractColumn c = (AbstractColumn) o;
      addColumn(c);
    }
  }
  
  public List getHiddenColumns() { return hiddenColumns; }
  
  public double getPreferredHeight() { return preferredHeight; }
  
  public void setPreferredHeight(double renderHeight) { this.preferredHeight = renderHeight; }
  
  public double getScrollY() { return scrollY; }
  
  /**
   * Rounds to whole pixels and floors at 0 but sets no upper bound; clampScroll supplies that. For
   * example, 12.6 becomes 13, and an unchanged value returns without notifying listeners.
   */
  public void setScrollY(double y) {
    y = Math.round(y);
    if (y < 0) y = 0;
    if (y == this.scrollY) return;
    this.scrollY = y;
    this.layoutDirty = true;
    fireScrollChanged();
  }
  
  /**
   * In this class only setScrollY calls this; horizontal scrolling notifies no listeners.
   */
  public void fireScrollChanged() { 
    for(Iterator it = listeners.iterator(); it.hasNext(); )
      ((TableEventListener)it.next()).onEvent(this);
  }

  public double getScrollX() { return this.scrollX; }

  public void setScrollX(double x) {
    // The upper clamp comes first, so when content is narrower than the view the negative maximum
    // is raised to 0 by the next check: with a 350 px content width in a 500 px view, the maximum
    // is -150 and x ends up 0.
    if (x>getMaxScrollX()) x = getMaxScrollX();
    if (x<0) x = 0;
    x = Math.round(x);
    if (this.scrollX==x) return;
    this.scrollX = x;
    this.layoutDirty = true;
  }
  
  public CellBounds getContentSize() { return this.contentSize; }
  
  public void setContentSize(CellBounds contentSize) {
    if (contentSize == null) return;
    // Sizes are divided by getScale(); an unchanged result returns early so the bounds are not
    // recomputed.
    contentSize = new CellBounds(toScaledValue(contentSize.getWidth()), toScaledValue(contentSize.getHeight()));
    if (this.contentSize != null && this.contentSize.getWidth() == contentSize.getWidth() && this.contentSize.getHeight() == contentSize.getHeight()) return;
    this.contentSize = contentSize;
    updateBounds();
    this.layoutDirty = true;
  }

  public double getFrozenWidth() {
    double width = 0;
    // Sums the first getPinnedCount() columns, bounded by the column count; with the pinned count
    // of 0 returned here the result is 0.
    for(int i = 0, n = getPinnedCount(); i < n && i < this.columns.size(); i++) {
      AbstractColumn c = (AbstractColumn) this.columns.get(i);
      width += c.getWidth();
    }
    return width;
  }
  
  protected double toScaledValue(double value) {
    // With a scale of 2, an 800 px width becomes 400.
    if (getScale() == 1.0) return value;
    return value / getScale();
  }
  
  public double getTotalColumnWidth() {
    double total = 0;
    for(Iterator<AbstractColumn> it = columns.iterator(); it.hasNext();)
      total += it.next().getWidth();
    return total;
  }
  
  public double getContentWidth() { return getTotalColumnWidth()+CONTENT_PADDING; }
  
  public void reset() {
    // Clearing both flags stops paintScrollBars from drawing either thumb until something sets
    // them again.
    this.verticalScrollable = this.horizontalScrollable = false;
    invalidateLayout();
  }
  
  public boolean isSortable() { return true; }
  
  private AxisDirection axisDirection = AxisDirection.up;
  public AxisDirection getAxisDirection() { return this.axisDirection; }
  public void setAxisDirection(AxisDirection direction) { this.axisDirection = direction; }
  public Axis getAxis() {
    // Up and down map to the vertical axis, and left and right to the horizontal one.
    return (axisDirection == AxisDirection.up || axisDirection == AxisDirection.down ? Axis.vertical : Axis.horizontal);
  }
  public boolean isSelectable() { return true; }
  public boolean isResizable() { return true; }
  public boolean isMovable() { return true; }
  public double getMaxScroll() {
    if (getAxis() == Axis.vertical)
      return ((model.size()+1)*rowHeight - getContentSize().getHeight())+5;
    return getContentWidth() - getContentSize().getWidth();
  }
  
  public double getMaxScrollX() { return getContentWidth() - getContentSize().getWidth(); }
  
  public double getMinScroll() { return 0; }
  
  public double getZoom() { return 1.0f; }
  
  public double getCurrentScroll() { return (getAxis() == Axis.vertical ? getScrollY() : this.scrollX); }
  
  /**
   * Outside the no-overflow cases, the scroll may go one third of the content size past either
   * end. For vertical scrolling setScrollY then removes the negative part, and for horizontal
   * scrolling the explicit floor and setScrollX's own maximum remove both overshoots.
   */
  public void clampScroll(double scroll) {
    if (getAxis() == Axis.vertical) {
      if (!hasVerticalOverflow())
        setScrollY(0);
      else {
        // With a 300 px content height, the allowed range is -100 to getMaxScroll()+100.
        if (scroll < -contentSize.getHeight()/3) scroll = -contentSize.getHeight()/3;
        if (scroll > getMaxScroll()+contentSize.getHeight()/3)
          scroll = getMaxScroll()+contentSize.getHeight()/3;
        setScrollY(scroll);
      }
    }
    else {
      if (!hasHorizontalOverflow())
        setScrollX(0);
      else {
        if (scroll < -contentSize.getWidth()/3) scroll = -contentSize.getWidth()/3;
        if (scroll > getMaxScroll()+contentSize.getWidth()/3)
          scroll = getMaxScroll()+contentSize.getWidth()/3;
        if (scroll<0) scroll=0;
        setScrollX(scroll);
      }
    }
  }

  public double getVisibleSize() {
    if (getAxis() == Axis.vertical)
      return viewport.getHeight();
    // Horizontally, pinned columns do not scroll, so their width is taken off the visible size.
    return viewport.getWidth()-getFrozenWidth();
  }
  public ExtendedInfo getStyleProvider() { return this.styleProvider; }

  public List getSourceRows() { return null; }
  
  public TextStyle getHeaderStyle() { return headerStyle; }
  
  public TextStyle getFooterStyle() { return footerStyle; }
  
  public boolean isHeaderVisible() { return true; }
  
  public boolean isFooterVisible() { return true; }

  public double getHeaderHeight() {
    // Header height follows the header font: its line height plus 10 px of padding.
    return getHeaderStyle().getFontMetrics().getHeight() + 10;
  }
  
  public double getFooterHeight() {
    return 25;
  }

  public boolean isStriped() { return false; }
  
  public double getScale() { return 1.0; }
  
  /**
   * Deferred form of rebuildColumns, for callers that schedule it rather than calling it directly.
   */
  protected Runnable refreshTask = () -> rebuildColumns();

  public void rebuildColumns() {
    columns.clear();
    // Each source entry is treated as a ColumnValue; a column is shown only if its name matches a
    // key and it reports available, in source order.
    for(Iterator col = getSourceRows().iterator(); col.hasNext(); ) {
      ColumnValue sc = (ColumnValue) col.next();
      AbstractColumn c = (AbstractColumn) columnsByKey.get(sc.getName());
      if (c != null && sc.isAvailable()) {
        // A positive stored value overrides the column width; 0 or less keeps the current width.
        if (sc.value > 0) c.width = sc.value;
        columns.add(c);
        c.onShow();
      }
    }
    hiddenColumns.clear();
    // Every keyed column not shown becomes hidden, then the hidden list is sorted by label.
    for(Iterator col = columnsByKey.values().iterator(); col.hasNext(); ) {
      AbstractColumn c = (AbstractColumn) col.next();
      if (!columns.contains(c)) hiddenColumns.add(c);
    }
    Collections.sort((List<AbstractColumn>) hiddenColumns, (o1, o2) -> o1.label.compareTo(o2.label));
    updateBounds();
    invalidateLayout();
  }
  
  public void onResize() {}
  
  public void onViewChanged() {}
  
  public int getFirstVisibleRow() {
    if (model.isEmpty()) return 0;
    // With scrollY 50 and rowHeight 24, floor(2.08)=2; the result is kept within 0..size-1.
    int v = (int)Math.floor(scrollY/rowHeight);
    if (v<0) return 0;
    if (v>=model.size()) return Math.max(model.size()-1, 0);
    return v;
  }
  
  public int getLastVisibleRow() {
    if (model.isEmpty() || viewport.getHeight() == 0) return 0;
    // With scrollY 50 and a 200 px viewport, ceil(250/24)=11; with only 8 rows this is capped at
    // 7.
    int v = (int)Math.ceil((scrollY+viewport.getHeight())/rowHeight);
    if (v<0) return 0;
    if (v>=model.size()) return Math.max(model.size()-1, 0);
    return v;
  }
  
  public Object getFirstVisibleItem() {
    int i = getFirstVisibleRow();
    // Since getFirstVisibleRow is already clamped, this returns null only for an empty model.
    if (i<0 || i>=model.size() || model.isEmpty()) return null;
    return model.get(i);
  }

  public Object getLastVisibleItem() {
    int i = getLastVisibleRow();
    if (i<0 || model.isEmpty()) return null;
    return model.get(i);
  }
  
  public void updateBounds() {
    // Order matters: the footer is placed at the viewport's bottom as it stands before the next
    // line reassigns the viewport.
    headerBounds = UIUtil.rect(0, 0, contentSize.getWidth(), isHeaderVisible()?getHeaderHeight():0);
    footerBounds = UIUtil.rect(0, viewport.getMaxY(), contentSize.getWidth(), isFooterVisible()?getFooterHeight():0);
    // The viewport fills the gap between header and footer: 400 px of content with a 28 px header
    // and a 25 px footer leaves 347 px.
    viewport = UIUtil.rect(0, headerBounds.getMaxY(), contentSize.getWidth(), contentSize.getHeight() - headerBounds.getHeight() - footerBounds.getHeight());
  }
  
  public void resize(FXGraphics2D gc, CellBounds size) {
    setContentSize(size);
  }
  
  /** Paints the vertical and horizontal scroll thumbs while scrolling is active. */
  public void paintScrollBars(Graphics2D gc, CellBounds contentSize) {
    // Translucent gray, lighter in the dark theme.
    Color color = UIUtil.darkTheme?UIUtil.grayAlpha(180,120):UIUtil.grayAlpha(100,120);
    if (verticalScrollable) {
      // Thumb length is the viewport height times the visible fraction, at least 30 px: 100 rows
      // of 24 px give 2400 px, so a 300 px view gets 37.5 px, and scrollY 1200 puts it at y=150.
      double p2H = model.size()*rowHeight;
      double h = viewport.getHeight();
      double hr = h/p2H;
      double th = h*hr;
      if (th < 30) th = 30;
      double ty = (scrollY / p2H) * h;
      // At or above the top, the thumb shrinks by the overscroll and is pinned at y=1; past the
      // bottom it is trimmed to end 1 px above the viewport's end.
      if (ty <= 0) { th += ty; ty = 1; }
      else if (ty+th > h) th = h-ty-1;
      gc.setColor(color);
      // Adding scrollX keeps the thumb at the right edge in the same scroll-shifted x space that
      // paintHeader draws in.
      gc.fill(UIUtil.roundRect(contentSize.getWidth()+scrollX-6, ty, 5, th, 3));
    }
    if (!horizontalScrollable) return;
    double frozenWidth = getFrozenWidth();
    // The horizontal track excludes pinned columns, and its content length includes
    // CONTENT_PADDING.
    double p2W = getContentWidth()-frozenWidth;

    double w = viewport.getWidth()-frozenWidth;

    double wr = w/p2W;
    double tw = w*wr;    
    if (tw < 10) tw = 10;
    double tx = scrollX+(scrollX/p2W)*w+frozenWidth;
    // Scrolled past the left end, the thumb shrinks by the overscroll but never below 20 px, and
    // it starts just right of the pinned area.
    if (scrollX<0) {
      tw += scrollX;
      if (tw<20) tw = 20;
      tx = scrollX + frozenWidth + 1;
    }
    // Past the right end, the thumb is trimmed to stop 1 px before the visible right edge.
    if (scrollX > 0 && tx + tw > (contentSize.getWidth()+scrollX)-1)
      tw = contentSize.getWidth()+scrollX -tx-1;
    gc.setColor(color);
    gc.fill(UIUtil.roundRect(tx, viewport.getHeight()-6, tw, 5, 3));
  }
  
  public final void paintHeader(FXGraphics2D gc, CellBounds contentSize) {
    if (!isHeaderVisible()) return;
    double totalWidth = getTotalColumnWidth();
    double frozenWidth = getFrozenWidth();
    double scrollX = this.scrollX;
    double width = contentSize.getWidth()+scrollX;
    double frozenXEnd = 0;
    
    double headerHeight = getHeaderHeight();
    TextStyle headerStyle = getHeaderStyle();
    if (!UIUtil.darkTheme) headerStyle = headerStyle.withColor(UIUtil.gray(60));
    TextStyle textStyle2 = headerStyle.withStyle(Font.PLAIN).withColor(UIUtil.darkTheme?UIUtil.grayAlpha(255,100):UIUtil.grayAlpha(0,100));
    Color arrowColor = UIUtil.darkTheme?UIUtil.gray(180):UIUtil.gray(140);
    Color topLineColor2 = UIUtil.darkTheme?UIUtil.gray(180):UIUtil.gray(140);
    Color topLineColor = UIUtil.darkTheme?UIUtil.gray(20):UIUtil.gray(240);
    Color bottomLineColor = UIUtil.darkTheme?UIUtil.gray(55):UIUtil.gray(180);
    Color lineColor = UIUtil.darkTheme?UIUtil.gray(70):UIUtil.gray(180);
    Color selectColor = UIUtil.darkTheme?UIUtil.rgb(40, 85, 125):UIUtil.rgb(50, 150, 240);
    Color selectedColor = UIUtil.darkTheme?UIUtil.rgba(40,85,125,140):UIUtil.rgba(50, 150, 240, 140);
    int aw = 4;
    int ah = 6;
    int pinnedCount = getPinnedCount();
    Color bgColor = UIUtil.darkTheme?UIUtil.gray(40):UIUtil.gray(236);
    gc.setColor(bgColor);
    // The background starts after the pinned columns, which are painted later on their own patch.
    gc.fill(UIUtil.rect(frozenWidth, 0, contentSize.getWidth()+scrollX, headerHeight));
    
    double cOffset = 0;
    // Each column's offset is recorded with setOffset as it is laid out; after the break below,
    // later columns keep their earlier offsets.
    for(int i = 0; i < columns.size(); i++) {
      AbstractColumn c = (AbstractColumn) columns.get(i);
      c.setOffset(cOffset);
      // Pinned columns only advance the offsets here; their cells are painted after this loop so
      // they sit on top.
      if (i < pinnedCount) {
        cOffset += c.width;
        frozenXEnd += c.width;
        continue;
      }
      if (cOffset-scrollX > contentSize.getWidth()) break;
      // A column wholly left of the view is skipped but still advances the offset.
      if (cOffset-scrollX+c.width < 0) {
        cOffset += c.width;
        continue;
      }
      PriceSample l = ThemeManager.createText(c.label, headerStyle);
      double s = cOffset;
      // The label's start is clamped so it is not centered beneath the pinned area.
      if (s-scrollX < frozenXEnd) s = frozenXEnd+scrollX;
      
      double e = cOffset+c.width;
      if (e > width) e = width;
      
      // The label is centered in the visible part of the column, kept 4 px clear of its right end
      // and at least 2 px from its start: a 40 px label in a column spanning 0 to 100 gives x=30.
      double x = s+(e-s-l.getWidth())/2.0;
      if (x+l.getWidth() > e-4) x = e - l.getWidth() -4;
      if (x < cOffset+2) x = cOffset+2;
      // A label as wide as the column minus 2 px is clipped to that width, and the previous clip
      // is restored.
      if (l.getWidth() >= c.getWidth()-2) {
        Shape clip = gc.getClip();
        gc.setClip(UIUtil.rect(cOffset, 0, c.getWidth()-2, headerHeight));
        l.draw(gc, x, (headerHeight-l.getHeight())/2);
        gc.setClip(clip);
      }
      else
        l.draw(gc, x, (headerHeight-l.getHeight())/2);
      
      if (c.subProperty != null && Util.compare(c.subProperty, this.selectedKey)) {
        double xa = x+l.getWidth()+10;
        // If the arrow would fall within 10 px of the column's end, it is pulled back inside and a
        // background patch hides the label text under it.
        if (xa > cOffset+c.getWidth()-10) {
          xa = cOffset+c.getWidth()-10;
          gc.setColor(bgColor);
          gc.fill(UIUtil.rect(xa-ah-2, 0, 18, headerHeight));
        }
        // Now display an arrow indicating high to low or low to high
        double ya = headerHeight/2+1;
        gc.setColor(arrowColor);
        gc.fill(sortAscending?ArrowShapes.upArrow(xa,ya,aw,ah):ArrowShapes.downArrow(xa,ya,aw,ah));
      }
      
      // Column boundary separators
      gc.setColor(lineColor);
      gc.setStroke(AxisStrokes.SOLID_LINE);
      gc.drawLine(cOffset+c.width-1,6,cOffset+c.width-1,headerHeight-8); // full height divider
      
      if (selectedColumn != null && i == selectedIndex) {
        gc.setColor(selectColor);
        gc.setStroke(AxisStrokes.SOLID_LINE_2PT);
        gc.drawLine(cOffset,0,cOffset,headerHeight);
      }
      
      cOffset += c.width;
      
    }
    // A right arrow marks columns that lie beyond the right edge, with 10 px of tolerance.
    if (totalWidth-scrollX-10 > viewport.getWidth()) {
      gc.setColor(bgColor);
      gc.fill(UIUtil.rect(viewport.getWidth()+scrollX-12, 0, 12, headerHeight));
      gc.setColor(topLineColor2);
      gc.fill(ArrowShapes.rightArrow(viewport.getWidth()+scrollX, headerHeight/2, 4));
      // Draw the scrolling indicator
    }
    
    if (pinnedCount > 0) {
      double pinnedOffset = 0;
      for(int i = 0; i < pinnedCount; i++) {
        AbstractColumn c = (AbstractColumn) columns.get(i);
        PriceSample l = ThemeManager.createText(c.getLabel(), headerStyle);
        double x = (c.getWidth()-l.getWidth())/2.0;
        if (x < 2) x = 2;
        // The translation includes scrollX, so pinned cells stay put while the rest scrolls, and
        // each is undone before the next column.
        gc.translate(scrollX+pinnedOffset, 0);
        gc.setColor(bgColor);
        gc.fill(UIUtil.rect(0, 0, c.width, headerHeight));
        l.draw(gc, x, (headerHeight-l.getTextHeight())/2);
        if (c.subProperty != null && Util.compare(c.subProperty, this.selectedKey)) {
          // Now display an arrow indicating high to low or low to high
          gc.setColor(arrowColor);
          double xa = x+l.getWidth()+8;
          double ya = headerHeight/2;
          gc.fill(sortAscending?ArrowShapes.upArrow(xa,ya,aw,ah):ArrowShapes.downArrow(xa,ya,aw,ah));
        }

        // Column boundary separators
        gc.setColor(lineColor);
        gc.setStroke(AxisStrokes.SOLID_LINE);
        gc.drawLine(c.getWidth()-1,6,c.getWidth()-1,headerHeight-8); // full height divider

        gc.drawLine(0,headerHeight-1,c.width,headerHeight-1);      
        gc.setColor(topLineColor);
        gc.drawLine(0, headerHeight, c.width, headerHeight);
        gc.translate(-(scrollX+pinnedOffset), 0);
        // Once scrolled more than 10 px, a left arrow after each pinned column shows that content
        // is hidden to the left.
        if (scrollX > 10) {
          gc.setColor(bgColor);
          gc.fill(UIUtil.rect(scrollX+c.width+pinnedOffset, 0, 12, headerHeight));
          gc.setColor(topLineColor2);
          gc.fill(ArrowShapes.leftArrow(scrollX+c.width+pinnedOffset, headerHeight/2, 4));
        }
        pinnedOffset += c.width;
      }
    }
    else {
      if (scrollX > 10) {
        gc.setColor(bgColor);
        gc.fill(UIUtil.rect(scrollX, 0, 12, headerHeight));
        gc.setColor(topLineColor2);
        gc.fill(ArrowShapes.leftArrow(scrollX, headerHeight/2, 4));
      }
    }
        
    // When selectedIndex equals the column count, the insertion line goes at cOffset, the end of
    // the last column the loop reached.
    if (selectedColumn != null && columns.size() == selectedIndex) {
      gc.setColor(selectColor);
      gc.setStroke(AxisStrokes.SOLID_LINE_2PT);
      gc.drawLine(cOffset,0,cOffset,headerHeight);
    }

    if (selectedColumn != null) {
      // The selected column's translucent copy follows selectedOffset, shifted into the scrolled
      // space.
      gc.translate(selectedOffset+scrollX, 0);
      gc.setColor(selectedColor);
      gc.fill(UIUtil.rect(0, 0, selectedColumn.getWidth(), headerHeight));
      PriceSample l = ThemeManager.createText(selectedColumn.label, textStyle2);
      double x = (selectedColumn.width-l.getWidth())/2.0;
      l.draw(gc, x, (headerHeight-l.getTextHeight())/2);
      gc.translate(-(selectedOffset+scrollX), 0);
    }

    gc.setColor(bottomLineColor);
    gc.setStroke(AxisStrokes.SOLID_LINE);
    // The double bottom border begins after the pinned columns, which drew their own borders
    // above.
    gc.drawLine(frozenWidth,headerHeight-1,contentSize.getWidth()+scrollX,headerHeight-1);
    gc.setColor(topLineColor);
    gc.drawLine(frozenWidth,headerHeight,contentSize.getWidth()+scrollX,headerHeight);
  }
      
  public void paintFooter(FXGraphics2D gc, CellBounds contentSize) {
    if (!isFooterVisible()) return;
    Color topLine = UIUtil.darkTheme?UIUtil.gray(20):UIUtil.gray(240);
    Color topLineShadow = UIUtil.darkTheme?UIUtil.gray(55):UIUtil.gray(180);
    Color bgColor = UIUtil.darkTheme?UIUtil.gray(40):UIUtil.gray(236);
    double width = contentSize.getWidth()+scrollX;
    // Everything below is drawn relative to the viewport's bottom; the final translate restores
    // the original origin.
    gc.translate(0, viewport.getMaxY());
    double offset = 0;
    gc.setColor(bgColor);
    gc.fill(UIUtil.rect(0,0,width,getFooterHeight()));
    for(Iterator it = columns.iterator(); it.hasNext(); ) {
      AbstractColumn c = (AbstractColumn) it.next();      
      // Each column paints its own footer background at its running x offset, in column order,
      // across the full footer height.
      gc.translate(offset, 0);
      c.paintBackground(gc, new CellBounds(c.getWidth(), getFooterHeight()));
      gc.translate(-offset, 0);
      offset += c.width;
    }
    gc.setStroke(AxisStrokes.SOLID_LINE);
    gc.setColor(topLine);
    gc.drawLine(0,0,width,0);
    gc.setColor(topLineShadow);
    gc.drawLine(0,1,width,1);
    gc.translate(0, -viewport.getMaxY());
  }

  public Object getItemAt(double x, double y) {
    if (!viewport.contains(x, y) || model.isEmpty()) return null;
    int firstRow = getFirstVisibleRow();
    int lastRow = getLastVisibleRow();
    // Top of the first visible row in view coordinates: with scrollY 50, rowHeight 24 and a 28 px
    // header, row 2 starts at 48-50+28=26.
    double fy = firstRow*rowHeight - scrollY + headerBounds.getHeight();
    for(int i = firstRow; i <= lastRow; i++, fy += rowHeight) {
      if (y >= fy && y < fy+rowHeight)
        return model.get(i);
    }
    return null;
  }
  
  public AbstractColumn getColumnAt(double x) {
    // Pinned columns are matched first against the unscrolled x, since they do not move.
    double xx = 0;
    int pinnedCount = getPinnedCount();
    for(int i = 0; i < pinnedCount; i++) {
      AbstractColumn c = (AbstractColumn) columns.get(i);
      xx += c.getWidth();
      if (x < xx) return (AbstractColumn) columns.get(i);
    }

    // The remaining columns are matched in scrolled coordinates, skipping pinned widths; an x past
    // the last column returns null.
    x += scrollX;
    xx = 0;
    for(int i = 0; i < columns.size(); i++) {
      AbstractColumn c = (AbstractColumn) columns.get(i);
      if (i < pinnedCount)
        xx += c.getWidth();
      else if (x >= xx && x < xx+c.getWidth())
        return c;
      else
        xx += c.getWidth();
    }
    return null;
  }
}
