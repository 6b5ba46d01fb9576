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
}
