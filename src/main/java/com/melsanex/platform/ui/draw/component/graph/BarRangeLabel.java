/*
 * Shades the price band covered by the bars between a fixed start time and a movable end time, and
 * prints the highest high above it and the lowest low below it. computeBounds finds the bars and
 * their extremes in screen space and stores both values. paint calls computeBounds before it
 * formats the labels, and updateBounds enlarges the rectangle to make room for the text. The label
 * ignores hits and cannot be adjusted, rotated, edited or deleted.
 */
package com.melsanex.platform.ui.draw.component.graph;

import chart.ChartContext;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.DefaultFonts;
import com.melsanex.platform.ui.draw.ViewType;
import bars.Bar;
import defaults.AppDefaults;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;

public class BarRangeLabel extends GraphComponent {
    private long startTime;
    private long endTime;
    private float lowValue;
    private float highValue;

    private ChartContext chart;

    public BarRangeLabel(ChartContext chartContext, long startTime) {
        super(chartContext);
        chart = chartContext;
        this.startTime = startTime;
        // Start and end begin equal, so the span is a single instant until setEndTime moves the
        // end.
        endTime = startTime;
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
    public boolean isDeletable() {
        return false;
    }

    @Override
    public boolean containsPoint(double x, double y) {
        return false;
    }

    @Override
    public boolean isEnabledFor(ViewType type) {
        // Shown in every view type unless hidden.
        return !isHidden();
    }

    public long getStartTime2() {
        return startTime;
    }

    public long getEndTime2() {
        return endTime;
    }

    public void setEndTime(long time) {
        endTime = time;
    }

    @Override
    public void updateBounds() {
        Rectangle bounds = computeBounds();
        if (bounds == null) return;
        int ascent = UIUtil.getFontMetrics(AppDefaults.getDefaultFont()).getAscent();
        // Grows the box by ascent + 2 both above and below, for the two labels; with ascent 10, y
        // moves up by 12 and height grows by 24.
        bounds.y -= ascent + 2;
        bounds.height += (ascent * 2) + 4;
        setBounds(bounds);
    }

    private Rectangle computeBounds() {
        var chart = this.chart;
        if (chart == null) return null;
        // The two times are put in order, so an end earlier than the start selects the same bars.
        List<Bar> bars = chart.getBars(startTime < endTime ? startTime : endTime, startTime < endTime ? endTime : startTime);
        // Fewer than two bars gives null, which leaves the bounds unchanged and makes paint draw
        // nothing.
        if (Util.isEmpty(bars) || bars.size() == 1) return null;
        int left = (int) chart.timeToX(bars.get(0).getStartTime());
        int right = (int) chart.timeToX(bars.get(bars.size() - 1).getStartTime());
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        float lowV = Float.MIN_VALUE;
        float highV = Float.MAX_VALUE;
        var type = chart.getChartSettings().getBarData();
        // The top of the shading is the highest high and its bottom the lowest low.
        for (var bar : bars) {
            int y1 = (int) chart.valueToY(bar.getHigh(type));
            int y2 = (int) chart.valueToY(bar.getLow(type));
            // Screen y grows downward, so the smallest y marks the highest high and the largest y
            // the lowest low.
            if (y1 < top) {
                top = y1;
                highV = bar.getHigh(type);
            }
            if (y2 > bottom) {
                bottom = y2;
                lowV = bar.getLow(type);
            }
        }
        // Kept for paint, which formats these two numbers as the labels.
        lowValue = lowV;
        highValue = highV;
        return new Rectangle(left, top, right - left, bottom - top);
    }

    @Override
    protected void paint(Graphics2D gc) {
        var chart = this.chart;
        if (chart == null) return;
        var bounds = computeBounds();
        if (bounds == null) return;
        gc.setPaint(getColors().SHAPE_FILL);
        gc.fill(bounds);
        gc.setFont(DefaultFonts.getLabelFont());
        var fm = gc.getFontMetrics();
        gc.setPaint(getColors().TEXT_FOREGROUND);
        int h = fm.getAscent();
        // Draw the high above and the low below
        String highLabel = chart.getPriceFormat().format(highValue);
        int w = fm.stringWidth(highLabel);
        // Centered on the shading: with width 100 and text width 40 the text starts 30 px in, and
        // its baseline sits 2 px above the top.
        gc.drawString(highLabel, bounds.x + (float) (bounds.width - w) / 2, bounds.y - 2);

        String lowLabel = chart.getPriceFormat().format(lowValue);
        w = fm.stringWidth(lowLabel);
        gc.drawString(lowLabel, bounds.x + (float) (bounds.width - w) / 2, (int) bounds.getMaxY() + h);
    }
}
