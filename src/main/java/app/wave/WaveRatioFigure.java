/*
 * Renders a wave ratio measurement on a chart: a vertical measured line beside the last wave with
 * its two end prices and their difference, a second vertical line at the start wave with
 * horizontal ratio levels projected from the origin wave, optional colored range boxes, and a
 * ratio-type label. draw and hitTest only read what updateGeometry last computed: shapes, label
 * positions, level components, resize point positions and hit bounds. While updateGeometry runs,
 * computeLevels and addLevel build the level list. findTopLabel and findBottomLabel then read that
 * list back through the shared components field to place the ratio label. Dragging a resize point
 * stores offsets or fractional positions in the RatioModel, and updateGeometry reads the label and
 * level offsets back on its next pass.
 */
package app.wave;

import app.drawing.Figure;
import app.drawing.FibRatio;
import app.drawing.RatioModel;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.util.GeomUtil;
import com.melsanex.platform.common.AxisStrokes;
import com.melsanex.platform.common.DefaultFonts;
import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.common.Enums.WaveLabelLocation;
import com.melsanex.platform.common.Enums.WaveType;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.databean.EWSettings;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.LabelPainter;
import com.melsanex.platform.ui.draw.ResizePoint;
import com.melsanex.platform.ui.draw.component.RatioLevel;

import styles.RatioLineStyle;

import defaults.AppDefaults;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Displays a wave ratio including a label, line and optional fib ratio levels
 */
public class WaveRatioFigure extends BaseFigure {
    /**
     * Model holding the ratio values, offsets, margins and visibility flags; dispose nulls it,
     * after which draw and hitTest do nothing.
     */
    private RatioModel ratio;
    /**
     * originWave and startWave span the leg that levels are projected from, while thirdWave and
     * lastWave span the measured leg drawn beside lastWave.
     */
    private MessageBundle startWave;
    private MessageBundle originWave;
    private MessageBundle thirdWave;
    private MessageBundle lastWave;
    /**
     * Shows the ratio type name; where it is placed depends on the global wave label location
     * setting.
     */
    private LabelPainter ratioLabel;
    /**
     * Colored boxes for the typical, warning and invalid ranges, each null while its matching
     * value is unset.
     */
    private Rectangle2D typicalRangeBox, warningRangeBox, invalidRangeBox;
    /**
     * Vertical line at the start wave spanning the projected levels; null until updateGeometry
     * runs.
     */
    private Line2D fibLine;
    private Polygon startArrow, endArrow;

    /**
     * -1 marks a value as unset, so a real value of -1 cannot be told apart from no value;
     * isCustomized checks the same sentinel.
     */
    private double typicalMin = -1, typicalMax = -1, warningValue = -1, invalidValue = -1;
    /**
     * Vertical line at lastWave's x between the third and last wave positions.
     */
    private Line2D ratioLine;
    private Polygon ratioLineTopArrow, ratioLineBottomArrow;
    /**
     * Price labels on the measured line: upper shows thirdWave's price, lower shows lastWave's
     * price and middle shows their absolute difference.
     */
    private LabelPainter lowerLabel, upperLabel, middleLabel;
    /**
     * Resize points at the level end of the fib line; dragging them changes only the levels' x
     * offset.
     */
    private ResizePoint cResizePoint, dResizePoint;
    /**
     * Labels created by addLevel, kept so that each rebuild and dispose can destroy them.
     */
    private List<LabelPainter> levelLabels = new ArrayList<LabelPainter>();

    /**
     * Every label and resize point is registered with the chart taken from startWave, so they stay
     * on it until dispose destroys or removes them. The price labels start empty; updateGeometry
     * fills in their text and positions.
     */
    public WaveRatioFigure(RatioModel ratio, MessageBundle originWave, MessageBundle startWave, MessageBundle thirdWave, MessageBundle lastWave, double[] highlightRatios) {
        this.ratio = ratio;
        this.startWave = startWave;
        chart = startWave.getChart();
        this.originWave = originWave;
        this.thirdWave = thirdWave;
        this.lastWave = lastWave;
        this.highlightRatios = highlightRatios;

        Insets insets = new Insets(1, 3, 1, 2);
        Insets insets2 = new Insets(0, 0, 0, 0);
        lowerLabel = new LabelPainter("", DefaultFonts.getPriceFont(), insets2, true);
        chart.addLabel(lowerLabel);
        lowerLabel.setOpaque(false);
        lowerLabel.setForeground(chart.getTheme().RATIO_SRC_LINE);
        upperLabel = new LabelPainter("", DefaultFonts.getPriceFont(), insets2, true);
        chart.addLabel(upperLabel);
        upperLabel.setOpaque(false);
        upperLabel.setForeground(chart.getTheme().RATIO_SRC_LINE);
        // Unlike the two price labels it is not set non-opaque, and it gets a border in the line
        // color.
        middleLabel = new LabelPainter("", DefaultFonts.getDiffFont(), new Insets(1, 2, 1, 2), true);
        chart.addLabel(middleLabel);
        middleLabel.setForeground(chart.getTheme().RATIO_SRC_LINE);
        middleLabel.setBorderColor(chart.getTheme().RATIO_SRC_LINE);

        // Its text is fixed to the ratio type and packed once here; its width and height later
        // drive placement in updateGeometry.
        ratioLabel = new LabelPainter(ratio.getType().toString(), DefaultFonts.getRatioFont());
        chart.addLabel(ratioLabel);
        ratioLabel.setMaxWidth(200);
        ratioLabel.pack();

        // a and b mark the ratio label end of the fib line, and c and d mark the level end; all
        // four are registered together.
        aResizePoint = new ResizePoint(ResizePoint.ResizeType.GENERIC, chart, ResizePoint.PointType.YELLOW);
        bResizePoint = new ResizePoint(ResizePoint.ResizeType.GENERIC, chart, ResizePoint.PointType.YELLOW);
        cResizePoint = new ResizePoint(ResizePoint.ResizeType.GENERIC, chart, ResizePoint.PointType.YELLOW);
        dResizePoint = new ResizePoint(ResizePoint.ResizeType.GENERIC, chart, ResizePoint.PointType.YELLOW);
        chart.addResizePoints(new ResizePoint[] { aResizePoint, bResizePoint, cResizePoint, dResizePoint });
    }

