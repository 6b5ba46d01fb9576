package ladder;

import com.melsanex.platform.ui.draw.DrawListener;

/** Keeps a chart-linked DOM lined up with its chart: each time the chart draws, the ladder scrolls to its prices. */
class DomDrawListener implements DrawListener
{
  final DomPanel panel;

  DomDrawListener(DomPanel panel) { this.panel = panel; }

  @Override
  public void drawn(com.melsanex.platform.ui.draw.DrawingPanel drawing) { panel.alignToChart(drawing); }
}
