package study;

import com.melsanex.platform.databean.StudyInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The studies and strategies the program knows, by ID. */
public class StudyFactory
{
  private static final Map<String, StudyInfo> studies = new ConcurrentHashMap<>();

  public static void register(StudyInfo info) { studies.put(info.getID(), info); }

  /** The study of that ID, or null. */
  public static StudyInfo getStudyInfo(String id) { return id == null ? null : studies.get(id); }

  /** The study of that ID, or null. */
  public static StudyInfo findStudy(String id) { return getStudyInfo(id); }

  /** The study of the namespace and ID, registered as "namespace:id" or by its ID alone; null when unknown. */
  public static StudyInfo getStudyInfo(String namespace, String id)
  {
    if (id == null) return null;
    StudyInfo si = namespace == null ? null : studies.get(namespace + ":" + id);
    return si != null ? si : studies.get(id);
  }

  /** A new study of the kind, or null when there is none or it cannot be made here. */
  public static com.melsanex.platform.sdk.study.Study createStudy(StudyInfo si) { return si == null ? null : si.createStudy(); }

  /** A new study of the model's kind, or null. */
  public static com.melsanex.platform.sdk.study.Study getStudy(app.drawing.StudyModel model) { return createStudy(model.getStudyInfo()); }

  /** The key a study's computed values are kept under: its identity and its settings. */
  public static String getStudyKey(com.melsanex.platform.sdk.study.Study study, app.drawing.StudyModel model)
  {
    return model.getNamespace() + ":" + model.getStudyId() + model.buildSettingsJson(model.getSettings(), model.getStudyInfo());
  }

  /** The drawer of the study on the graph, or null when the study cannot be made here. */
  public static StudyDrawer createDrawer(app.drawing.StudyModel model, com.melsanex.platform.ui.draw.Graph graph)
  {
    com.melsanex.platform.sdk.study.Study study = createStudy(model.getStudyInfo());
    return study == null ? null : new StudyDrawer(model, graph, study);
  }

  /** Gives the settings the sessions the study starts with. */
  public static void addDefaultSessions(com.melsanex.platform.sdk.common.Settings settings, StudyInfo si)
  {
    for (com.melsanex.platform.sdk.common.TimeFrame tf : si.getDefaultSessions()) settings.addSession(tf);
  }
}