    /**
     * Uses the start wave's own origin as the origin wave.
     */
    public WaveRatioFigure(RatioModel ratio, MessageBundle startWave, MessageBundle thirdWave, MessageBundle lastWave, double[] highlightRatios) {
        this(ratio, startWave.getOrigin(), startWave, thirdWave, lastWave, highlightRatios);
    }

    @Override
    public void dispose() {
        super.dispose();
        // Destroys each label, including every level label, then drops all shape, wave and model
        // references.
        if (ratioLabel != null) ratioLabel.destroy();
        if (lowerLabel != null) lowerLabel.destroy();
        if (middleLabel != null) middleLabel.destroy();
        if (upperLabel != null) upperLabel.destroy();
        for (LabelPainter l : levelLabels) l.destroy();
        upperLabel = middleLabel = lowerLabel = ratioLabel = null;
        ratioLineTopArrow = ratioLineBottomArrow = startArrow = endArrow = null;
        ratioLine = fibLine = null;
        warningRangeBox = typicalRangeBox = invalidRangeBox = null;
        originWave = startWave = thirdWave = lastWave = null;
        ratio = null;
        // c and d are removed from the chart here; chart is cleared only afterwards, since the
        // removal still needs it.
        if (cResizePoint != null) {
            chart.removeResizePoint(cResizePoint);
            cResizePoint.destroy();
        }
        cResizePoint = null;
        if (dResizePoint != null) {
            chart.removeResizePoint(dResizePoint);
            dResizePoint.destroy();
        }
        dResizePoint = null;
        chart = null;
    }

    @Override
    public Coordinate getCoordinate() {
        // Follows the start wave's type, so the figure uses the same coordinate system as that
        // wave.
        return startWave.getWaveType().coordinate;
    }

    @Override
    public boolean dragPoint(ResizePoint p) {
        // Returns false for any point this figure does not own.
        if (Util.in(p, aResizePoint, bResizePoint, cResizePoint, dResizePoint) == false) return false;
        // div is the signed pixel distance between origin and start, flipped for a low start; the
        // a and b branches divide by it to express the drag as a fraction of the origin-start leg.
        double div = startWave.getY() - originWave.getY();
        if (startWave.isLow()) div = originWave.getY() - startWave.getY();
        double origY = p.getY();
        // Example with startY 200, originY 300 and a start that is not low: div is -100, and
        // dragging b to y 150 gives total -50 and a level position of 0.5, half a leg beyond the
        // start away from the origin. Values below 0 clamp to 0, with no upper cap.
        if (p == bResizePoint) { // label level position
            double total = p.getY() - startWave.getY();
            if (startWave.isLow()) total = startWave.getY() - p.getY();
            double val = total / div;
            if (val < 0) val = 0;
            ratio.setLevelPosition(val);
        } else if (p == aResizePoint) { // label start position
            double total = startWave.getY() - p.getY();
            if (startWave.isLow()) total = p.getY() - startWave.getY();
            double val = total / div;
            if (val > 1) val = 1;
            if (val < 0) val = 0;
            ratio.setStartPosition(val);
        }

        // x is stored relative to the start wave, and for a and b it is held at least
        // getLabelMargin pixels right of it; y stays where the drag put it.
        if (p == bResizePoint || p == aResizePoint) { // moving the label is a special case
            double newX = p.getX() - startWave.getX();
            if (newX < getLabelMargin()) newX = getLabelMargin();
            p.setLocation(startWave.getX() + newX, origY);
            ratio.setLabelOffset((int) newX);
        } else { // label and box x offset
            double newX = p.getX() - startWave.getX();
            p.setLocation(startWave.getX() + newX, origY);
            ratio.setLevelsOffset((int) newX);
        }
        return true;
    }

    public RatioModel getRatio() {
        return ratio;
    }

