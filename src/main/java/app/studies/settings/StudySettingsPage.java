package app.studies.settings;

import app.drawing.StudyContract;

import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;

import config.ConfigDialog;
import config.ConfigPage;

import java.awt.Color;

import model.BaseDataModel;

/**
 * The settings dialog of one drawing. It is made for the drawing (a figure on a chart, or a
 * SettingsSource) or for a model alone, and its pages edit the drawing's model. A dialog class adds
 * its pages in one of its hooks (createTabs, addSettingsTab or createPages/addPages) by setting
 * generalTab, sourceTab and formatTab; a drawing on a graph also gets the visibility tab. After OK
 * or Apply the drawing is told that its model changed and is painted again.
 */
public class StudySettingsPage extends ConfigDialog
{
  private final Object study;
  protected ConfigPage generalTab, sourceTab, formatTab, generalPage, appearancePage;

  public StudySettingsPage(Object study)
  {
    this.study = study;
    setTitle(translate("TITLE_COMPONENT_SETTINGS"));
    if (getGraph() != null) ownedBy(getGraph().getAnchorComponent());
  }

  @Override
  protected final void buildPages()
  {
    appearancePage = AppearancePage.of(this, getSettings());
    createPages();
    createTabs();
    addSettingsTab();
    addPages();
  }

  /** Makes the pages (dialogs with their own page set). */
  protected void createPages() {}

  /** Makes the tabs. */
  protected void createTabs() {}

  /** Makes the general tab. */
  protected void addSettingsTab() {}

  /** Adds the pages made, then the visibility tab of a drawing on a graph. */
  protected void addPages()
  {
    addPage(generalTab);
    addPage(sourceTab);
    addPage(formatTab);
    addPage(generalPage);
    if (getSettings() instanceof StudyContract c && getGraph() != null) addPage(new VisibilityTab(this, c, getGraph()));
    addPage(appearancePage);
  }

  /** The drawing (or the settings) the dialog was opened for. */
  public SettingsSource getStudy() { return study instanceof SettingsSource s ? s : null; }

  /** The model the dialog edits. */
  public BaseDataModel getSettings()
  {
    if (study instanceof SettingsSource s) return s.getSettings();
    if (study instanceof Figure f) return f.getFigureModel();
    return study instanceof BaseDataModel m ? m : null;
  }

  /** What the pages' spinners of prices show values of. */
  public Object getSettingsModel() { return getSettings(); }

  /** The graph the drawing is on, or null. */
  public Graph getGraph()
  {
    if (study instanceof SettingsSource s) return s.getGraph();
    if (study instanceof Figure f && f.getArea() instanceof Graph g) return g;
    return null;
  }

  /** The colours text is shown in while a setting has none. */
  public Defaults getDefaults() { return Defaults.INSTANCE; }

  /** The colours text is shown in while a setting has none. */
  public static class Defaults
  {
    static final Defaults INSTANCE = new Defaults();
    public final Color TEXT_FOREGROUND = Color.BLACK, TEXT_BACKGROUND = Color.WHITE;
  }

  /** The drawing took the changes: it is painted again and its chart saves it. */
  @Override
  protected void changesCommitted()
  {
    Object drawing = study instanceof SettingsSource s ? s.getStudy() : study;
    if (!(drawing instanceof Figure f)) return;
    f.invalidate();
    f.fireChanged();
    f.repaint();
  }
}
