package ladder;

import com.melsanex.platform.ui.draw.DrawingPanel;

/** Redraws the quote of a chart-linked DOM on a chart that was not ready when it changed. */
class ChartRedrawTask implements Runnable
{
  final DomPanel panel;
  final DrawingPanel drawing;

  ChartRedrawTask(DomPanel panel, DrawingPanel drawing)
  {
    this.panel = panel;
    this.drawing = drawing;
  }

  @Override
  public void run() { if (panel.isInView(drawing)) drawing.refresh(); }
}