    @Override
    public void draw(Graphics2D gc) {
        // Copied to a local and checked, so nothing is drawn once dispose has cleared it.
        RatioModel ratio = this.ratio;
        if (ratio == null) return;
        // A hidden ratio still draws while it is selected.
        if (ratio.isVisible() || ratio.isSelected()) {
            if (ratio.isShowLines()) {
                // Ratio line: 18-pixel caps at both ends at lastWave's x, arrows, then the three
                // price labels.
                if (ratioLine != null) {
                    int x = (int) lastWave.getX();
                    int y1 = (int) ratioLine.getY1();
                    int y2 = (int) ratioLine.getY2();
                    gc.setStroke(AxisStrokes.RATIO_LINE);
                    gc.setColor(chart.getTheme().RATIO_SRC_LINE);
                    gc.draw(ratioLine);
                    gc.setStroke(AxisStrokes.RATIO_TOP_LINE);
                    gc.drawLine(x - 9, y1, x + 9, y1);
                    gc.drawLine(x - 9, y2, x + 9, y2);
                    if (ratioLineTopArrow != null) gc.fill(ratioLineTopArrow);
                    if (ratioLineBottomArrow != null) gc.fill(ratioLineBottomArrow);

                    middleLabel.draw(gc);
                    upperLabel.draw(gc);
                    lowerLabel.draw(gc);
                }
                if (fibLine != null && startWave != null) {
                    int x = (int) startWave.getX();
                    int y1 = (int) fibLine.getY1();
                    int y2 = (int) fibLine.getY2();
                    gc.setStroke(AxisStrokes.RATIO_LINE);
                    gc.setColor(chart.getTheme().RATIO_FIB_LINE);
                    gc.draw(fibLine);
                    gc.setStroke(AxisStrokes.RATIO_TOP_LINE);

                    // Uses the same shift as startX in updateGeometry, so the caps land on the
                    // shifted fib line. Example: start x 300, label offset 100 and xmax 380 give
                    // 405, which passes the edge, so x becomes 375.
                    if (ratio.isOffsetFibLine()) {
                        x += ratio.getLabelOffset() + 5;
                        Graph g = (Graph) startWave.getChart().getCanvas();
                        int xmax = (int) g.getPlotBounds().getMaxX();
                        if (x + 5 > xmax) x = xmax - 5;
                        if (x < startWave.getX()) x = (int) startWave.getX();
                    }
                    gc.drawLine(x - 9, y1, x + 9, y1);
                    gc.drawLine(x - 9, y2, x + 9, y2);
                    if (startArrow != null) gc.fill(startArrow);
                    if (endArrow != null) gc.fill(endArrow);
                }
            }

            // Ranges are painted after the lines, so they cover them where they overlap.
            if (ratio.isShowRanges()) {
                if (typicalRangeBox != null) {
                    gc.setColor(chart.getTheme().RATIO_TYPICAL_RANGE);
                    gc.fill(typicalRangeBox);
                }
                if (warningRangeBox != null) {
                    gc.setColor(chart.getTheme().RATIO_WARNING_RANGE);
                    gc.fill(warningRangeBox);
                }
                if (invalidRangeBox != null) {
                    gc.setColor(chart.getTheme().RATIO_INVALID_RANGE);
                    gc.fill(invalidRangeBox);
                }
            }

            // components holds the RatioLevel list that updateGeometry built.
            @SuppressWarnings("unchecked")
            List<RatioLevel> comps = components;
            if (!Util.isEmpty(comps)) {
                for (RatioLevel comp : comps)
                    comp.draw(gc);
            }

            if (ratio.isShowLabel() && ratioLabel != null) {
                ratioLabel.draw(gc);
            }
        }
    }

    @Override
    public boolean hitTest(double x, double y) {
        RatioModel ratio = this.ratio;
        // bounds is set only by updateGeometry; before that, every point misses.
        if (bounds != null && ratio != null) {
            if (!ratio.isVisible() && !ratio.isSelected()) return false;
            // The bounding box test comes first; the detailed tests below run only for points
            // inside it.
            if (!bounds.contains(x, y)) return false;
            if (ratio.isShowLines()) {
                // Lines accept points within 6 pixels, while labels and boxes need an exact hit.
                // Price labels count only while lines are shown, matching draw.
                if (fibLine != null && GeomUtil.distance(x, y, fibLine) < 6) return true;
                if (ratioLine != null && GeomUtil.distance(x, y, ratioLine) < 6) return true;
                if (lowerLabel.contains(x, y)) return true;
                if (upperLabel.contains(x, y)) return true;
                if (middleLabel.contains(x, y)) return true;
            }

            @SuppressWarnings("unchecked")
            List<RatioLevel> comps = components;
            if (!Util.isEmpty(comps)) {
                for (RatioLevel comp : comps) {
                    if (comp.contains(x, y)) return true;
                }
            }
            if (ratio.isShowRanges()) {
                if (warningRangeBox != null && warningRangeBox.contains(x, y)) return true;
                if (invalidRangeBox != null && invalidRangeBox.contains(x, y)) return true;
                if (typicalRangeBox != null && typicalRangeBox.contains(x, y)) return true;
            }

            // The ratio label is hit-tested only while it is shown, matching draw.
            if (ratio.isShowLabel()) {
                if (ratioLabel.contains(x, y)) return true;
            }
        }
        return false;
    }

