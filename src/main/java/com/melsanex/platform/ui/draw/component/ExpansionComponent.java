/*
 * Draws an expansion ratio study: two legs joining three movable chart points (start, middle,
 * end), with ratio level lines projected from the end point. updateGeometry rebuilds the legs, the
 * leg labels, the level lines, the four resize handle positions and the component bounds from the
 * RatioData, and paint and hitTest then use those cached shapes. Dragging a resize handle turns
 * its position into the data's lower and upper ratios, width or offset, then lays everything out
 * again. updateGeometry reads the point and label fields that initPoints creates, and destroy
 * releases the labels and clears every reference.
 */
package com.melsanex.platform.ui.draw.component;

import drawing.RatioData;

import settings.ExpansionSettingsPage;
import app.studies.settings.StudySettingsPage;
import chart.ChartPoint;
import chart.ChartPointImpl;
import model.BaseDataModel;
import defaults.AppDefaults;

import com.melsanex.common.Enums.Text;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.util.GeometryUtil;
import com.melsanex.platform.common.AxisStrokes;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;
import com.melsanex.platform.ui.draw.LabelPainter;
import com.melsanex.platform.ui.draw.ResizePoint;

import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;

public class ExpansionComponent extends RatioComponent {
  /**
   * The three anchors of the two legs, each bound to one RatioData coordinate.
   */
  private ChartPoint startPoint, middlePoint, endPoint;
  /**
   * Handles on the corners of the level block: the top pair sets the upper ratio and the bottom
   * pair the lower ratio. The "left" pair sits at the block's right edge (maxX) and sets the
   * width, while the "right" pair sits at xOffset and sets the offset.
   */
  private ResizePoint topLeftPoint, bottomLeftPoint, topRightPoint, bottomRightPoint;

  /**
   * Cached leg lines, rebuilt by updateGeometry and null until it first runs.
   */
  private Line2D firstLeg, secondLeg;
  private LabelPainter secondLabel, firstLabel;

  /**
   * Builds default RatioData from three createPoint calls, so a new study has a preset two-leg
   * shape.
   */
  public ExpansionComponent(DrawableArea parent) {
    this(new RatioData(((Graph)parent).createPoint(0, 200), ((Graph)parent).createPoint(100, 50),
        ((Graph)parent).createPoint(150, 125)), (Graph)parent);
  }

  public ExpansionComponent(RatioData data, Graph parent) {
    super(data, parent, Enums.Feature.EXPANSION);
  }

  public ExpansionComponent(DrawableArea parent, Point2D sp, Point2D mp, Point2D ep) {
    this(new RatioData(((Graph)parent).createPoint(sp), ((Graph)parent).createPoint(mp), ((Graph)parent).createPoint(ep)), (Graph)parent);
  }

  /**
   * Destroys the labels before dropping the references to them.
   */
  @Override
  public synchronized void destroy() {
    super.destroy();
    if (secondLabel != null) secondLabel.destroy();
    if (firstLabel != null) firstLabel.destroy();
    firstLabel = null;
    secondLabel = null;
    startPoint = null;
    middlePoint = null;
    endPoint = null;
    secondLeg = null;
    firstLeg = null;
    bottomRightPoint = null;
    topRightPoint = null;
    bottomLeftPoint = null;
    topLeftPoint = null;
  }

  @Override
  public StudySettingsPage createStateHandler() {
    return new ExpansionSettingsPage(this);
  }

  @Override
  public boolean isAutoScaled() {
    return true;
  }

  /**
   * The data's Gann flag picks between the Gann and Fibonacci localized names.
   */
  @Override
  public String getTypeName() {
    return getData().isGann() ? localize("CMP_GANN_EXPANSION") : localize("CMP_FIB_EXPANSION");
  }

