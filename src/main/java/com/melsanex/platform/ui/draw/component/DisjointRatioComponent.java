/*
 * Draws a two-segment ratio drawing on a chart: a source segment whose pixel height sets the level
 * spacing, and a main segment along which the ratio level lines and their labels are laid out.
 * Four draggable chart points hold the coordinates in the RatioModel, and four yellow resize
 * handles are derived from them. onPointMoved turns a handle drag into moved points or new
 * start/end levels in the model, then calls updateLayout. updateLayout rebuilds the lines, arrows,
 * labels, level lines and selection bounds that paintRatio and isHit read. createLabels and
 * createPoints must have run before layout or painting, since those methods dereference the labels
 * and points without null checks.
 */
package com.melsanex.platform.ui.draw.component;

import app.drawing.RatioModel;
import chart.ChartPoint;
import model.BaseDataModel;

import com.melsanex.common.Enums.Text.Align;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.util.GeomUtil;
import com.melsanex.platform.common.AccountState;
import com.melsanex.platform.common.AxisStrokes;
import com.melsanex.platform.common.DefaultFonts;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.common.Enums.Feature;
import com.melsanex.platform.common.Enums.RatioOrigin;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.LabelPainter;
import com.melsanex.platform.ui.draw.ResizePoint;
import com.melsanex.platform.ui.draw.ResizePoint.PointType;
import com.melsanex.platform.ui.draw.ResizePoint.ResizeType;

import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;

/**
 * Responsible for drawing a "Ratio Component", such as the Fib or Gann ratios.
 */
public class DisjointRatioComponent extends RatioComponent{
	/**
	 * Draggable anchors, each bound to a Coordinate role; the src pair gives the measured height
	 * and the other pair is where levels are drawn.
	 */
	private ChartPoint srcStartPoint, srcEndPoint, startPoint, endPoint;
	/**
	 * Handles positioned by updateLayout rather than stored in the model: the level handles edit
	 * the model's start/end level, and the mid handles drag a whole segment.
	 */
	private ResizePoint levelPoint1, levelPoint2, srcMidPoint, midPoint;

	/**
	 * Rebuilt on every updateLayout and null until the first layout, which is why painting and hit
	 * testing check them for null.
	 */
	private Line2D srcLine, mainLine;
	private Line2D ratioLine;
	private Polygon ratioArrowTop, ratioArrowBottom;
	private LabelPainter lowerLabel, upperLabel, middleLabel;

	private Line2D srcRatioLine;
	private Polygon srcArrowTop, srcArrowBottom;
	private LabelPainter srcLowerLabel, srcUpperLabel, srcMiddleLabel;

	/**
		Construct a ratio using default coordinates on the graph
	*/
	public DisjointRatioComponent(DrawableArea graph) {
		// Places the points at pixel positions (0,150), (100,50), (150,0) and (250,100), in the
		// order the model constructor takes them; the DrawableArea must actually be a Graph or the
		// cast throws.
		this(new RatioModel(
				((Graph) graph).coordinateAt(0, 150),
				((Graph) graph).coordinateAt(100, 50),
				((Graph) graph).coordinateAt(150, 0),
				((Graph) graph).coordinateAt(250, 100)), (Graph)graph);
	}

	public DisjointRatioComponent(RatioModel spec, Graph graph) {
		super(spec, graph, Feature.DISJOINT_RATIO);
	}

	/**
	 * The four screen points are converted to chart coordinates and passed to the model in exactly
	 * the parameter order given.
	 */
	public DisjointRatioComponent(Graph graph, Point2D startPoint, Point2D srcStartPoint, Point2D srcEndPoint, Point2D endPoint) {
		super(new RatioModel(
				graph.toCoordinate(startPoint),
				graph.toCoordinate(srcStartPoint),
				graph.toCoordinate(srcEndPoint),
				graph.toCoordinate(endPoint)), graph, Feature.DISJOINT_RATIO);
	}

	@Override
	public synchronized void destroy(){
		// The labels are destroyed and every geometry reference is dropped, and paintRatio returns
		// early once isDestroyed reports true.
		super.destroy();
		if (upperLabel != null) upperLabel.destroy();
		if (middleLabel != null) middleLabel.destroy();
		if (lowerLabel != null) lowerLabel.destroy();

		if (srcUpperLabel != null) srcUpperLabel.destroy();
		if (srcMiddleLabel != null) srcMiddleLabel.destroy();
		if (srcLowerLabel != null) srcLowerLabel.destroy();

		srcLowerLabel = srcMiddleLabel = srcUpperLabel = lowerLabel = middleLabel = upperLabel = null;
		ratioArrowTop = ratioArrowBottom = null;
		srcRatioLine = null;
		srcLine = mainLine = ratioLine = null;
		srcStartPoint = srcEndPoint = startPoint = endPoint = null;
		levelPoint1 = levelPoint2 = srcMidPoint = null;
	}