    /**
     * Normally the last wave's low flag; a FOUR last wave paired with an ORIGIN_M third wave
     * reverses it.
     */
    private boolean isInverted() {
        if (lastWave.getWaveType() == WaveType.FOUR && thirdWave.getWaveType() == WaveType.ORIGIN_M) return !lastWave.isLow();
        return lastWave.isLow();
    }

    /**
     * Recomputes every shape, label position, level component, resize point and the hit bounds
     * from the current wave positions, model offsets and settings.
     */
    @Override
    public void updateGeometry() {
        Graph g = (Graph) startWave.getChart().getCanvas();
        // y0 is the measured leg in pixels and _y0 is the same leg in price, subtracted in the
        // opposite order; both are scaled by each ratio below.
        double y0 = thirdWave.getY() - lastWave.getY();
        double _y0 = lastWave.getPrice() - thirdWave.getPrice();
        double y = thirdWave.getY();
        double x = startWave.getX();
        double minY = Double.MIN_VALUE;
        if (startWave.isLow()) minY = Double.MAX_VALUE;

        // When the start wave's low flag disagrees with isInverted, both spans change sign and the
        // warning and invalid boxes are based at lastWave instead of thirdWave.
        if (startWave.isLow() != isInverted()) {
            y0 *= -1;
            _y0 *= -1;
            y = lastWave.getY();
        }

        double rayY = originWave.getY();
        // Typical box: both ends are measured from the origin wave. Example: y0 100, origin y 400,
        // typicalMin 0.5 and typicalMax 0.618 give ends at 350 and 338.2, so a box 10 wide and
        // 11.8 high starting at 338.2, placed 4 pixels right of the start wave.
        if (typicalMax != -1) {
            double min = (typicalMin * y0) * -1;
            double max = (typicalMax * y0) * -1;
            min += rayY;
            max += rayY;
            double top = Math.min(min, max);
            typicalRangeBox = new Rectangle2D.Double(x + 4, top, 10, Math.abs(max - min));
            if (startWave.isLow() && minY > max) minY = max;
            else if (!startWave.isLow() && minY < max) minY = max;
        }
        else typicalRangeBox = null;
        // Warning and invalid boxes span from the origin wave's y to the ratio's pixel y measured
        // from y. Example: warningValue 1.0, y0 100 and y 300 give an end at 200, so the box runs
        // from 200 to the origin y.
        if (warningValue != -1) {
            double min = (warningValue * y0) * -1;
            min += y;
            double top = Math.min(rayY, min);
            warningRangeBox = new Rectangle2D.Double(x + 4, top, 10, Math.abs(min - rayY));
            if (startWave.isLow() && minY > min) minY = min;
            else if (!startWave.isLow() && minY < min) minY = min;
        }
        else warningRangeBox = null;
        if (invalidValue != -1) {
            double min = (invalidValue * y0) * -1;
            min += y;
            double top = Math.min(rayY, min);
            invalidRangeBox = new Rectangle2D.Double(x + 4, top, 10, Math.abs(min - rayY));
            if (startWave.isLow() && minY > min) minY = min;
            else if (!startWave.isLow() && minY < min) minY = min;
        }
        else invalidRangeBox = null;

        int ratioLabelOffset = ratio.getLabelOffset();
        List levelBounds = new ArrayList();
        // Labels from the previous pass are destroyed first, because addLevel creates fresh ones;
        // skipping this would leave stale labels on the chart.
        for (LabelPainter old : levelLabels) old.destroy();
        levelLabels.clear();
        int xmax = (int) g.getPlotBounds().getMaxX();
        // rayX is where level lines end (the ratio label side) and fibX is where they start, both
        // offset from the start wave.
        int rayX = (int) startWave.getX() + ratioLabelOffset;
        int fibX = (int) startWave.getX() + ratio.getLevelsOffset();
        int offset = 0;
        // When the label sits right of the levels, its width plus 5 pixels must also fit before
        // the plot edge.
        if (GlobalSettings.getEwSettings().getWaveLabelLocation() == WaveLabelLocation.RIGHT)
            offset = (int) ratioLabel.getWidth() + 5;
        // If that does not fit, the level end is pulled left, but never closer than getLabelMargin
        // to the level start, and that floor wins. Example: xmax 500, offset 0, rayX 520, fibX 460
        // and margin 60 give 495, then 520.
        if (xmax < rayX + offset + 5) {
            rayX = xmax - offset - 5;
            if (rayX < fibX + getLabelMargin()) rayX = fibX + getLabelMargin();
        }
        // computeLevels fills levelBounds and returns the y where the fib line should end.
        double minY2 = computeLevels(levelBounds, y0, _y0, (int) originWave.getY(), fibX, rayX);
        // Without levels, the fib line simply spans origin to start.
        double minY3 = Util.min(originWave.getY(), startWave.getY());
        double maxY3 = Util.max(originWave.getY(), startWave.getY());

        // With levels, it spans from the origin to the returned y, widened to reach the start wave
        // when the start lies beyond that range on its own side.
        if (!Util.isEmpty(levelBounds)) {
            minY3 = Util.min(rayY, minY2);
            maxY3 = Util.max(rayY, minY2);
            if (startWave.isLow() && minY3 > startWave.getY()) minY3 = startWave.getY();
            else if (!startWave.isLow() && maxY3 < startWave.getY()) maxY3 = startWave.getY();
        }

        double startX = x;
        // The shifted fib line position uses the same rule as draw: 5 pixels past the label
        // offset, kept 5 pixels inside the plot edge and never left of the start wave.
        if (ratio.isOffsetFibLine()) {
            startX += ratioLabelOffset + 5;
            if (startX + 5 > xmax) startX = xmax - 5;
            if (startX < x) startX = x;
        }
        // Clipped to the plot, so fibLine can be null; draw and hitTest check for that.
        fibLine = GeomUtil.clipLine(startX, minY3, startX, maxY3, g.getPlotBounds());
        startArrow = UIUtil.createArrow(UIUtil.ARROW_SHAPE, -Math.PI / 2, startX, minY3);
        endArrow = UIUtil.createArrow(UIUtil.ARROW_SHAPE, Math.PI / 2, startX, maxY3);

        // Horizontal extent of the fib line caps, used for the hit bounds below.
        double boxMinX = startX - 9;
        double boxMaxX = startX + 9;

        double minY4 = Math.min(thirdWave.getY(), lastWave.getY());
        double maxY4 = Math.max(thirdWave.getY(), lastWave.getY());
        double ratioX = lastWave.getX();
        ratioLine = GeomUtil.clipLine(ratioX, minY4, ratioX, maxY4, g.getPlotBounds());
        ratioLineTopArrow = UIUtil.createArrow(UIUtil.ARROW_SHAPE, -Math.PI / 2, ratioX, minY4);
        ratioLineBottomArrow = UIUtil.createArrow(UIUtil.ARROW_SHAPE, Math.PI / 2, ratioX, maxY4);

        // Each of the three labels is formatted by the graph's formatter and packed before it is
        // positioned.
        double ratioLabelValue = Math.abs(thirdWave.getPrice() - lastWave.getPrice());
        String label = g.getFormatter().format(ratioLabelValue);
        middleLabel.setText(label);
        middleLabel.setMaxWidth(200);
        middleLabel.pack();
        label = g.getFormatter().format(thirdWave.getPrice());
        upperLabel.setText(label);
        upperLabel.setMaxWidth(200);
        upperLabel.pack();
        label = g.getFormatter().format(lastWave.getPrice());
        lowerLabel.setText(label);
        lowerLabel.setMaxWidth(200);
        lowerLabel.pack();
        // The middle label is centered on the line. The others sit 6 pixels right of it, each 2
        // pixels inside its end of the line, so which side they hang on depends on which wave is
        // higher on screen.
        middleLabel.setLocation(ratioX - middleLabel.getWidth() / 2.0, minY4 + (maxY4 - minY4) / 2.0 - middleLabel.getHeight() / 2.0);
        if (thirdWave.getY() < lastWave.getY()) {
            upperLabel.setLocation(ratioX + 6, thirdWave.getY() + 2);
            lowerLabel.setLocation(ratioX + 6, lastWave.getY() - lowerLabel.getHeight() - 2);
        } else {
            upperLabel.setLocation(ratioX + 6, thirdWave.getY() - upperLabel.getHeight() - 2);
            lowerLabel.setLocation(ratioX + 6, lastWave.getY() + 2);
        }

        // With levels, a and c sit at the first level's y, and b and d sit at the last level's y.
        if (!Util.isEmpty(levelBounds)) {
            double minY5 = ((RatioLevel) levelBounds.get(0)).getLevelY();
            // Only the first matching clamp applies: the first level is kept from passing the
            // origin wave, and only when that clamp does not apply is it kept from passing the
            // start wave.
            if (originWave.isLow() && minY5 < originWave.getY()) minY5 = originWave.getY();
            else if (!originWave.isLow() && minY5 > originWave.getY()) minY5 = originWave.getY();
            else if (startWave.isLow() && minY5 < startWave.getY()) minY5 = startWave.getY();
            else if (!startWave.isLow() && minY5 > startWave.getY()) minY5 = startWave.getY();
            // The x of a and b is the label offset, clamped to at most 5 pixels inside the plot
            // edge, then to at least getLabelMargin from the start wave; the margin wins when the
            // two conflict.
            double ratioX2 = x + ratioLabelOffset;
            if (ratioX2 + 5 > xmax) ratioX2 = xmax - 5;
            if (ratioX2 < x + getLabelMargin()) ratioX2 = x + getLabelMargin();

            aResizePoint.setLocation(ratioX2, minY5);
            cResizePoint.setLocation(x + ratio.getLevelsOffset(), minY5);

            // The last level is kept from passing the start wave.
            double maxY5 = ((RatioLevel) levelBounds.get(levelBounds.size() - 1)).getLevelY();
            if (startWave.isLow() && maxY5 > startWave.getY()) maxY5 = startWave.getY();
            else if (!startWave.isLow() && maxY5 < startWave.getY()) maxY5 = startWave.getY();

            bResizePoint.setLocation(ratioX2, maxY5);
            dResizePoint.setLocation(x + ratio.getLevelsOffset(), maxY5);
        } else {
            // Without levels, all four points collapse onto the start wave's y.
            aResizePoint.setLocation(x + ratioLabelOffset, startWave.getY());
            bResizePoint.setLocation(x + ratioLabelOffset, startWave.getY());

            cResizePoint.setLocation(x + ratio.getLevelsOffset(), startWave.getY());
            dResizePoint.setLocation(x + ratio.getLevelsOffset(), startWave.getY());
        }

        // Set before the label switch below, since findTopLabel and findBottomLabel read
        // components.
        components = levelBounds;
        @SuppressWarnings("unchecked")
        List<RatioLevel> levels = levelBounds;
        double labelX = 0, labelY = 0;
        RatioLevel comp = null;
        // Any location other than TOP_BOTTOM or RIGHT leaves the ratio label where it was.
        switch (GlobalSettings.getEwSettings().getWaveLabelLocation()) {
            case TOP_BOTTOM: {
                // For a low start the label goes under the lowest level label, otherwise above the
                // highest one; with no levels it is offset 8 pixels from point a.
                if (startWave.isLow()) {
                    comp = findBottomLabel();
                    if (comp != null)
                        labelY = comp.getLabelBounds().getMaxY() + 2;
                    else labelY = aResizePoint.getY() + 8;
                } else {
                    comp = findTopLabel();
                    if (comp != null)
                        labelY = comp.getLabelBounds().getY() - ratioLabel.getHeight() - 2;
                    else labelY = aResizePoint.getY() - ratioLabel.getHeight() - 8;
                }

                // Here labelX is relative, placing the label's right edge at the label offset. On
                // overflow it becomes absolute, right-aligned 5 pixels inside the edge but not
                // left of the start wave.
                labelX = (int) (ratioLabelOffset - ratioLabel.getWidth());
                ratioLabel.setLocation(startWave.getX() + labelX, labelY);
                if (ratioLabel.getMaxX() > xmax - 5) {
                    labelX = xmax - ratioLabel.getWidth() - 5;
                    if (labelX < startWave.getX()) labelX = startWave.getX();
                    ratioLabel.setLocation(labelX, labelY);
                }
                break;
            }
            // The label's top aligns with the chosen level label, 5 pixels right of the label
            // offset; when clamped, it also stays 5 pixels right of the level end rayX.
            case RIGHT: {
                if (startWave.isLow()) {
                    comp = findBottomLabel();
                    if (comp != null)
                        labelY = comp.getLabelBounds().getY();
                    else labelY = aResizePoint.getY();
                } else {
                    comp = findTopLabel();
                    if (comp != null)
                        labelY = comp.getLabelBounds().getY();
                    else labelY = aResizePoint.getY();
                }

                labelX = ratioLabelOffset + 5;
                ratioLabel.setLocation(startWave.getX() + labelX, labelY);
                if (ratioLabel.getMaxX() > xmax - 5) {
                    labelX = xmax - ratioLabel.getWidth() - 5;
                    if (labelX < startWave.getX()) labelX = startWave.getX();
                    if (labelX < rayX + 5) labelX = rayX + 5;
                    ratioLabel.setLocation(labelX, labelY);
                }
                break;
            }
            default:
                break;
        }
        // Hit bounds: the fib and ratio line extents with their 9-pixel caps, the range boxes
        // while shown, every level label, and the ratio label while shown.
        minY4 = Math.min(minY3, minY4);
        maxY4 = Math.max(maxY3, maxY4);
        double minX = Math.min(boxMinX, ratioX - 9);
        double maxX = Math.max(boxMaxX, ratioX + 9);
        if (ratio.isShowRanges()) {
            if (warningRangeBox != null) {
                minY4 = Math.min(minY4, warningRangeBox.getY());
                maxY4 = Math.max(maxY4, warningRangeBox.getMaxY());
                minX = Math.min(minX, warningRangeBox.getX());
                maxX = Math.max(maxX, warningRangeBox.getMaxX());
            }
            if (invalidRangeBox != null) {
                minY4 = Math.min(minY4, invalidRangeBox.getY());
                maxY4 = Math.max(maxY4, invalidRangeBox.getMaxY());
                minX = Math.min(minX, invalidRangeBox.getX());
                maxX = Math.max(maxX, invalidRangeBox.getMaxX());
            }
            if (typicalRangeBox != null) {
                minY4 = Math.min(minY4, typicalRangeBox.getY());
                maxY4 = Math.max(maxY4, typicalRangeBox.getMaxY());
                minX = Math.min(minX, typicalRangeBox.getX());
                maxX = Math.max(maxX, typicalRangeBox.getMaxX());
            }
        }
        for (RatioLevel r : levels) {
            Rectangle2D labelBounds = r.getLabelBounds();
            if (minX > labelBounds.getX()) minX = labelBounds.getX();
            if (maxX < labelBounds.getMaxX()) maxX = labelBounds.getMaxX();
            if (minY4 > labelBounds.getY()) minY4 = labelBounds.getY();
            if (maxY4 < labelBounds.getMaxY()) maxY4 = labelBounds.getMaxY();
        }
        bounds = new Rectangle2D.Double(minX, minY4, maxX - minX, maxY4 - minY4);
        if (ratio.isShowLabel()) {
            bounds = bounds.createUnion(ratioLabel.getBounds());
        }

    }
    /**
     * Values take effect on the next updateGeometry; a typicalMax of -1 alone removes the typical
     * box, whatever typicalMin is.
     */
    public void setTypicalRange(double typicalMin, double typicalMax) {
        this.typicalMin = typicalMin;
        this.typicalMax = typicalMax;
    }

