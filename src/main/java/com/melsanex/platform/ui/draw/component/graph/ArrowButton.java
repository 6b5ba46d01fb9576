/*
 * Builds an arrow-shaped chart button. The constructor sets the button's outline around the
 * origin, and its action scrolls the chart's drawing panel to the latest data.
 */
package com.melsanex.platform.ui.draw.component.graph;

import chart.ChartContext;

import java.awt.geom.Path2D;

public class ArrowButton extends SortColumn {
    public ArrowButton(ChartContext chart) {
        super(chart);
        int x = 0;
        int y = 0;
        int width = 12;
        int height = 12;
        int headwidth = 5;
        Path2D.Double star = new Path2D.Double();
        // With these numbers the shaft spans x -12 to 0 between y -5 and 5, and the head spans y
        // -12 to 12 with its tip at (12, 0).
        star.moveTo(x - width, y - headwidth);
        star.lineTo(x - width, y + headwidth);
        star.lineTo(x + width - height, y + headwidth);
        star.lineTo(x + width - height, y + height);
        star.lineTo(x + width, y);
        star.lineTo(x + width - height, y - height);
        star.lineTo(x + width - height, y - headwidth);
        setShape(star);

        action = () -> {
            var panel = chart.getDrawingPanel();
            if (panel == null) return;
            panel.scrollToLatest();
        };
    }
}
