/*
 * Renders a list of TableRow objects as a scrollable grid with pinned leading columns, alternating
 * row colours and optional grid lines, and keeps its column layout and sort state in a
 * ColumnSettings object. Sort key and direction are read from the settings in rebuildColumns and
 * written back in onViewChanged, while onResize rewrites the settings' column list from the live
 * columns. setProperties puts a change listener on each row, and that listener refreshes the view
 * only for property names the columns gathered into watchedKeys through onData. onActivate reloads
 * the row model from the stored rows and re-sorts it, and destroy removes the row listeners and
 * the settings listener.
 */
package com.melsanex.platform.ui.table;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.ui.util.FXGraphics2D;
import com.melsanex.platform.common.DefaultFonts;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.sdk.common.LineInfo;
import prefs.ExtendedInfo;

import model.TableRow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PropertyTable extends Table {
	/**
	 * Rows shown by the table, held in a list of its own; the row model is refilled from it on
	 * every onActivate.
	 */
	private List properties = new ArrayList();

	private ColumnSettings model2;
	/**
	 * Rows in this list are painted with the accent colour instead of their alternating
	 * background.
	 */
	private List highlightedItems = new ArrayList();

	private ExtendedInfo textStyle = new ExtendedInfo(DefaultFonts.getDefaultFont());

	private LineInfo rowLineInfo = new LineInfo(UIUtil.getColor(0x37), false);
	private LineInfo columnLineInfo = new LineInfo(UIUtil.getColor(0x37), false);

	public PropertyTable(ColumnSettings columns, List allColumns) {
		this(columns, allColumns, -1d);
	}

	public PropertyTable(ColumnSettings columns, List allColumns, double rowHeight) {
		super(allColumns, rowHeight);
		model2 = columns;
		model2.addListener(refreshTask);
		rebuildColumns();

		ExtendedInfo provider = getStyleProvider();
		// The font ascent becomes the preferred height; without a provider or metrics the
		// inherited value stays.
		if (provider != null && provider.getFontMetrics() != null) preferredHeight = provider.getFontMetrics().getAscent();

		if (rowHeight > 0) this.rowHeight = rowHeight;
		else {
			// Default row height is the ascent plus 12, so an ascent of 14 gives 26; any
			// DualPropertyColumn in allColumns raises it to a fixed 52.
			this.rowHeight = preferredHeight + 12;
			// taller rows when a dual property column is present
			for (AbstractColumn c : (List<AbstractColumn>)allColumns) if (c instanceof DualPropertyColumn) this.rowHeight = 52;
		}
	}

	/** Should be called when this object is no longer required; returns all used resources */
	@Override
	public void destroy() {
		super.destroy();
		model2.removeListener(refreshTask);
		// Detaching from each row stops those rows from calling back into a destroyed table.
		for (TableRow row : (List<TableRow>)properties) row.removePropertyChangeListener(propertyListener);
	}

	public List getHighlightedItems() { return highlightedItems; }

	@Override
	public int getPinnedCount() {
		// The frozen count is clamped to 0 through columns.size()-1, so at least one column can
		// scroll: a count of 5 with 3 columns gives 2, and an empty column list gives -1 and then
		// 0.
		int count = model2.getFrozenCount();
		if (count >= columns.size()) count = columns.size()-1;
		return (count < 0 ? 0 : count);
	}

	public ColumnSettings getModel() {
		return model2;
	}

	@Override
	public void onResize() {
		// With no columns the stored settings are left as they are rather than emptied.
		if (columns.isEmpty()) return;
		model2.getColumns().clear();
		watchedKeys.clear();
		for (AbstractColumn col : (List<AbstractColumn>)columns) {
			ColumnValue v = col.createValue();
			// Columns whose value is not available are left out of the stored settings but keep
			// their place in the live list.
			if (!v.isAvailable()) continue;
			model2.getColumns().add(v);
			// Each kept column adds the property names it depends on, which decides which row
			// changes trigger a refresh.
			col.onData(watchedKeys);
		}
	}

	@Override
	public void onViewChanged() {
		// Storing the key and direction lets rebuildColumns restore the same sort later.
		model2.setName(selectedKey);
		model2.setAscending(sortAscending);
	}

	@Override
	public void onActivate() {
		// The key is copied into a final local so the comparator sees the value from the time of
		// the sort.
		final String name = selectedKey;
		model.clear();
		model.addRows(properties);
		// Without a sort key the rows keep the order in which they were stored.
		if (name == null) return;

		model.sort(new Comparator<TableRow>() {
			public int compare(TableRow o1, TableRow o2) {
				Object p1 = o1.getProperty(name);
				Object p2 = o2.getProperty(name);
				// Colors are ranked by the sum of their channels, e.g. opaque red gives 255+0+0+255 = 510.
				// Any other pair, including nulls, counts as equal and logs a warning.
				if (p1 instanceof Comparable && p2 instanceof Comparable) {
					Comparable c1 = (Comparable)p1;
					Comparable c2 = (Comparable)p2;
					return sortAscending ? c1.compareTo(c2) : c2.compareTo(c1);
				}
				else if (p1 instanceof Color && p2 instanceof Color) {
					Color c1 = (Color)p1;
					Color c2 = (Color)p2;
					int v1 = c1.getRed()+c1.getGreen()+c1.getBlue()+c1.getAlpha();
					int v2 = c2.getRed()+c2.getGreen()+c2.getBlue()+c2.getAlpha();
					return sortAscending ? Integer.compare(v1, v2) : Integer.compare(v2, v1);
				}
				else Util.log.warning("PropertyTable::applySort() not comparable: " + p1 + " " + p2);
				return 0;
			}
		});
		
	}

	public void setProperties(List properties) {
		// Listeners come off the previous rows before the list is replaced, so old rows no longer
		// cause refreshes.
		for (TableRow row : (List<TableRow>)this.properties) row.removePropertyChangeListener(propertyListener);
		model2.addListener(refreshTask);
		
		this.properties.clear();
		this.properties.addAll(properties);
		
		for (TableRow row : (List<TableRow>)this.properties) {
			row.addPropertyChangeListener(propertyListener);
		}
		
		// Sorts and repaints with the new rows, the whole background too, as there may be fewer.
		onActivate();
		invalidateLayout();
	}

	private List watchedKeys = new ArrayList();

	@Override
	public void rebuildColumns() {
		super.rebuildColumns();
		// Sort state is read back from the settings, the reverse of onViewChanged.
		selectedKey = model2.getName();
		sortAscending = model2.isAscending();
		watchedKeys.clear();
		for (AbstractColumn col : (List<AbstractColumn>)columns) {
			col.onData(watchedKeys);
		}
	}

	private Runnable refreshTask2 = () -> {
		long now = System.currentTimeMillis();
		for (AbstractColumn col : (List<AbstractColumn>)columns) {
			if (col.isExpired(now)) {
				refreshView();
				break;
			}
		}
	};
	
	private PropertyChangeListener propertyListener = (PropertyChangeEvent ev) -> {
			// Events for names no column registered through onData are dropped without a refresh.
			if (!watchedKeys.contains(ev.getPropertyName())) return;
			long now = System.currentTimeMillis();
			for (AbstractColumn col : (List<AbstractColumn>)columns) {
				// Every column receives the source row, property name and one shared timestamp
				// before the single refresh.
				col.onEvent(ev.getSource(), ev.getPropertyName(), now);
			}
			refreshView();
	};

	@Override
	public List getSourceRows() {
		// Stored settings take priority; otherwise defaults are built from every available
		// column's property and width, and these defaults are not saved into the settings.
		if (!Util.isEmpty(model2.getColumns())) return model2.getColumns();
		List l2 = new ArrayList();
		for (AbstractColumn col : (List<AbstractColumn>)allColumns) {
			l2.add(new ColumnValue(col.property, col.width));
		}
		return (List)l2;
	}

	@Override
	public boolean isFooterVisible() { return false; }
	@Override
	public boolean isHeaderVisible() { return true; }

	@Override
	public ExtendedInfo getStyleProvider() { return textStyle; }
	@Override
	public double getHeaderHeight() { return 28; }

	public boolean isSortable2() { return false; }

	public LineInfo getRowLineInfo() { return rowLineInfo; }
	public LineInfo getColumnLineInfo() { return columnLineInfo; }

	@Override
	public void resize(FXGraphics2D gc, CellBounds rect) {
		// Paints one frame: rows with their cells, then grid lines, scroll bars and the header.
		contentSize = rect;

		double totalWidth = getTotalColumnWidth();

		int firstRow = getFirstVisibleRow();
		int lastRow = getLastVisibleRow();

		Color color = getHeaderBackground();
		Color altColor = getHeaderForeground();

		LineInfo rowStyle = getRowLineInfo();
		LineInfo columnStyle = getColumnLineInfo();

		int pinnedColumns = getPinnedCount();
		double frozenWidth = getFrozenWidth();

		// The row band starts after the pinned area and spans the visible width plus scrollX, so
		// after the -scrollX translation it covers what is on screen; width 500, scrollX 100 and
		// frozenWidth 80 give a band from 80 to 600.
		Rectangle2D rowRect = UIUtil.createRect(frozenWidth, 0, rect.getWidth()+scrollX-frozenWidth, rowHeight);

		// The full viewport background is filled only after a layout change; the flag is cleared
		// either way.
		if (layoutDirty) {
			gc.setColor(color);
			gc.fill(viewport);
		}
		layoutDirty = false;

		gc.translate(-scrollX, 0);
		gc.translate(0, viewport.getY());
		// The first visible row may be partly scrolled off: rowHeight 26, firstRow 3 and scrollY
		// 90 give py = -12.
		double py = firstRow*rowHeight - scrollY;
		double px = 0;
		for (int i = firstRow; i <= lastRow && i < model.getRowCount(); i++) {
			TableRow row = (TableRow)model.getRow(i);

			gc.translate(0, py);
			// Even rows take the header background and odd rows the header foreground colour,
			// unless highlighted.
			Color c = (i % 2 == 0) ? color : altColor;
			if (highlightedItems.contains(row)) c = GlobalSettings.getAccentColor();
			gc.setColor(c);
			gc.fill(rowRect);

			px = 0;
			for (int x = 0; x < columns.size(); x++) {
				final AbstractColumn col = (AbstractColumn)columns.get(x);
				// Scrolling columns are painted first; px still sums pinned widths so each cell
				// lands at its content offset.
				if (x >= pinnedColumns) {
					gc.translate(px, 0);
					col.paintValue(gc, row, x, new CellBounds(col.width, rowHeight));
					gc.translate(-px, 0);
				}
				
				px += col.width;
			}

			px = 0;
			gc.setColor(c);
			for (int x = 0; x < pinnedColumns; x++) {
				final AbstractColumn col = (AbstractColumn)columns.get(x);
				// Adding scrollX cancels the earlier -scrollX translation, so pinned cells stay
				// fixed, and filling their background first hides scrolled cells drawn beneath
				// them.
				gc.translate(scrollX+px, 0);
				gc.setColor(c);
				gc.fill(UIUtil.createRect(0, 0, col.width, rowHeight));
				col.paintValue(gc, row, x, new CellBounds(col.width, rowHeight));
				gc.translate(-(scrollX+px), 0);
				px += col.width;
			}

			if (rowStyle.isEnabled()) {
				gc.setColor(rowStyle.getLineColor());
				// The row separator starts at frozenWidth, so it is not drawn under the pinned
				// columns.
				gc.draw(UIUtil.createLine(frozenWidth, rowHeight, totalWidth, rowHeight));
			}
			gc.translate(0, -py);
			py += rowHeight;
		}

		// After the row loop, py is the bottom of the last painted row, which bounds the vertical
		// lines.
		if (columnStyle.isEnabled()) {
			px = 0;
			gc.setColor(columnStyle.getLineColor());
			for (int i = 0; i < columns.size(); i++) {
				px += ((AbstractColumn)columns.get(i)).width;
				if (i >= pinnedColumns) gc.draw(UIUtil.createLine(px, -1, px, py));
			}

			px = 0;
			for (int i = 0; i < pinnedColumns; i++) {
				final AbstractColumn col = (AbstractColumn)columns.get(i);
				// Pinned column lines are drawn in unscrolled positions, matching the pinned
				// cells.
				gc.translate(scrollX+px, 0);
				gc.draw(UIUtil.createLine(col.width, -1, col.width, py));
				gc.translate(-(scrollX+px), 0);
				px += col.width;
			}
		}

		// paint scroll bars
		paintScrollBars((Graphics2D)gc, rect);

		// The vertical viewport offset is removed before the header is painted; the horizontal one
		// only afterwards, so the header scrolls with the columns.
		gc.translate(0, -viewport.getY());
		paintHeader(gc, rect);
		gc.translate(scrollX, 0);
	}
}