    public void setWarningValue(double warningValue) {
        this.warningValue = warningValue;
    }

    public void setInvalidValue(double invalidValue) {
        this.invalidValue = invalidValue;
    }

    @Override
    public boolean isCustomized() {
        // True once any range value differs from the -1 sentinel; typicalMin alone does not count.
        return warningValue != -1 || invalidValue != -1 || typicalMax != -1;
    }

    /**
     * Adds a level for each ratio whose projected length falls inside a margin window around the
     * origin-start distance, thins out minor ratios on short legs, and returns the y where the
     * levels stop. On an early return levelBounds stays empty.
     */
    @SuppressWarnings("unchecked")
    protected double computeLevels(List levelBounds, double yDiff, double _yDiff, int rayY, int x, int endX) {
        double total = Math.abs(yDiff);
        double ratioMin = 0, ratioMax = 0;
        int lowLevelCount = 0, highLevelCount = 0;
        double diff = Math.abs(startWave.getY() - originWave.getY());
        // Window example: diff 200, minMargin 0.2 and maxMargin 0.1 give a window of 160 to 220
        // pixels.
        double ratioMinMargin = diff - (diff * ratio.getMinMargin());
        double ratioMaxMargin = diff + (diff * ratio.getMaxMargin());

        // Legs shorter than 20 pixels get no levels, and the fib line then ends at the start wave.
        if (total < 20) // Less than 20 pixels in height
            return startWave.getY();

        List<Double> levels = ratio.getRatioValues();
        if (Util.isEmpty(levels))
            return startWave.getY();

        levelCount = 0;
        double baseY = originWave.getY();
        // Counts ratios below 1 and ratios strictly between 1 and 2; these counts decide whether
        // minor ratios are thinned.
        for (double r : levels) {
            if (r < 1.0) lowLevelCount++;
            else if (r > 1.0 && r < 2) highLevelCount++;
        }

        // First pass: ratios up to and including 1.0, in list order, stopping at the first ratio
        // above 1.
        for (double r : levels) {
            if (r > 1.0) break;
            // Continuing the window example with total 250: 0.618 gives 154.5 and is skipped,
            // 0.786 gives 196.5 and is added, and 1.0 gives 250, past 220, so the method returns
            // the y of 0.786.
            if (total * r < ratioMinMargin) continue;
            boolean add = true;
            // With five or more low ratios, these listed ratios are kept only when the leg is at
            // least 100 pixels.
            if (Util.in(r, 0.146, 0.236, 0.5, 0.707, 0.786, 0.887) && lowLevelCount >= 5)
                add = total >= 100;
            if (add) {
                ratioMax = total * r;
                // Passing the upper margin ends the whole computation; the returned y is that of
                // the last added ratio, or the origin's y when none was added.
                if (ratioMax > ratioMaxMargin) return baseY - (yDiff * ratioMin);
                addLevel(levelBounds, yDiff, _yDiff, r, formatRatio(r), rayY, x, endX);
                ratioMin = r;
            }
        }

        // Extended ratios (above 1.0)
        for (double r : levels) {
            // Second pass: ratios above 1 under the same rules; with at least four ratios between
            // 1 and 2, the listed ones are thinned out on legs under 120 pixels.
            if (r <= 1.0) continue;
            if (total * r < ratioMinMargin) continue;
            boolean add = true;
            if (Util.in(r, 1.146, 1.236, 1.5, 1.786, 1.887) && highLevelCount >= 4)
                add = total >= 120;
            if (add) {
                ratioMax = total * r;
                if (ratioMax > ratioMaxMargin) return baseY - (yDiff * ratioMin);
                addLevel(levelBounds, yDiff, _yDiff, r, formatRatio(r), rayY, x, endX);
                ratioMin = r;
            }
        }
        // When no level overflows, the stop point is the last ratio in the list, whether or not
        // that ratio was added.
        double r = levels.get(levels.size() - 1);
        return baseY - (yDiff * r);
    }