  @Override
  protected void initPoints() {
    initBase();
    startPoint = new ChartPointImpl(this, Enums.Coordinate.START);
    startPoint.setMovable(true);
    middlePoint = new ChartPointImpl(this, Enums.Coordinate.MIDDLE);
    middlePoint.setMovable(true);
    endPoint = new ChartPointImpl(this, Enums.Coordinate.END);
    endPoint.setMovable(true);

    topLeftPoint = new ResizePoint(ResizePoint.ResizeType.GENERIC, this, ResizePoint.PointType.YELLOW);
    bottomLeftPoint = new ResizePoint(ResizePoint.ResizeType.GENERIC, this, ResizePoint.PointType.YELLOW);
    topRightPoint = new ResizePoint(ResizePoint.ResizeType.GENERIC, this, ResizePoint.PointType.YELLOW);
    bottomRightPoint = new ResizePoint(ResizePoint.ResizeType.GENERIC, this, ResizePoint.PointType.YELLOW);

    // Registers the three anchors, then the four resize handles.
    addHandle(startPoint);
    addHandle(middlePoint);
    addHandle(endPoint);

    addHandle(topLeftPoint);
    addHandle(bottomLeftPoint);
    addHandle(topRightPoint);
    addHandle(bottomRightPoint);

    // Both leg labels start empty; updateGeometry positions them along their legs.
    firstLabel = new LabelPainter("", AppDefaults.getBuiltInStudies(), new Insets(1, 3, 1, 2), true);
    firstLabel.setAlign(Text.Align.HCENTER);
    firstLabel.setOutline(Text.Outline.ROUNDED);
    secondLabel = new LabelPainter("", AppDefaults.getBuiltInStudies(), new Insets(1, 3, 1, 2), true);
    secondLabel.setAlign(Text.Align.HCENTER);
    secondLabel.setOutline(Text.Outline.ROUNDED);
  }

  @Override
  public void populateContextMenu(ContextMenu menu, Point pt) {
    // If handleMenu has built a menu for a handle under the point, the study's own items are
    // skipped.
    if (handleMenu(menu, pt)) return;

    addBaseMenuItems(menu);
    addActionItem(menu, Enums.Action.SHOW_INFO);
    Menu smenu = addMenu(menu, "LBL_RATIOS");
    addMenuItem(smenu, "RATIO_SETTINGS", e -> openSettings());
    addStandardItems(smenu.getItems());
    addSettingsItems(smenu.getItems());
    super.populateContextMenu(menu, pt);
  }

  @Override
  public boolean hitTest(double px, double py) {
    // A cheap bounds check first, before any distance computations.
    if (!getBounds().contains(px, py)) return false;

    // Legs count as hits within 6 pixels, but only while they are drawn (shown, or highlighted by
    // selection).
    if (getData().isShowLines() || isSelected()) {
      if (secondLeg != null && GeometryUtil.distanceTo(px, py, secondLeg) < 6) return true;
      if (firstLeg != null && GeometryUtil.distanceTo(px, py, firstLeg) < 6) return true;
    }
    if (isShowLabels()) {
      if (secondLabel.contains(px, py)) return true;
      if (firstLabel.contains(px, py)) return true;
    }
    return super.hitTest(px, py);
  }

  @Override
  protected void paint(Graphics2D g) {
    RatioData data = getData();
    if (data == null || isDestroyed()) return;

    // With lines hidden, the legs are drawn only when selected, using the selected-wave stroke.
    g.setStroke(UIUtil.createStroke(data.getLineWidth(), lineType));
    g.setPaint(getPaint());
    if (!data.isShowLines()) {
      if (isSelected()) {
        g.setStroke(UIUtil.createStroke(AxisStrokes.WAVE_LINE_SELECTED, lineType));
        if (firstLeg != null) g.draw(firstLeg);
        if (secondLeg != null) g.draw(secondLeg);
      }
    }
    else {
      if (firstLeg != null) g.draw(firstLeg);
      if (secondLeg != null) g.draw(secondLeg);
    }
    // Labels are painted after super.paint, so they end up on top of what it draws.
    super.paint(g);
    if (isShowLabels()) {
      secondLabel.paint(g);
      firstLabel.paint(g);
    }
  }

  @Override
  public RatioData getData() {
    return (RatioData)super.getData();
  }

  /**
   * Writes straight into the data; the geometry updates on the next updateGeometry.
   */
  public void setMiddlePoint(HitResult hr) {
    RatioData data = getData();
    if (data == null) return;
    data.setPoint(Enums.Coordinate.MIDDLE, hr);
  }

  public void setEndPoint(HitResult hr) {
    RatioData data = getData();
    if (data == null) return;
    data.setPoint(Enums.Coordinate.END, hr);
  }

