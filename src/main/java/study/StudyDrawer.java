/*
 * Holds the model, graph and study it was built with and returns them unchanged.
 * StudyFactory.createDrawer makes one only when the study could be created.
 */
package study;

import app.drawing.StudyModel;

import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.ui.draw.Graph;

/** Draws a study's values on a chart graph. */
public class StudyDrawer
{
  private final StudyModel model;
  private final Graph graph;
  private final Study study;

  public StudyDrawer(StudyModel model, Graph graph, Study study)
  {
    this.model = model;
    this.graph = graph;
    this.study = study;
  }

  public StudyModel getModel() { return model; }
  public Graph getGraph() { return graph; }
  public Study getStudy() { return study; }
}