	@Override
	public String getTypeName() {
		// Chooses the display-name resource key by whether the model is a Gann ratio.
		return getString(getRatioModel().isGannRatio() ? "CMP_GANN_RATIO" : "CMP_FIB_RATIO");
	}

	@Override
	protected void createLabels() {
		// The four price labels share zero insets and are non-opaque, while the two middle labels
		// get padding and a background in the source-line colour.
		Insets insets = new Insets(0, 0, 0, 0);
		lowerLabel = new LabelPainter("", DefaultFonts.priceFont(), insets, true);
		addLabel(lowerLabel);
		lowerLabel.setOpaque(false);
		lowerLabel.setForeground(getColors().RATIO_SRC_LINE);

		upperLabel = new LabelPainter("", DefaultFonts.priceFont(), insets, true);
		addLabel(upperLabel);
		upperLabel.setOpaque(false);
		upperLabel.setForeground(getColors().RATIO_SRC_LINE);

		middleLabel = new LabelPainter("", DefaultFonts.rangeFont(), new Insets(1, 3, 1, 2), true);
		addLabel(middleLabel);
		middleLabel.setAlign(Align.HCENTER);
		middleLabel.setForeground(getColors().RATIO_SRC_LINE);
		middleLabel.setBackground(getColors().RATIO_SRC_LINE);

		srcLowerLabel = new LabelPainter("", DefaultFonts.priceFont(), insets, true);
		addLabel(srcLowerLabel);
		srcLowerLabel.setOpaque(false);
		srcLowerLabel.setForeground(getColors().RATIO_SRC_LINE);

		srcUpperLabel = new LabelPainter("", DefaultFonts.priceFont(), insets, true);
		addLabel(srcUpperLabel);
		srcUpperLabel.setOpaque(false);
		srcUpperLabel.setForeground(getColors().RATIO_SRC_LINE);

		srcMiddleLabel = new LabelPainter("", DefaultFonts.rangeFont(), new Insets(1, 3, 1, 2), true);
		addLabel(srcMiddleLabel);
		srcMiddleLabel.setAlign(Align.HCENTER);
		srcMiddleLabel.setForeground(getColors().RATIO_SRC_LINE);
		srcMiddleLabel.setBackground(getColors().RATIO_SRC_LINE);
	}