    /**
     * Minimum pixel gap between the start wave and the label end of the levels: 90 when prices are
     * appended to level labels, otherwise 60.
     */
    private int getLabelMargin() {
        if (ratio.isShowPrices()) return 90;
        return 60;
    }

    /**
     * Builds one RatioLevel for ratio r: a horizontal line from x to endX, a label right-aligned
     * at endX, and colors and line style taken from the settings.
     */
    protected void addLevel(List levelBounds, double y, double _y, double r, String name, int rayY, int x, int endX) {
        Graph g = startWave.getChart().getGraph();
        // Example: rayY 400, y 100 and r 0.618 give 61.8, truncated to 61, so labelY is 339.
        int labelY = rayY - (int) (y * r);
        Line2D line2d = GeomUtil.clipLine(x, labelY, endX, labelY, g.getPlotBounds());
        // A line that clipping removes adds neither a level nor a label.
        if (line2d == null) return;
        if (ratio.isShowPrices()) {
            // On a log scale the price comes from converting the level's pixel y back to a value;
            // otherwise it is linear: origin price plus the price span times r.
            if(g.getPriceScale().isLog()) {
                double priceLevelValue = originWave.getY() - y * r;
                name += "(" + g.formatValue(g.yToValue(priceLevelValue)) + ")";
            }else {
                double pivotPrice = originWave.getPrice();
                double retrPrice = pivotPrice + _y * r;
                String retrStr = g.formatValue(retrPrice);
                name += "(" + retrStr + ")";
            }
        }
        // Registered with the chart and tracked in levelLabels, so the next updateGeometry or
        // dispose destroys it.
        LabelPainter l = new LabelPainter(name, AppDefaults.getLevelFont(), new Insets(1, 3, 1, 1), true);
        chart.addLabel(l);
        levelLabels.add(l);
        Rectangle2D bounds = l.getBounds();

        java.awt.Color color = null;
        boolean isHighlighted = false;
        EWSettings settings = GlobalSettings.getEwSettings();
        // A configured, non-hidden ratio for this ratio type and value takes precedence. Its font
        // and colors apply only while its font info is enabled, and the highlight ratios are then
        // not consulted even when they don't apply.
        FibRatio level = settings.findWaveRatio(ratio.getType(), r);
        boolean hasLevel = (level != null && level.isHidden() == false);
        if (hasLevel) {
            FontInfo fi = level.getFontInfo();
            if (fi.isEnabled()) {
                if (fi.getFont() != null) {
                    l.setFont(fi.getFont());
                    l.setMaxWidth(800);
                }
                l.setBackground(fi.getBgColor());
                l.setForeground(fi.getColor());
                isHighlighted = true;
            }
        } else if (!Util.isEmpty(highlightRatios) && settings.is("ratioColors")) {
            if (r == highlightRatios[0]) {
                l.setBackground(chart.getTheme().RATIO_PRIMARY_BG);
                l.setForeground(chart.getTheme().RATIO_PRIMARY_FG);
                isHighlighted = true;
            } else if (Util.in(r, highlightRatios)) {
                l.setBackground(chart.getTheme().RATIO_SECONDARY_BG);
                l.setForeground(chart.getTheme().RATIO_SECONDARY_FG);
                isHighlighted = true;
            }
        }

        // Line style defaults to the global ratioLine setting and color to getLineColor; an
        // enabled line on the configured ratio overrides the style, and the color too when it has
        // one.
        RatioLineStyle s = (RatioLineStyle) settings.get("ratioLine");
        color = getLineColor();
        if (hasLevel && level.getLine().isEnabled()) {
            s = level.getLine();
            if (s.getColor() != null) color = s.getColor();
        }

        // Right-aligned at endX and centered on the level's y, using the bounds read before any
        // font change.
        l.setLocation(endX - bounds.getWidth(), labelY - bounds.getHeight() / 2.0);

        // A fresh FibRatio carries the chosen width and style into the RatioLevel, plus the
        // configured outline when there is one.
        FibRatio fib = new FibRatio(r);
        fib.setHidden(false);
        fib.getLine().setWidth(s.getWidth());
        fib.getLine().setStyle(s.getStyle());
        fib.getLine().setEnabled(true);
        if (hasLevel) fib.setOutline(level.getOutline());
        levelBounds.add(new RatioLevel(chart, line2d, l, color, fib, isHighlighted));
    }

    /**
     * Returns the level with the smallest top y, the highest on screen, or null when there are no
     * levels; ties keep the earlier level.
     */
    RatioLevel findTopLabel() {
        @SuppressWarnings("unchecked")
        List<RatioLevel> levels = components;
        if (Util.isEmpty(levels)) return null;
        RatioLevel topLevel = levels.get(0);
        for (RatioLevel c : levels) {
            if (c.getMinY() < topLevel.getMinY())
                topLevel = c;
        }
        return topLevel;
    }

    /**
     * Returns the level with the largest bottom y, the lowest on screen, or null when there are no
     * levels; ties keep the earlier level.
     */
    RatioLevel findBottomLabel() {
        @SuppressWarnings("unchecked")
        List<RatioLevel> levels = components;
        if (Util.isEmpty(levels)) return null;
        RatioLevel topLevel = levels.get(0);
        for (RatioLevel c : levels) {
            if (c.getMaxY() > topLevel.getMaxY())
                topLevel = c;
        }
        return topLevel;
    }

    /**
     * Exposes the ratio model as this figure's model.
     */
    @Override
    public Figure getModel() {
        return getRatio();
    }
}
