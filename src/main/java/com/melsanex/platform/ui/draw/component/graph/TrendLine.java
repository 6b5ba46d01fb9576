/*
 * Draws a solid straight line between two points that a TrendModel keeps in model coordinates and
 * the graph converts to screen points. The constructor that takes screen points converts them to
 * model points first. updateLayout rebuilds the line and its bounds from the model each time the
 * graph is ready.
 */
package com.melsanex.platform.ui.draw.component.graph;

import drawing.TrendModel;

import com.melsanex.platform.common.AxisStrokes;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.ViewType;
import com.melsanex.platform.ui.draw.component.ModelComponent;
import model.BaseDataModel;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

public class TrendLine extends ModelComponent {
	private Line2D line;
	
	public TrendLine(DrawableArea sp, Point2D sp1, Point2D sp2) {
		// The area must be a Graph, as it is cast here.
		this(new TrendModel(((Graph)sp).toModelPoint(sp1), ((Graph)sp).toModelPoint(sp2)), (Graph)sp);
	}
	
	public TrendLine(TrendModel r, Graph graph) {
		super(r, graph, null);
		setPadding(1, 1, 1 ,1);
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
	public boolean isEnabledFor(ViewType p) {
		// Enabled in every view type.
		return true;
	}

	@Override
	public long getStartTime() {
		// Reporting 0 to Long.MAX_VALUE makes the line span every time.
		return 0;
	}

	@Override
	public long getEndTime() {
		return Long.MAX_VALUE;
	}

	public Point2D getStartPoint() {
		return getFigureModel().getStart().toPoint2D(getGraph());
	}

	public void setStartPoint(Point2D p) {
		// The setters store model points, so the line follows the data, and a change shows after
		// the next updateLayout.
		getFigureModel().setStart(getGraph().toModelPoint(p));
	}

	public Point2D getEndPoint() {
		return getFigureModel().getEnd().toPoint2D(getGraph());
	}

	public void setEndPoint(Point2D p) {
		if (getFigureModel() == null || getGraph() == null) return;
		getFigureModel().setEnd(getGraph().toModelPoint(p));
	}

	@Override
	protected void paint(Graphics2D g) {
		// Nothing is drawn before the first layout.
		if (line == null) return;

		g.setPaint(getPalette().LINE);
		g.setStroke(AxisStrokes.SOLID_LINE);
		g.draw(line);
	}

	@Override
	public synchronized void updateLayout() {
		if (getGraph() == null || !getGraph().isReady()) return;
		line = new Line2D.Double(getFigureModel().getStart().toPoint2D(getGraph()), getFigureModel().getEnd().toPoint2D(getGraph()));
		// The bounds are the line's exact box, with no margin.
		setBounds(line.getBounds());
		layoutValid = true;
	}

	@Override
	public TrendModel getFigureModel() {
		return (TrendModel)super.getFigureModel();
	}

	@Override
	public BaseDataModel getModel() {
		return getFigureModel();
	}
}