	@Override
	protected void createPoints() {
		resetPoints();
		srcStartPoint = new ChartPoint(this, Coordinate.SRC_START);
		srcStartPoint.setDraggable(true);
		srcEndPoint = new ChartPoint(this, Coordinate.SRC_END);
		srcEndPoint.setDraggable(true);

		startPoint = new ChartPoint(this, Coordinate.START);
		startPoint.setDraggable(true);
		endPoint = new ChartPoint(this, Coordinate.END);
		endPoint.setDraggable(true);

		// Only these four points are draggable; the four resize handles added below get their
		// locations in updateLayout.
		addPoint(srcStartPoint);
		addPoint(srcEndPoint);
		addPoint(startPoint);
		addPoint(endPoint);

		levelPoint1 = new ResizePoint(ResizeType.GENERIC, this, PointType.YELLOW);
		levelPoint2 = new ResizePoint(ResizeType.GENERIC, this, PointType.YELLOW);
		srcMidPoint = new ResizePoint(ResizeType.GENERIC, this, PointType.YELLOW);
		midPoint = new ResizePoint(ResizeType.GENERIC, this, PointType.YELLOW);
		addPoint(levelPoint1);
		addPoint(levelPoint2);
		addPoint(srcMidPoint);
		addPoint(midPoint);
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	public void populateContextMenu(ContextMenu menu, Point point) {
		// No menu entries are added for an inactive account, and handleContextMenu can consume the
		// request before the standard items are built.
		if (!AccountState.isActive()) return;
		if (handleContextMenu(menu, point)) return;

		addStandardItems(menu);
		addAction(menu, Action.SHOW_INFO);
		Menu ratiosMenu = addSubMenu(menu, "LBL_RATIOS");
		addMenuItem(ratiosMenu, "RATIO_SETTINGS", e -> showRatioSettings());

		addRatioItems(ratiosMenu.getItems());
		addLevelItems(ratiosMenu.getItems());

		super.populateContextMenu(menu, point);

	}

	@Override
	public boolean isHit(double x, double y) {
		// The selection bounds act as a quick reject; lines count as hit within 6 pixels, but only
		// while their display flag is on, whereas labels are tested regardless of the flags.
		if (!getSelectionBounds().contains(x, y)) return false;

		if (getRatioModel().isShowSrcLines()) {
			if (mainLine != null && GeomUtil.distance(x, y, mainLine) < 6) return true;
			if (srcLine != null && GeomUtil.distance(x, y, srcLine) < 6) return true;
		}

		if (getRatioModel().isShowRangeLines()) {
			if (ratioLine != null && GeomUtil.distance(x, y, ratioLine) < 6) return true;
			if (srcRatioLine != null && GeomUtil.distance(x, y, srcRatioLine) < 6) return true;
		}

		if (middleLabel.contains(x, y)) return true;
		if (upperLabel.contains(x, y)) return true;
		if (lowerLabel.contains(x, y)) return true;

		if (srcMiddleLabel.contains(x, y)) return true;
		if (srcUpperLabel.contains(x, y)) return true;
		if (srcLowerLabel.contains(x, y)) return true;

		return super.isHit(x, y);
	}

	@Override
	protected void paintRatio(Graphics2D g2) {
		RatioModel spec = getRatioModel();
		if (spec == null || isDestroyed()) return;

		// The model's stroke is scaled by the component's current scale before drawing.
		g2.setStroke(UIUtil.scaleStroke(spec.getLineStroke(), scale));
		g2.setPaint(getLinePaint());
		// Hidden source lines are still drawn with the selected wave stroke while the drawing is
		// selected, so the user can see what they are dragging.
		if (!spec.isShowSrcLines()) {  // Not showing the source lines - draw only if selected
			if (isSelected()) {
				g2.setStroke(UIUtil.scaleStroke(AxisStrokes.WAVE_LINE_SELECTED, scale));
				if (srcLine != null) g2.draw(srcLine);
				if (mainLine != null) g2.draw(mainLine);
			}
		}
		else {
			if (srcLine != null) g2.draw(srcLine);
			if (mainLine != null) g2.draw(mainLine);
		}

		// Extents of the main segment, used for the 9-pixel tick marks at the top and bottom of
		// its vertical range line.
		int x2 = (int)Util.max(startPoint.getX(), endPoint.getX());
		int y1 = (int)Util.min(startPoint.getY(), endPoint.getY());
		int y2 = (int)Util.max(startPoint.getY(), endPoint.getY());

		// Draw Labels
		if (spec.isShowRangeLines()) {
			// These two labels are painted before super.paintRatio, so anything the superclass
			// draws ends up on top of them; the source labels are painted afterwards.
			upperLabel.paint(g2);
			lowerLabel.paint(g2);
		}

		super.paintRatio(g2);

		if (spec.isShowRangeLines()) {
			// Draw the ratio top line
			g2.setStroke(AxisStrokes.RATIO_LINE);
			g2.setColor(getColors().RATIO_FIB_LINE);
			if (ratioLine != null) g2.draw(ratioLine);
			g2.setStroke(AxisStrokes.RATIO_TOP_LINE);
			g2.drawLine(x2-9, y1, x2+9, y1);
			g2.drawLine(x2-9, y2, x2+9, y2);
			// The arrow shapes are filled without a null check, so updateLayout must have run
			// before painting with range lines shown.
			g2.fill(ratioArrowTop);
			g2.fill(ratioArrowBottom);

			middleLabel.paint(g2);

			// The same variables are reused for the source segment's range line and tick marks.
			x2 = (int)Util.max(srcStartPoint.getX(), srcEndPoint.getX());
			y1 = (int)Util.min(srcStartPoint.getY(), srcEndPoint.getY());
			y2 = (int)Util.max(srcStartPoint.getY(), srcEndPoint.getY());

			g2.setStroke(AxisStrokes.RATIO_LINE);
			g2.setColor(getColors().RATIO_SRC_LINE);
			if (srcRatioLine != null) g2.draw(srcRatioLine);
			g2.setStroke(AxisStrokes.RATIO_TOP_LINE);
			g2.drawLine(x2-9, y1, x2+9, y1);
			g2.drawLine(x2-9, y2, x2+9, y2);
			g2.fill(srcArrowTop);
			g2.fill(srcArrowBottom);

			srcMiddleLabel.paint(g2);
			srcUpperLabel.paint(g2);
			srcLowerLabel.paint(g2);
		}
	}

	@Override
	public RatioModel getRatioModel() {
		return (RatioModel)super.getRatioModel();
	}

	@Override
	public void onPointMoved(ResizePoint point) {
		super.onPointMoved(point);
		// Dragging the source mid handle translates the whole source segment: the right-hand point
		// moves to the handle's x and both y values shift by the handle's distance from the old
		// mid y. For example, with start (100,200), end (160,100) and the handle dragged to
		// (180,170), the offset is 20 and xDiff is 60, so start becomes (120,220) and end becomes
		// (180,120).
		if (point == srcMidPoint) {
			double mid = (srcStartPoint.getY() + srcEndPoint.getY())/2;
			double offset = srcMidPoint.getY() - mid;
			if (srcStartPoint.getX() > srcEndPoint.getX()) {
				double xDiff = srcStartPoint.getX() - srcEndPoint.getX();
				srcStartPoint.setLocation(srcMidPoint.getX(), srcStartPoint.getY()+offset);
				srcEndPoint.setLocation(srcMidPoint.getX() - xDiff, srcEndPoint.getY()+offset);
			}
			else {
				double xDiff = srcEndPoint.getX() - srcStartPoint.getX();
				srcStartPoint.setLocation(srcMidPoint.getX() - xDiff, srcStartPoint.getY()+offset);
				srcEndPoint.setLocation(srcMidPoint.getX(), srcEndPoint.getY()+offset);
			}
		}
		// Same translation for the main segment; this branch chains to the level-handle branch
		// with else, but not to the source branch above.
		if (point == midPoint) {
			double mid = (startPoint.getY() + endPoint.getY())/2;
			double offset = midPoint.getY() - mid;
			if (startPoint.getX() > endPoint.getX()) {
				double xDiff = startPoint.getX() - endPoint.getX();
				startPoint.setLocation(midPoint.getX(), startPoint.getY()+offset);
				endPoint.setLocation(midPoint.getX() - xDiff, endPoint.getY()+offset);
			}
			else {
				double xDiff = endPoint.getX() - startPoint.getX();
				startPoint.setLocation(midPoint.getX() - xDiff, startPoint.getY()+offset);
				endPoint.setLocation(midPoint.getX(), endPoint.getY()+offset);
			}
		}
		else if (point == levelPoint1 || point == levelPoint2) {
			// Normalises so that start is the left point and level1 is the handle on the start
			// side; when both x values are equal the else branch swaps them.
			ResizePoint start = startPoint;
			ResizePoint end = endPoint;
			ResizePoint level1 = levelPoint1;
			ResizePoint level2 = levelPoint2;

			// Swap start/end if reversed
			if (startPoint.getX() < endPoint.getX()) {
				start = startPoint;
				end = endPoint;
				level1 = levelPoint1;
				level2 = levelPoint2;
			}
			else {
				start = endPoint;
				end = startPoint;
				level1 = levelPoint2;
				level2 = levelPoint1;
			}

			// reversed means the right point is higher on screen; range is the main segment's
			// pixel height and divides both ratio calculations below.
			boolean reversed = end.getY() < start.getY();
			double range = Math.abs(end.getY() - start.getY());
			double nextLevelY = point.getY();
			// Constrain so the levels can't cross
			int margin = 10;
			// Right-side handle: the ratio is the distance from the end point's y over range,
			// negated when the handle lies beyond the end. For example, with start y=100, end
			// y=300 and the handle dragged to 330 (level1 at 110, so no clamp), the ratio is
			// 30/200=0.15, which becomes -0.15 and is stored as the end level when start is the
			// left point.
			if (point == level2) {
				double l = level1.getY();
				if (reversed && nextLevelY > l-margin) nextLevelY = l-margin;
				else if (!reversed && nextLevelY < l+margin) nextLevelY = l+margin;
				double ratio = Math.abs(nextLevelY - end.getY())/range;
				if (point == levelPoint2) {
					if (reversed && nextLevelY<end.getY() || !reversed && nextLevelY>end.getY()) ratio *= -1;
					getRatioModel().setEndLevel(ratio);
				}
				else {
					if (!reversed && nextLevelY<end.getY() || reversed && nextLevelY>end.getY()) ratio *= -1;
					getRatioModel().setStartLevel(ratio);
				}
			}
			else if (point == level1) {
				double l = level2.getY();
				if (reversed && nextLevelY<l+margin) nextLevelY = l+margin;
				else if (!reversed && nextLevelY>l-margin) nextLevelY = l-margin;

				if (reversed && nextLevelY>start.getY()) nextLevelY = start.getY();
				else if (!reversed && nextLevelY<start.getY()) nextLevelY = start.getY();

				double ratio = Math.abs(nextLevelY - start.getY())/range;
				if (point == levelPoint2) {
					if (!reversed && nextLevelY<start.getY() || reversed && nextLevelY>start.getY()) ratio *= -1;
					getRatioModel().setEndLevel(ratio);
				}
				else {
					if (reversed && nextLevelY<start.getY() || !reversed && nextLevelY>start.getY()) ratio *= -1;
					getRatioModel().setStartLevel(ratio);
				}
			}

			// If not extending the levels to the right edge, keep a minimum level width
			if (!getRatioModel().isExtendRatioRight()) {
				double width = point.getX() - Util.max(startPoint.getX(), endPoint.getX());
				if (width < 100) width = 100;
				getRatioModel().setRatioExtension(width);
			}
		}
		// Layout is recomputed after every handle move so that the lines, labels and handles
		// follow the new state.
		updateLayout();
	}

	@Override
	protected void updateLayout() {
		Graph graph = getGraph();
		// Layout is skipped until the graph is initialised and has plot bounds; the fields then
		// keep their previous values.
		if (graph == null || !graph.isInitialized()) return;

		Rectangle bounds = graph.getPlotBounds();
		if (bounds == null) return;

		super.updateLayout();

		// Each mid handle sits at its segment's right-hand x and half-way between the two y
		// values.
		srcMidPoint.setLocation(Math.max(srcStartPoint.getX(), srcEndPoint.getX()), (srcStartPoint.getY() + srcEndPoint.getY())/2);
		midPoint.setLocation(Math.max(startPoint.getX(), endPoint.getX()), (startPoint.getY() + endPoint.getY())/2);

		srcLine = createLine(srcStartPoint.getPoint(), srcEndPoint.getPoint());
		mainLine = createLine(startPoint.getPoint(), endPoint.getPoint());

		// The mid handles are shown only when range lines are shown, matching when the range lines
		// are painted.
		srcMidPoint.setVisible(getRatioModel().isShowRangeLines());
		midPoint.setVisible(getRatioModel().isShowRangeLines());

		// Use the line segment x,y start/end points to determine the selection bounds.
		double minX = getMinX(new Shape[]{srcLine, mainLine});
		double maxX = getMaxX(new Shape[]{srcLine, mainLine});
		double minY = getMinY(new Shape[]{srcLine, mainLine});
		double maxY = getMaxY(new Shape[]{srcLine, mainLine});

		// Source level calculations
		double y1 = Util.min(srcStartPoint.getY(), srcEndPoint.getY());
		double y2 = Util.max(srcStartPoint.getY(), srcEndPoint.getY());
		double x = Util.max(srcStartPoint.getX(), srcEndPoint.getX());
		double srcHeight = y2-y1;
		// Prices are read through the graph, so the top label shows the higher price of the two
		// source points.
		double topPrice = Util.max(srcStartPoint.getPrice(graph), srcEndPoint.getPrice(graph));
		double btmPrice = Util.min(srcStartPoint.getPrice(graph), srcEndPoint.getPrice(graph));

		// The vertical range line is clipped to the plot bounds, and the arrow shape is rotated by
		// -90 and +90 degrees to point up at the top end and down at the bottom end.
		srcRatioLine = GeomUtil.clipLine(x, y1, x, y2, bounds);
		srcArrowTop = UIUtil.rotateShape(UIUtil.ARROW, -Math.PI/2, x, y1);
		srcArrowBottom = UIUtil.rotateShape(UIUtil.ARROW, Math.PI/2, x, y2);

		srcMiddleLabel.setText(graph.formatPriceDiff(Math.abs(srcStartPoint.getPrice(graph) - srcEndPoint.getPrice(graph))));
		srcMiddleLabel.setMaxWidth(200);
		srcMiddleLabel.updateSize();
		srcMiddleLabel.setMaxWidth(200);
		srcMiddleLabel.updateSize();
		srcUpperLabel.setText(graph.getPriceAxis().format(topPrice));
		srcUpperLabel.setMaxWidth(200);
		srcUpperLabel.updateSize();
		srcLowerLabel.setText(graph.getPriceAxis().format(btmPrice));
		srcLowerLabel.setMaxWidth(200);
		srcLowerLabel.updateSize();

		// Position the labels
		Rectangle2D r = srcMiddleLabel.getBounds();
		// The middle label is centred on the range line; the upper label sits 6 pixels right of
		// the line and 2 pixels below its top, and the lower label 2 pixels above its bottom.
		srcMiddleLabel.setLocation(x - r.getWidth()/2,
				y1 + srcHeight/2 - r.getHeight()/2);
		r = srcUpperLabel.getBounds();
		srcUpperLabel.setLocation(x + 6, y1 + 2);
		r = srcLowerLabel.getBounds();
		srcLowerLabel.setLocation(x + 6, y2 - r.getHeight() - 2);

		// Level calculations
		y1 = Util.min(startPoint.getY(), endPoint.getY());
		y2 = Util.max(startPoint.getY(), endPoint.getY());
		x = Util.max(startPoint.getX(), endPoint.getX());
		double height = y2-y1;

		ratioLine = GeomUtil.clipLine(x, y1, x, y2, bounds);
		ratioArrowTop = UIUtil.rotateShape(UIUtil.ARROW, -Math.PI/2, x, y1);
		ratioArrowBottom = UIUtil.rotateShape(UIUtil.ARROW, Math.PI/2, x, y2);
		topPrice = Util.max(startPoint.getPrice(graph), endPoint.getPrice(graph));
		btmPrice = Util.min(startPoint.getPrice(graph), endPoint.getPrice(graph));

		middleLabel.setText(graph.formatPriceDiff(Math.abs(startPoint.getPrice(graph) - endPoint.getPrice(graph))));
		middleLabel.setMaxWidth(200);
		middleLabel.updateSize();
		upperLabel.setText(graph.getPriceAxis().format(topPrice));
		upperLabel.setMaxWidth(200);
		upperLabel.updateSize();
		lowerLabel.setText(graph.getPriceAxis().format(btmPrice));
		lowerLabel.setMaxWidth(200);
		lowerLabel.updateSize();

		// Position the labels
		r = middleLabel.getBounds();
		middleLabel.setLocation(x - r.getWidth()/2,
				y1 + height/2 - r.getHeight()/2);
		r = upperLabel.getBounds();
		upperLabel.setLocation(x + 6, y1 + 2);
		r = lowerLabel.getBounds();
		lowerLabel.setLocation(x + 6, y2 - r.getHeight() - 2);

		// The level lines end at the rightmost main x plus the model's extension, or 5 pixels
		// inside the right edge when extend-right is set.
		int xOffset = (int)(Util.max(startPoint.getX(), endPoint.getX()) + getRatioModel().getRatioExtension());

		// Both level lists are rebuilt on every layout; addLevelLabels fills them through
		// addLevelLabel.
		allLevels = new ArrayList<>();
		levelLines = new ArrayList<>();
		levelCount = 0;

		// If set to extend to the right edge, then extend to the appropriate x
		if (getRatioModel().isExtendRatioRight()) xOffset = getRightEdge() - 5;

		// Calculate the location of each ratio line
		this.addLevelLabels(startPoint.getPoint(), endPoint.getPoint(), xOffset);

		// Place the level resize points on the first level and on the last level within the visible range
		double levelRange = startPoint.getY() - endPoint.getY();

		// Level handle 1 goes on the first level line; handle 2 goes on the last line whose y lies
		// strictly between the top and bottom edges, scanning backwards. If no line is in view,
		// the scan ends at the first line. The handles are swapped when start is right of end so
		// each stays on its own side.
		if (!Util.isEmpty(levelLines)) {
			double level1 = ((RatioLevel)levelLines.get(0)).getY();
			double level2 = level1;
			for (int i=levelLines.size()-1 ; i>=0 ; i--) {
				level2 = ((RatioLevel)levelLines.get(i)).getY();
				if (level2 > getTopEdge() && level2 < getBottomEdge()) break;
			}
			if (startPoint.getX() < endPoint.getX()) {
				levelPoint1.setLocation(xOffset, level1);
				levelPoint2.setLocation(xOffset, level2);
			}
			else {
				levelPoint1.setLocation(xOffset, level2);
				levelPoint2.setLocation(xOffset, level1);
			}
		}
		else {
			// With no level lines (for example, a source span under 20 pixels), the handles are
			// placed from the stored levels: start y plus startLevel times (start y minus end y).
			levelPoint1.setLocation(xOffset, startPoint.getY() + getRatioModel().getStartLevel() * levelRange);
			levelPoint2.setLocation(xOffset, endPoint.getY() + getRatioModel().getEndLevel() * levelRange);
		}

		// Calculate the bounding rect based on the size of the label and the y values of the lines
		double upper = getBottomEdge();
		for (RatioLevel level : (List<RatioLevel>) allLevels) {
			double yy1 = level.getTop() - 2;
			double yy2 = level.getBottom() + 2;
			if (yy1 < minY && yy2 >= 0) minY = yy1;
			if (yy2 > maxY && yy1 <= upper) maxY = yy2;
		}

		// Pads the left side by 10 pixels, stretches the right side to the level lines' end, and
		// adds 30 more when the source segment lies right of the main one.
		minX -= 10;
		if (xOffset > maxX) maxX = xOffset;
		if (Math.max(srcStartPoint.getX(), srcEndPoint.getX()) > Math.max(startPoint.getX(), endPoint.getX())) maxX += 30;
		Rectangle levelBounds = createBounds(minX, maxX, minY, maxY);
		// The union keeps whatever selection bounds the superclass layout already set.
		setSelectionBounds(getSelectionBounds().createUnion(levelBounds));

		// Offset the painting
		setPaintOffset(-1 *levelBounds.getWidth()/2, -1 *levelBounds.getHeight()/2);
	}

	@Override
	protected void addLevelLabels(Point2D pt1, Point2D pt2, int xOffset) {
		// Level spacing comes from the source segment's pixel height, and a span under 20 pixels
		// produces no levels at all.
		double spanHeight = Math.abs(srcStartPoint.getY() - srcEndPoint.getY());
		if (spanHeight < 20) return;

		List<FibLevel> levels = createLevels(getRatioValues());
		levelCount = 0;
		// pt1 becomes the left point; extend-left then moves it to the left edge while keeping its
		// y.
		if (pt2.getX() < pt1.getX()) {
			Point2D temp = pt1;
			pt1 = pt2;
			pt2 = temp;
		}
		if (getRatioModel().isExtendRatioLeft()) pt1 = createPoint(getLeftEdge(), pt1.getY());

		// These counts decide whether a crowded set of levels below 1 or between 1 and 2 gets
		// thinned out for short spans.
		int fibCountLess1 = 0;
		int fibCount1To2 = 0;
		for (FibLevel fibLevel : levels) {
			double fib = fibLevel.value;
			if (fib < 1) fibCountLess1++;
			else if (fib > 1 && fib < 2) fibCount1To2++;
		}

		// Pixel window used only under vertical resize; which stored level feeds which end depends
		// on the main points' order. For example, with start on the left, a height of 200,
		// startLevel -0.25 and endLevel -0.15, the window is 50 to 230.
		double spanStart = 0, spanEnd = 0, diffHeight = Math.abs(pt1.getY() - pt2.getY());
		if (startPoint.getX() > endPoint.getX()) {
			spanStart = Math.abs(diffHeight * getRatioModel().getEndLevel());
			spanEnd = diffHeight + diffHeight * getRatioModel().getStartLevel();
		}
		else {
			spanStart = Math.abs(diffHeight * getRatioModel().getStartLevel());
			spanEnd = diffHeight - diffHeight * getRatioModel().getEndLevel();
		}


		boolean isFibRatio = isFibLevels(levels);
		boolean isGannRatio = isGannLevels(levels);
		for (FibLevel fibLevel : levels) {
			double fib = fibLevel.value;
			boolean include = true;
			// For a Fib set with five or more levels below 1, 0.146 and 0.887 need a source height
			// of at least 240 pixels, and 0.236, 0.5 and 0.786 need at least 120. So at 130
			// pixels, 0.146 is dropped while 0.5 is kept. Values not listed are always included.
			if (isFibRatio) {
				if (Util.in(fib, 0.146, 0.236, 0.500, 0.786, 0.887) && fibCountLess1 >= 5) {
					if ((spanHeight >= 240 && Util.in(fib, 0.146, 0.887)) || (spanHeight >= 120 && Util.in(fib, 0.236, 0.500, 0.786))) include = true;
					else include = false;
				}
				else if (Util.in(fib, 1.146, 1.236, 1.272, 1.500, 1.786, 1.887) && fibCount1To2 >= 4) {
					if ((spanHeight >= 240 && Util.in(fib, 1.146, 1.887, 1.272)) || (spanHeight >= 120 && Util.in(fib, 1.236, 1.500, 1.786))) include = true;
					else include = false;
				}
			}
			else if (isGannRatio) {
				// Gann sets are thinned the same way with their own values and thresholds of 100,
				// 200 and 220 pixels.
				if (Util.in(fib, 0.0625, 0.125, 0.25, 0.333, 0.75) && fibCountLess1 >= 4) {
					if ((spanHeight >= 200 && Util.in(fib, 0.0625, 0.125, 0.333)) || (spanHeight >= 100 && Util.in(fib, 0.25, 0.75))) include = true;
					else include = false;
				}
				else if (Util.in(fib, 1.125, 1.25, 1.333, 1.75) && fibCount1To2 >= 4) {
					if ((spanHeight >= 220 && Util.in(fib, 1.125, 1.333)) || (spanHeight >= 100 && Util.in(fib, 1.25, 1.75))) include = true;
					else include = false;
				}
			}
			// Under vertical resize, a level is drawn only if spanHeight times its value falls
			// inside the window. For example, with spanHeight 200 and a window of 50 to 230, 0.236
			// (47.2) is dropped, 0.5 (100) is drawn and 1.272 (254.4) is dropped.
			if (include && (!GlobalSettings.isVerticalResize() || (
					(spanStart <= spanHeight * fib) && spanEnd >= spanHeight * fib)))
				addLevelLabel(pt1, pt2, fibLevel, formatRatio(fib), xOffset);
		}
	}

	@Override
	protected void addLevelLabel(Point2D pt1, Point2D pt2, FibLevel level, String label, double xOffset) {
		// The level's y uses the source height even though it is drawn on the main segment.
		double spanHeight = Math.abs(srcStartPoint.getY() - srcEndPoint.getY());
		int x1 = (int)pt1.getX();
		int x2 = (int)pt2.getX();
		boolean isVertical = x1 == x2;
		int xLine = (int) pt1.getX();
		double slope = GeomUtil.slope(pt1, pt2);
		// Intercept of the main segment's line, y = slope·x + offset, used to find where the
		// level's y meets the segment.
		double offset =  pt1.getY() - slope * pt1.getX();
		double y1 = pt1.getY() < pt2.getY() ?  pt1.getY() : pt2.getY();
		double y2 = pt1.getY() > pt2.getY() ?  pt1.getY() : pt2.getY();
		double y = y1;
		int ymax = (int)Math.max(pt1.getX(), pt2.getX());
		int endx = getRightEdge();

		// A right edge short of xOffset clamps the line end, but never to less than the rightmost
		// point's x plus 130. For example, with points at x ≤ 500, a right edge of 550 gives 630.
		if (endx < xOffset) {
			xOffset = endx;
			if (xOffset < ymax+130) xOffset = ymax+130;
		}

		// Levels grow downward from the top y when the left point is higher, and upward from the
		// bottom otherwise. For example, with top y 100, spanHeight 200 and value 0.5, y is 200.
		if (pt1.getY() < pt2.getY()) y = y1 + spanHeight * level.value;
		else y = y2 - spanHeight * level.value;

		// The price at the level's y is appended in parentheses when level prices are enabled.
		if (getRatioModel().isShowLevelPrices()) label += "(" + getGraph().formatPriceAt(y) + ")";

		// Create the line label
		LabelPainter labelPainter = new LabelPainter(label, level.getFont(), new Insets(1, 3, 1, 1), true);
		Rectangle2D r = labelPainter.getBounds();

		// Register the label
		addLabel(labelPainter);

		// Adjust x based on the line equation
		if (!isVertical) xLine = (int) ((y - offset)/slope);

		// If the line extends past the point, then adjust it
		if (xLine < pt1.getX()) xLine = (int) pt1.getX();
		if (xLine > pt2.getX()) xLine = (int) pt2.getX();

		// Apply the ratio origin
		if (getRatioModel().getRatioOrigin() == RatioOrigin.START) xLine = (int) pt1.getX();
		else if (getRatioModel().getRatioOrigin() == RatioOrigin.END) xLine = (int) pt2.getX();

		// Extend left
		if (getRatioModel().isExtendRatioLeft()) xLine = getLeftEdge();

		// LEFT places the label 10 pixels right of the line start, MIDDLE centres it between the
		// start and xOffset, and any other value right-aligns it to xOffset.
		switch (getRatioModel().getLabelAlign()) {
		case LEFT: labelPainter.setLocation(xLine + 10, y - r.getHeight()/2); break;
		case MIDDLE: labelPainter.setLocation(xLine + (xOffset - xLine)/2 - r.getWidth()/2, y - r.getHeight()/2); break;
		default: labelPainter.setLocation(xOffset - r.getWidth() + 1, y - r.getHeight()/2); break;
		}

		// The level line is clipped to the plot bounds and recorded in both lists, which
		// updateLayout reads for the handles and the selection bounds.
		RatioLevel ratio = new RatioLevel(this, GeomUtil.clipLine(xLine, y, xOffset, y, getGraph().getPlotBounds()), labelPainter, getLevelStroke(), level.color);
		allLevels.add(ratio);
		levelLines.add(ratio);
	}

	@Override
	public BaseDataModel getSettings() {
		// The settings object is the ratio model itself, so editing the settings edits this
		// drawing's model.
		return getRatioModel();
	}

}
