/*
 * Draws a dashed vertical line across the plot at the single time held in a SessionModel.
 * calculateLayout places the line at that time's x across the plot bounds and sets 4-pixel-wide
 * bounds around it, and paint draws the line once it is laid out. The line cannot be adjusted,
 * rotated, edited, copied or deleted, and it always shows the default cursor.
 */
package com.melsanex.platform.ui.draw.component.graph;

import drawing.SessionModel;

import com.melsanex.common.Enums.Cursor;
import com.melsanex.common.Util;
import com.melsanex.common.ui.fx.CursorProvider;
import com.melsanex.common.util.GeometryUtil;
import com.melsanex.platform.common.AxisStrokes;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.ModelComponent;
import model.BaseDataModel;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;

public class SessionLine extends ModelComponent {
	private Line2D line;
	
	public SessionLine(DrawableArea sp, long datetime) {
		// The area must be a Graph, since it is cast here.
		this(new SessionModel(datetime), (Graph)sp);
	}
	
	public SessionLine(SessionModel r, Graph graph) {
		super(r, graph, null);
		setPadding(1, 1, 1 ,1);
	}
	
	@Override
	protected void onStart() {}
	
	@Override
	protected void onEnd() {}

	@Override
	public CursorProvider getCursor(Point p) {
		return Cursor.DEFAULT;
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
		// A hit needs the point inside the component's shape and within 6 pixels of the line;
		// before layout the line is null, so nothing is hit.
		if (!getShape().contains(x, y)) return false;
		// Hit when the point lies within 6 pixels of the line
		return (line != null && GeometryUtil.distanceToLine(x, y, line) < 6);
	}

	@Override
	public double getMinValue() {
		return getGraph().getVerticalAxis().getMaxValue();
	}
	
	@Override
	public double getMaxValue() {
		return getGraph().getVerticalAxis().getMinValue();
	}

	@Override
	public long getStartTime() {
		// Start and end both return the session time, so the figure spans one instant.
		return getFigureModel().getTime();
	}

	@Override
	public long getEndTime() {
		return getFigureModel().getTime();
	}

	@Override
	protected void paint(Graphics2D g) {
		g.setPaint(getPalette().LINE);
		g.setStroke(AxisStrokes.DASH_LINE_2);
		// Nothing is drawn until calculateLayout has built the line.
		if (line != null)
			g.draw(line);
	}

	@Override
	public SessionModel getFigureModel() {
		return (SessionModel)super.getFigureModel();
	}
	
	@Override
	public String toString() {
		if (getFigureModel() == null) return super.toString();
		return "Session Line: " + Util.formatMMMDDHH(getFigureModel().getTime());
	}
	
	@Override
	protected void calculateLayout() {
		int x = (int)getGraph().timeToX(getFigureModel().getTime());
		Rectangle r = getGraph().getPlotBounds();
		line = new Line2D.Double(x, r.y, x, r.getMaxY());
		// The bounds reach 2 pixels on either side of x.
		setBounds(new Rectangle(x - 2, 0, 4, r.height));
	}

	@Override
	public BaseDataModel getModel() {
		return getFigureModel();	
	}
}
