/*
 * Turns JavaFX mouse and scroll events into changes to a shared Table: header drags near a column
 * edge resize it, header drags inside a column reorder it, body drags and the wheel scroll along
 * one axis, header clicks cycle the sort and body clicks go to the column's onClick. dragStarted
 * decides the mode by setting resizingColumn, scrolling or the table's selectedColumn, dragged
 * acts on whichever is set, and dragEnded applies a pending reorder and schedules a reset.
 * Selection and drop state live in fields of the Table, so the table reads the same values while
 * painting.
 */
package com.melsanex.platform.ui.table;

import com.melsanex.common.Enums;
import com.melsanex.common.Scheduler;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.ui.fx.CursorProvider;

import java.awt.geom.Point2D;
import java.util.List;

import control.TableController;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

public class PropertyTableMouseHandler extends TableController {
	protected Table table;

	// Interaction state
	protected Point2D pressPoint = UIUtil.createPoint(-1,-1);
	protected Point2D lastPoint = UIUtil.createPoint(-1,-1);
	protected long pressTime = 0;
  protected long lastMoveTime = 0;
	/**
	 * Null until a body drag has moved more than 5 px; then true for vertical and false for
	 * horizontal.
	 */
	protected Boolean verticalDrag;
	protected boolean scrolling = false;
	/**
	 * resetPressState clears column selection only while this is false; dragStarted sets it and
	 * resetDragState clears it.
	 */
	protected boolean armed = true;

	protected AbstractColumn resizingColumn;

