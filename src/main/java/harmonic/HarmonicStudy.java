package harmonic;

import app.drawing.HarmonicSettings2;
import app.studies.settings.HarmonicPage;
import app.studies.settings.StudySettingsPage;

import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.DrawingComponent;

/** An ABCD harmonic study: its points joined by lines, shown or not by the pattern's kind. */
public class HarmonicStudy extends DrawingComponent
{
  public HarmonicStudy(HarmonicSettings2 settings, Graph graph) { super(settings, graph); }

  @Override
  public HarmonicSettings2 getSettings() { return (HarmonicSettings2) getModel(); }

  @Override
  public String getPatternKey() { return getSettings().getPattern() == null ? null : getSettings().getPattern().name(); }

  /** Whether the pattern's lines are shown. */
  public boolean isShowLines() { return getSettings().isShowLines(getPatternKey()); }

  @Override
  public StudySettingsPage createStateHandler() { return new HarmonicPage(this); }

  @Override
  protected void paint(java.awt.Graphics2D g) { if (isShowLines()) super.paint(g); }
}
