package figure;

import app.chart.ui.PropertiesDialog;
import app.drawing.GuideSettings;
import app.studies.settings.StudySettingsPage;

import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.DrawingComponent;

/** A guide drawn on a chart; its settings are the guide properties dialog. */
public class GuideFigure extends DrawingComponent
{
  public GuideFigure(GuideSettings guide, Graph graph) { super(guide, graph); }

  @Override
  public StudySettingsPage createStateHandler() { return new PropertiesDialog(this); }
}