	public PropertyTableMouseHandler(Node node, Table table) {
		super(node);
		this.table = table;
		table.setCursor(this);
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	@Override
	public void updateCursor(MouseEvent me) {
    // Cursor changes are run on the FX thread; a null event resets to the default cursor.
    UIUtil.runOnFxThread((Runnable) () -> {
      if (me == null) setCursor(Enums.Cursor.DEFAULT);
      else setCursor(getCursor(me));
    });
	}

	@Override
	public CursorProvider getCursor(MouseEvent event) {
		// A resize cursor shows within 15 px of a column's right edge in the header; pinned edges
		// use unscrolled positions, the others start at -scrollX plus the pinned widths, so with
		// scrollX 40, no pinned columns and widths of 100 the second edge is at 160 and the zone
		// runs from 145 to 175.
		Point2D cpoint = UIUtil.getPoint(event);
		if (table.headerBounds.contains(cpoint)) {
			Point2D point = cpoint;
			double x = -table.scrollX;
			double px = 0;

			List<AbstractColumn> cols = table.getColumns();
			for (int i = 0; i < cols.size(); i++) {
				AbstractColumn col = cols.get(i);
				if (i < table.getPinnedCount()) {
					px += col.getWidth();
					if (point.getX() > px-15 && point.getX() < px+15) {
						return Enums.Cursor.RESIZE_H;
					}
					x += col.getWidth();
				}
				else {
					if (point.getX() > x+col.getWidth()-15 && point.getX() < x+col.getWidth()+15) {
						return Enums.Cursor.RESIZE_H;
					}
					x += col.width;
				}
			}
		}
		return Enums.Cursor.DEFAULT;
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		updateCursor(e);
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		updateCursor(e);
	}

  /**
   * Brings scrollX into 0 through its maximum (the upper bound only when the maximum is positive)
   * and scrollY up to at least 0, then refreshes the view in every case.
   */
  public void clampScrollPosition() {
		boolean refresh = true;
  	if (table.scrollX < 0) {
			table.setScrollX(0);
  		refresh = true;
		}
  	if (table.scrollX > table.getMaxScrollX() && table.getMaxScrollX() > 0) {
			table.setScrollX(table.getMaxScrollX());
  		refresh = true;
		}
  	if (table.scrollY < 0) {
			table.setScrollY(0);
  		refresh = true;
		}
  	if (refresh) table.refreshView();
  }

  @Override
	public void scrolled(ScrollEvent se) {
		// The axis with the larger rounded delta wins and its sign is flipped, so deltaY 40 with
		// deltaX 3 gives -40, direction up, and the current scroll moves back by 40.
		int dy = (int)Math.round(se.getDeltaY());
		int dx = (int)Math.round(se.getDeltaX());
		int delta = Math.abs(dy) > Math.abs(dx) ? dy : dx;

		delta *= -1;

		table.setAxisDirection(delta < 0 ? Table.AxisDirection.up : Table.AxisDirection.down);

    table.clampScroll(table.getCurrentScroll()+delta);
		table.refreshView();
    se.consume();
	}

  /**
   * Sets a column back to its preferred width, not below its minimum, when the point is within 15
   * px of its right edge; positions ignore scrolling, and columns without a positive preferred
   * width are skipped but still add their width.
   */
  protected void resizeColumnAt(MouseEvent e) {
  	if (!table.headerBounds.contains(e.getX(), e.getY())) return;
		double x = 0;
		List<AbstractColumn> cols = table.getColumns();
		for (int i = 0; i < cols.size(); i++) {
			AbstractColumn col = cols.get(i);

			x += col.getWidth();
			if (col.getPreferredWidth() <= 0) continue;

			if (e.getX() > x-15 && e.getX() < x+15) {
				double w = col.getPreferredWidth();
				if (w < col.getMinWidth()) w = col.getMinWidth();
				col.width = w;
				table.onResize();
				table.invalidateLayout();
				return;
			}
		}
	}

	@Override
	public void mouseDoubleClicked(MouseEvent me) {
  	resizeColumnAt(me);
  	// Double-clicks in the body send both scroll positions back to the origin; header
  	// double-clicks stop after the resize attempt.
  	if (!table.viewport.contains(me.getX(), me.getY())) return;
		clampScrollPosition();

		table.setScrollX(0);
		table.setScrollY(0);

		table.refreshView();
	}

	@Override
	public void dragStarted(MouseEvent me) {
    clampScrollPosition();

		pressPoint = lastPoint = UIUtil.createPoint(me.getX(), me.getY());
		Point2D point = pressPoint;
		resizingColumn = null;

		// All modes from the previous drag are cleared before the new one is chosen.
		table.selectedColumn = null;
		table.selectedIndex = -1;
		verticalDrag = null;
		scrolling = false;
		armed = true;

		// Check for column resize
		if (table.headerBounds.contains(point)) {
			double x = -table.scrollX;
			double px = 0;

			List<AbstractColumn> cols = table.getColumns();
			for (int i = 0; i < cols.size(); i++) {
				AbstractColumn col = cols.get(i);
				if (i < table.getPinnedCount()) {
					px += col.getWidth();
					if (point.getX() > px-15 && point.getX() < px+15) {
						resizingColumn = col;
						break;
					}
					x += col.getWidth();
				}
				else {
					if (point.getX() > x+col.getWidth()-15 && point.getX() < x+col.getWidth()+15) {
						resizingColumn = col;
						break;
					}
					else if (point.getX() >= x+15 && point.getX() <= x+col.getWidth()-15 && table.isSortable()) {
						// Start drag for column re-order
						table.selectedColumn = col;
						table.selectedOffset = x;
						break;
					}
					x += col.width;
				}
			}
		}
		// Check for vertical or horizontal scroll of contents
		else if (table.viewport.contains(point)) {
			scrolling = true;
		}
		// Forces a full background fill on the next paint.
		table.layoutDirty = true;
	}

	@Override
	public void dragged(MouseEvent me) {
		Point2D currentPoint = UIUtil.createPoint(me.getX(), me.getY());
		Point2D delta = UIUtil.createPoint(currentPoint.getX()-lastPoint.getX(), currentPoint.getY()-lastPoint.getY());
		lastPoint = currentPoint;
		Boolean verticalDrag = this.verticalDrag;

		// Check if we should start scrolling
		if (scrolling) {
			if (verticalDrag == null) {
				double deltaY = Math.abs(currentPoint.getY()-pressPoint.getY());
				double deltaX = Math.abs(currentPoint.getX()-pressPoint.getX());
				if (deltaY > 5 || deltaX > 5) {
					// The axis is fixed from the total movement since the press, ties counting as
					// vertical; if the table cannot scroll that way, scrolling stops for the rest
					// of this drag.
					verticalDrag = this.verticalDrag = deltaY >= deltaX;
					if (verticalDrag && !table.hasVerticalOverflow()) verticalDrag = null;
					else if (!verticalDrag && !table.hasHorizontalOverflow()) verticalDrag = null;
					if (verticalDrag == null) scrolling = false;
				}
			}
			if (verticalDrag != null) {
				if (verticalDrag) table.setAxisDirection(delta.getY() < 0 ? Table.AxisDirection.up : Table.AxisDirection.down);
				else table.setAxisDirection(delta.getX() < 0 ? Table.AxisDirection.left : Table.AxisDirection.right);
				table.verticalScrollable = table.getAxis() == Table.Axis.vertical;
				table.horizontalScrollable = table.getAxis() == Table.Axis.horizontal;
			}
		}

		// Compute scroll position
		double offset = delta.getX();
		if (scrolling) {
			if (verticalDrag == null) offset = 0;
			else offset = verticalDrag ? -delta.getY() : -delta.getX();
		}
		// Marks the last real movement so dragEnded can tell a pause from a fling.
		if (Math.abs(offset) > 0) lastMoveTime = System.currentTimeMillis();

		AbstractColumn col = table.selectedColumn;
		AbstractColumn resize = resizingColumn;

		if (scrolling && verticalDrag != null) {
			table.clampScroll(table.getCurrentScroll()+offset);
			table.invalidateLayout();
		}
		else if (resize != null) {
			// Width grows with the drag and is held between the column's minimum and maximum.
			resize.width += offset;
			if (resize.width < resize.getMinWidth()) resize.width = resize.getMinWidth();
			if (resize.width > resize.getMaxWidth()) resize.width = resize.getMaxWidth();
			table.invalidateLayout();
		}
		else if (col != null) {
			table.selectedOffset += offset;
			double px = -table.scrollX;
			// The drop slot follows the dragged column's midpoint: with 100-px columns, no scroll,
			// and column 0 moved to offset 130, mid is 180 over column 1, past its centre at 150,
			// so selectedIndex becomes 2.
			double mid = table.selectedOffset+col.width/2;

			// Find new position for selected column
			int srcIndex = table.columns.indexOf(col);
			for (AbstractColumn col2 : (List<AbstractColumn>)table.getColumns()) {
				if (mid >= px && mid <= px+col2.getWidth()) {
					int index = table.columns.indexOf(col2);
					// As we pass over a column in the drag, assume we are moving to that column's index
					if (mid < px+col2.getWidth()/2) table.selectedIndex = index;
					// Past the middle of the column, insert the selected column after it
					else table.selectedIndex = index+1;

					// Clear indicator if we are hovering over the source index
					if (table.selectedIndex == srcIndex || table.selectedIndex == srcIndex+1) {
						table.selectedIndex = -1;
					}
					break;
				}
				px += col2.getWidth();
			}
			table.invalidateLayout();
		}
	}

	// Resets the table on the FX thread
	private Runnable deferredRefreshTask = () -> {
		// Scheduler runs this later; runLater puts the table reset on the FX thread.
		UIUtil.runLater((Runnable) () -> table.reset());
	};

	@Override
	public void dragEnded(MouseEvent me) {
		// Complete column reorder... place column where we dropped it
		AbstractColumn col = table.selectedColumn;
		AbstractColumn resize = resizingColumn;
		int index = table.selectedIndex;
		List<AbstractColumn> cols = table.getColumns();
		if (col != null && index != -1) {
			// The following code handles a special case where we move the col before it's original
			// position but the index values are pre-shifted... if we find a case where we are moving
			// it later in the list, those index values would be off by one... this skews it properly
			int idx = cols.indexOf(col);
			// Removing the column first shifts later slots down by one: column 0 dropped at index
			// 2 is inserted at 1, just after the former column 1.
			if (idx < index) index--;

			cols.remove(col);
			if (index >= cols.size()) cols.add(col);
			else cols.add(index, col);
		}

		if (resize != null || col != null) {
			// After a resize or reorder the column settings are rebuilt from the new layout.
			table.onResize();
		}
		table.selectedColumn = null;
		table.selectedOffset = 0;
		table.selectedIndex = -1;
		table.invalidateLayout();

		Boolean verticalDrag = this.verticalDrag;
 		if (scrolling && verticalDrag != null) {
			// Speed is pixels per second from the last drag point to the release point over the
			// milliseconds since the last move; a pause above 50 ms counts as zero.
			long delta = System.currentTimeMillis()-lastMoveTime;
 			Point2D deltaPoint = UIUtil.createPoint(me.getX()-lastPoint.getX(), me.getY()-lastPoint.getY());
			double speed = 0;
			if (delta == 0) speed = 0;
			else speed = verticalDrag ? deltaPoint.getY()/delta * 1000 : deltaPoint.getX()/delta * 1000;

			double pos = verticalDrag ? table.getScrollY() : table.getScrollX();
			double max = verticalDrag ? table.getMaxScroll() : table.getMaxScrollX();

			// Check if we've had a break since our last movement
			if (delta > 50) speed = 0;

			// A drag that ends at rest within range resets the table after 250 ms; a horizontal
			// one whose columns are narrower than the viewport snaps back to the left instead.
			if (Math.abs(speed) <= 0.1 && pos >= 0 && pos <= max) Scheduler.schedule(deferredRefreshTask, 250);
			else if (!verticalDrag && table.getTotalColumnWidth() < table.viewport.getWidth()) {
				table.setScrollX(0);
			}
		}
		else Scheduler.schedule(deferredRefreshTask, 250);
	}

	/**
	 * Clears every drag mode and disarms, so a later resetPressState also clears the column
	 * selection.
	 */
	public void resetDragState() {
		resizingColumn = null;
		table.selectedColumn = null;
		table.selectedIndex = -1;
		verticalDrag = null;
		scrolling = false;
		armed = false;
		table.invalidateLayout();
	}

	@Override
	public void mousePressed(MouseEvent me) {
		clampScrollPosition();

		pressPoint = UIUtil.createPoint(me.getX(), me.getY());
		pressTime = System.currentTimeMillis();
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// The press point, not the click point, decides the target.
		Point2D point = pressPoint;

		// Check for sort on column
		if (table.headerBounds.contains(point)) {
			// Find the column under mouse pointer
			double x = -table.getScrollX();
			List<AbstractColumn> cols = table.getColumns();
			AbstractColumn col = null;
			for (AbstractColumn col2 : cols) {
				// The scrolled column whose interior, inset 5 px on each side, holds the point is
				// picked first.
				if (point.getX() >= x+5 && point.getX() <= x+col2.getWidth()-5) {
					col = col2;
					break;
				}
				x += col2.getWidth();
			}

			// Pinned columns are painted over the scrolled ones, so a hit on them in unscrolled
			// positions overrides the first pick.
			double px = 0;
			for (int i = 0; i < table.getPinnedCount(); i++) {
				AbstractColumn col2 = cols.get(i);
				px += col2.getWidth();
				if (point.getX() < px) {
					col = col2;
					break;
				}
			}

			if (col == null || col.subProperty == null) return;
			// Clicks cycle the sort: a new column sorts descending, a second click ascending, and
			// a third clears the key.
			if (Util.compare(table.selectedKey, col.subProperty)) {
				if (!table.sortAscending) table.sortAscending = true;
				else table.selectedKey = null;
			}
			else {
				table.selectedKey = col.subProperty;
				table.sortAscending = false;
			}

			// The rows are re-sorted, then the new key and direction are saved to the settings.
			table.onActivate();
			table.onViewChanged();
			table.invalidateLayout();

			return;
		}

		else if (table.isFooterVisible() && table.footerBounds.contains(point));

		else {
			Object row = table.getItemAt(point.getX(), point.getY());
			AbstractColumn col = table.getColumnAt(point.getX());
			if (row == null || col == null) return;
			// Only a click that hits both a row and a column reaches the column.
			col.onClick(row);
		}
	}

	@Override
	public void mouseReleased(MouseEvent me) {
		// Ignore release... handled in drop
	}

	public void resetPressState() {
		if (!armed) {
			table.selectedColumn = null;
			table.selectedOffset = 0;
			table.selectedIndex = -1;
			table.invalidateLayout();
		}
	}
}
