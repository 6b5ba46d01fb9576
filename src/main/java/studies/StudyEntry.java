package studies;

import app.drawing.StudyModel;

import com.melsanex.platform.sdk.study.Study;

/** A study of a scan and the model (settings) it was made from. */
public class StudyEntry
{
  private final Study study;
  private final StudyModel model;

  public StudyEntry(Study study, StudyModel model)
  {
    this.study = study;
    this.model = model;
  }

  public Study getStudy() { return study; }

  public StudyModel getModel() { return model; }

  /** A copy whose study and model can change on their own. */
  public StudyEntry copy() { return new StudyEntry(study.clone(), model.clone()); }

  /** The study's label; conditions name their study by it. */
  @Override
  public String toString() { return study.getLabel(); }
}