  @Override
  public void resizePointMoved(ResizePoint resizePoint) {
    RatioData data = getData();
    if (data == null) return;
    // The base class handles the drag first; this code then derives the ratios from the new handle
    // position.
    super.resizePointMoved(resizePoint);
    if (resizePoint == topLeftPoint || resizePoint == bottomLeftPoint || resizePoint == topRightPoint || resizePoint == bottomRightPoint) {
      // Screen y grows downward, so flipped means middle lies below end, and flipped2 means middle
      // lies above start.
      boolean flipped = middlePoint.getY() > endPoint.getY();
      boolean flipped2 = middlePoint.getY() < startPoint.getY();
      // h is the second leg's height, which scales the lower ratio. If it is 0, the ratio is
      // non-finite unless the flip checks below reset it to 0.
      double h = Math.abs(endPoint.getY() - middlePoint.getY());
      double y = resizePoint.getY();
      // The minimum pixel gap kept between the top and bottom handles.
      int mgn = 10;

      // Clamps the bottom handle at least mgn from the top handle, and then keeps it from crossing
      // the end point, in the direction the flips select.
      if (resizePoint == bottomLeftPoint || resizePoint == bottomRightPoint) {
        double tly = topLeftPoint.getY();
        if (flipped && flipped2 && y < tly + mgn)
          y = tly + mgn;
        else if (!flipped && !flipped2 && y > tly - mgn)
          y = tly - mgn;
        else if (flipped && y > tly - mgn)
          y = tly - mgn;
        else if (!flipped && y < tly + mgn)
          y = tly + mgn;

        if (flipped && !flipped2 && y < endPoint.getY())
          y = endPoint.getY();
        else if (!flipped && flipped2 && y > endPoint.getY())
          y = endPoint.getY();
        else if (flipped && flipped2 && y > endPoint.getY())
          y = endPoint.getY();
        else if (!flipped && !flipped2 && y < endPoint.getY())
          y = endPoint.getY();

        // Example: with start.y=200, middle.y=50 and end.y=125 (flipped false, flipped2 true,
        // h=75), dragging to y=95 gives r=|95-125|/75=0.4, and the sign stays positive because y
        // is above end.
        double r = Math.abs(y - endPoint.getY()) / h;
        // When both flips agree, the legs run the same way and the lower ratio is forced to 0.
        if (flipped && flipped2)
          r = 0f;
        else if (!flipped && !flipped2)
          r = 0f;
        else if (flipped) {
          if (y < endPoint.getY()) r *= -1;
        }
        else if (y > endPoint.getY())
          r *= -1;
        data.setLowerRatio(r);
      }
      else if (resizePoint == topLeftPoint || resizePoint == topRightPoint) {
        // Keeps the top handle at least mgn away from the bottom-left handle.
        double bly = bottomLeftPoint.getY();
        if (flipped && y < bly + mgn)
          y = bly + mgn;
        else if (!flipped && y > bly - mgn) y = bly - mgn;

        // h2 is signed (middle minus start), so bly2 is the end point projected by the first leg's
        // full height.
        double h2 = (middlePoint.getY() - startPoint.getY());
        double bly2 = endPoint.getY() + h2;

        // Dividing by the signed h2 can give a negative r, which the sign checks correct. With the
        // same points, h2=-150 and bly2=-25; y=-100 gives r=75/-150=-0.5, flipped to 0.5.
        double r = Math.abs(y - bly2) / h2;
        if (flipped && flipped2)
          r = 0f;
        else if (!flipped && !flipped2)
          r = 0f;
        else if (flipped && !flipped2 && y < bly2)
          r *= -1;
        else if (!flipped && flipped2 && y < bly2) r *= -1;
        data.setUpperRatio(r);
      }

      // The width runs from the rightmost of start and end to the dragged handle's x, with a
      // minimum of 100.
      if (!data.isFixedWidth()) {
        if (resizePoint == topLeftPoint || resizePoint == bottomLeftPoint) {
          double w = (resizePoint.getX() - Util.max(startPoint.getX(), endPoint.getX()));
          if (w < 100) w = 100;
          data.setWidth(w);
        }
      }
      if (!data.isFixedOffset()) {
        if (resizePoint == topRightPoint || resizePoint == bottomRightPoint) {
          // The offset is measured from the middle point, or from the end point when the origin is
          // END.
          int off = (int)middlePoint.getX();
          if (data.getOrigin() == Enums.RatioOrigin.END) off = (int)endPoint.getX();
          data.setOffset(resizePoint.getX() - off);
        }
      }
    }
    // Lays out again so the handles and levels reflect the new ratios.
    updateGeometry();
  }

