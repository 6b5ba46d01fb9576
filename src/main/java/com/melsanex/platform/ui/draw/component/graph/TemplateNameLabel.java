/*
 * Shows a chart template's name as a legend label on a graph. updateLayout sizes the label to its
 * text, and it is painted only while the global template-title setting shows names and the chart
 * legend is visible. Removing the label removes the template from the graph's drawing panel.
 */
package com.melsanex.platform.ui.draw.component.graph;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.databean.ChartTemplate;
import com.melsanex.platform.ui.draw.ChartSettings;
import com.melsanex.platform.ui.draw.Graph;
import defaults.AppDefaults;

import java.awt.FontMetrics;
import java.awt.Graphics2D;

public class TemplateNameLabel extends GraphComponent {
	private ChartTemplate template;

	public TemplateNameLabel(Graph graph, ChartTemplate t) {
		super(graph);
		template = t;
	}

	@Override
	public boolean containsPoint(double x, double y) {
		// While names are hidden, the label cannot be hit either.
		if (!GlobalSettings.getTemplateTitle().isShowName()) return false;
		return super.containsPoint(x, y);
	}
	
	@Override
	public void onRemove() {
		// The context must be a Graph, as it is cast here and in paint.
		template.removeTemplate(((Graph)context).getDrawingPanel());
	}

	@Override
	public void updateLayout() {
		FontMetrics fm = UIUtil.getFontMetrics(AppDefaults.getLabelFont());
		int tw = fm.stringWidth(template.getName());
		int th = fm.getAscent();
		// Adding 6 leaves a 3-pixel inset on each side, matching the offsets used in paint.
		setFrame(getLocation().getX(), getLocation().getY(), tw + 6, th + 6);
	}

	@Override
	protected void paint(Graphics2D g) {
		if (!GlobalSettings.getTemplateTitle().isShowName()) return;
		
		ChartSettings legend = ((Graph)context).getChartSettings();
		if (legend == null || !legend.isLegendVisible()) return;

		if (isShowBackground()) {
			g.setColor(legend.getColors().GRAPH_LEGEND_BG);
			g.fill(getShape());
		}

		double y = getLocation().getY() + 3;
		double x = getLocation().getX() + 3;
		g.setFont(AppDefaults.getLabelFont());
		int th = UIUtil.getFontMetrics(AppDefaults.getLabelFont()).getAscent();
		g.setColor(legend.getColors().GRAPH_LEGEND);
		g.drawString(template.getName(), (int)x, (int)y + th - 1);
	}
	
	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public boolean isDeletable() {
		return false;
	}

	public ChartTemplate getTemplate() {
		return template;
	}

}
