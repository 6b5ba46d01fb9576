/*
 * Draws a dashed line linking the start and end executions held in a TradeModel. updateLayout
 * first looks up the DisableAction figures for those executions among the graph's secondary
 * figures and takes their positions. For any figure not found, it falls back to the model's own
 * start or end coordinate. Found figures are cached until they are destroyed. The line ignores
 * hits and cannot be locked, adjusted, rotated, edited, copied or deleted.
 */
package com.melsanex.platform.ui.draw.component.graph;

import drawing.TradeModel;

import com.melsanex.common.Util;
import com.melsanex.common.ui.fx.CursorProvider;
import com.melsanex.platform.common.AxisStrokes;
import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.common.Enums.Cursor;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.databean.Execution;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;
import com.melsanex.platform.ui.draw.component.ModelComponent;
import model.BaseDataModel;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Line2D;
import java.util.List;

public class TradeLine extends ModelComponent {
	private Line2D line;
	private boolean dashed = false;
	private DisableAction startMarker;
	private DisableAction endMarker;

	public TradeLine(DrawableArea sp, Execution start, Execution end) {
		this(new TradeModel(start, end), (Graph)sp);
	}
	
	public TradeLine(TradeModel r, Graph graph) {
		super(r, graph, Feature.TRADE);
		setPadding(1, 1, 1 ,1);
	}
	
	@Override
	public CursorProvider getCursor(Point p) {
		return Cursor.DEFAULT;
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	@Override
	public boolean isAdjustable() {
		return false;
	}

	@Override
	public boolean isRotatable() {
		return false;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public boolean isCopyable() {
		return false;
	}

	@Override
	public boolean isDeletable() {
		return false;
	}

	@Override
	public boolean containsPoint(double x, double y) {
		return false;
	}

	@Override
	protected void paint(Graphics2D g) {
		g.setPaint(getPalette().LINE);
		// Both choices are dashed strokes; setDashed only picks which one is used.
		if (dashed)
			g.setStroke(AxisStrokes.DASH_LINE_2);
		else 
			g.setStroke(AxisStrokes.DASH_LINE_1);
		
		if (line != null)
			g.draw(line);
	}

	/**
	 * Synchronized, so two threads cannot run the marker lookup and the layout on this line at
	 * once.
	 */
	@Override
	public synchronized void updateLayout() {
		// Skipped until the graph is ready, which keeps the previous layout.
		if (!getGraph().isReady()) return;
		findMarkers();
		HitResult p1 = (startMarker == null ? getFigureModel().getHitResult(Coordinate.START) : startMarker.getHitResult());
		HitResult p2 = (endMarker == null ? getFigureModel().getHitResult(Coordinate.END) : endMarker.getHitResult());
		
		line = createLine(p1.toPoint2D(getGraph()), p2.toPoint2D(getGraph()));
		// The layout counts as valid even when createLine returns null; the bounds then keep their
		// old value.
		layoutValid = true;
		if (line == null) return;
		
		// The bounds grow by 2 around the line's box.
		setBounds(Util.expand(line.getBounds(), 2));
		layoutValid = true;
	}

	public DisableAction getStartMarker() {
		return startMarker;
	}
	
	public DisableAction getEndMarker() {
		return endMarker;
	}
	
	public void setDashed(boolean b) {
		dashed = b;
	}
	
	// Looks up the markers drawn for the start and end executions
	private boolean findMarkers() {
		// Destroyed markers are dropped so they can be looked up again.
		if (startMarker != null && startMarker.isDestroyed()) startMarker = null;
		if (endMarker != null && endMarker.isDestroyed()) endMarker = null;
		// Once both markers are found they are kept while alive, and the figures are not scanned again.
		if (startMarker != null && endMarker != null) return true;
		for (Figure fig : (List<Figure>)getGraph().getSecondaryFigures()) {
			if (fig instanceof DisableAction) {
				DisableAction da = (DisableAction)fig;
				if (da.isDestroyed()) continue;
				// Executions are matched by identity, not equals. When start and end are the same
				// object only startMarker is set, and later matches replace earlier ones.
				if (da.getExecution() == getFigureModel().getStartExecution())
					startMarker = da;
				else if (da.getExecution() == getFigureModel().getEndExecution())
					endMarker = da;
			}
		}
		// updateLayout does not use this result, since it falls back separately for each missing
		// marker.
		return startMarker != null && endMarker != null;
	}

	@Override
	public TradeModel getFigureModel() {
		return (TradeModel)super.getFigureModel();
	}

	@Override
	public BaseDataModel getModel() {
		return getFigureModel();
	}
}