  @Override
  protected void updateGeometry() {
    RatioData data = getData();
    if (data == null) return;

    // Returns early until the chart is ready, since pixel positions are not available before then.
    if (!getChart().isReady()) return;
    Point2D start = startPoint.toPoint2D();
    Point2D middle = middlePoint.toPoint2D();
    Point2D end = endPoint.toPoint2D();

    // The base layout and the label positions are computed before the legs are rebuilt.
    super.updateGeometry();
    positionLabel(firstLabel, startPoint, middlePoint);
    positionLabel(secondLabel, middlePoint, endPoint);

    firstLeg = createLine(start, middle);
    secondLeg = createLine(middle, end);

    // maxX reaches the right anchor plus padding. The level block starts at xOffset, which is the
    // offset origin plus offsetX, truncated to an int.
    double minX = getMinX(new Shape[]{firstLeg, secondLeg});
    double maxX = Util.max(middlePoint.getX(), endPoint.getX()) + data.getPadding();
    double minY = getMinY(new Shape[]{firstLeg, secondLeg});
    double maxY = getMaxY(new Shape[]{firstLeg, secondLeg});
    int off = (int)middle.getX();
    if (data.getOrigin() == Enums.RatioOrigin.END) off = (int)end.getX();
    double rdsOffsetX = off + data.getOffsetX();
    int xOffset2 = (int)rdsOffsetX;
    double xOffset = xOffset2;
    // A fixed width pins the block to 3 pixels inside the right bound, and a fixed offset pins it
    // to 3 pixels inside the left bound.
    if (data.isFixedWidth()) maxX = getRightBound() - 3;
    if (data.isFixedOffset()) xOffset = getLeftBound() + 3;
    if (xOffset < minX) minX = xOffset;

    // Visible labels widen the bounds so they stay hit-testable.
    if (isShowLabels()) {
      minX = Util.min(minX, secondLabel.getMinX(), firstLabel.getMinX());
      maxX = Util.max(maxX, secondLabel.getMaxX(), firstLabel.getMaxX());
      minY = Util.min(minY, secondLabel.getMinY(), firstLabel.getMinY());
      maxY = Util.max(maxY, secondLabel.getMaxY(), firstLabel.getMaxY());
    }

    // draw the level lines and labels
    levelLines = new ArrayList<>();
    ratioLevels = new ArrayList<>();

    // Levels are built only when the block extends to the right of the middle point. The bounds
    // are stretched to the top or bottom edge, depending on the leg's direction.
    if (middle.getX() < maxX) {
      if (middle.getY() < start.getY()) minY = 0;
      else maxY = getBottomBound();
      double h = Math.abs(start.getY() - middle.getY());
      double h2 = Math.abs(end.getY() - middle.getY());

      // lowerOffset works out to |lowerRatio*h2|: with h=150, h2=75 and lowerRatio 0.4, ratio=2
      // and lowerOffset=30. The upper offset is h scaled by 1+upperRatio, for example 225 for 0.5.
      double ratio = h / h2;
      double lowerOffset = Math.abs(h * (data.getLowerRatio() / ratio));
      double upperOffset = h + h * data.getUpperRatio();

      addLevelLines(start.getY() - middle.getY(), lowerOffset, upperOffset, end.getY(), (int)xOffset, (int)maxX);
    }

    // Default handle heights mirror the formulas in resizePointMoved: with the example points and
    // upperRatio 0.5, y=125-150-75=-100.
    double h2 = middlePoint.getY() - startPoint.getY();
    double h3 = middlePoint.getY() - endPoint.getY();

    double y = endPoint.getY() + h2 + data.getUpperRatio() * h2;
    double bly = endPoint.getY() + data.getLowerRatio() * h3;
    // Once levels exist, the handles snap to the first level's value and, if there is more than
    // one level, the last level's value.
    if (!Util.isEmpty(ratioLevels)) {
      bly = ratioLevels.get(0).getValue();
      if (ratioLevels.size() > 1) y = ratioLevels.get(ratioLevels.size() - 1).getValue();
    }

    // The "left" handles go on the block's right edge (maxX) and the "right" handles on its offset
    // edge.
    topLeftPoint.setPosition(maxX, y);
    bottomLeftPoint.setPosition(maxX, bly);
    topRightPoint.setPosition(xOffset, y);
    bottomRightPoint.setPosition(xOffset, bly);

    // The bounds grow to cover the legs, labels and level block.
    setShape(getBounds().createUnion(createBounds(minX, maxX, minY, maxY)));
    shift(-1.0 * getBounds().getWidth() / 2f, -1.0 * getBounds().getHeight() / 2f);
  }

  protected void addLevelLines(double h, double lowerOffset, double upperOffset, double yoffset, int x, int xoffset) {
    // Distances are compared using the absolute leg height.
    double ch = Math.abs(h);
    levelCount = 0;
    List<FibLevel> ratios = filterLevels(getLevels());

    // Lets count how many of the retracement levels that we will display...
    int lowerCount = 0;
    int upperCount = 0;
    for (FibLevel ratio : ratios) {
      if (ratio.ratio < 1)
        lowerCount++;
      else if (ratio.ratio > 1 && ratio.ratio < 2) upperCount++;
    }

    // Gann and harmonic sets drop some intermediate ratios when the leg is short.
    boolean gannLevels = isGannSet(ratios);
    boolean harmonicLevels = isHarmonicSet(ratios);

    // draw level lines below the 100%
    for (FibLevel ratio : ratios) {
      double r = ratio.ratio;
      // This loop takes ratios up to and including 1; the next loop takes those above 1.
      if (r > 1) continue;
      if (skipZero && r == 0) continue;
      if (skipOne && r == 1) continue;

      // Example: with Gann levels, at least 5 lower levels and ch=150, 0.236 is shown (150>=120)
      // but 0.146 is hidden (it needs 240).
      boolean show = true;
      if (gannLevels) {
        if (Util.in(r, 0.146, 0.236, 0.5, 0.786, 0.887) && lowerCount >= 5) {
          show = (ch >= 240 && Util.in(r, 0.146, 0.887) || ch >= 120 && Util.in(r, 0.236, 0.5, 0.786));
        }
      }
      else if (harmonicLevels) {
        if (Util.in(r, 0.0625, 0.125, 0.25, 0.333, 0.75) && lowerCount >= 4) {
          show = (ch >= 200 && Util.in(r, 0.0625, 0.125, 0.333) || ch >= 100 && Util.in(r, 0.25, 0.75));
        }
      }
      // With vertical resize on, a level is kept only if ch*r lies between lowerOffset and
      // upperOffset.
      double val = ch * r;
      if (show && (!GlobalSettings.isVerticalResize() || (val <= upperOffset && val >= lowerOffset))) {
        addRatioLevel(h, ratio, createRatioLevel(r), yoffset, x, xoffset);
      }
    }

    // draw level lines above the 100%
    for (FibLevel ratio : ratios) {
      double r = ratio.ratio;
      // Above 100%: every ratio greater than 1 is handled here, including those at 2 or more that
      // upperCount ignores.
      if (r <= 1) continue;
      if (skipZero && r == 0) continue;
      if (skipOne && r == 1) continue;

      boolean show = true;
      if (gannLevels) {
        // Here the Gann thinning needs at least 4 upper levels.
        if (Util.in(r, 1.146, 1.236, 1.272, 1.5, 1.786, 1.887) && upperCount >= 4) {
          show = (ch >= 240 && Util.in(r, 1.146, 1.887, 1.272) || ch >= 120 && Util.in(r, 1.236, 1.5, 1.786));
        }
      }
      else if (harmonicLevels) {
        if (Util.in(r, 1.125, 1.250, 1.333, 1.75) && upperCount >= 4) {
          show = (ch >= 220 && Util.in(r, 1.125, 1.333) || ch >= 100 && Util.in(r, 1.25, 1.75));
        }
      }
      double val = ch * r;
      if (show && (!GlobalSettings.isVerticalResize() || (val <= upperOffset && val >= lowerOffset))) addRatioLevel(h, ratio, createRatioLevel(r), yoffset, x, xoffset);
    }
  }


  @Override
  public BaseDataModel getDrawing() {
    return getData();
  }
}
