package app.drawing;

import com.melsanex.common.Util;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.ConfigSource;
import com.melsanex.platform.common.Enums;

import java.util.ArrayList;
import java.util.List;

import model.BaseDataModel;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A pane (graph) of a chart and the studies drawn in it: the main pane groups the studies overlaid
 * on the price bars, a study pane holds one study. Kept as JSON {"id", "type", "studies": [...]}
 * or legacy XML (a graph element of study elements). beginUpdate and endUpdate mark a batch of
 * changes.
 */
public class GraphDescriptor implements ConfigSource
{
  private String id;
  private Enums.Graph type;
  private final List<BaseDataModel> studies = new ArrayList<>();
  private int updates;

  /** A new pane of the type, with an ID of its own. */
  public GraphDescriptor(Enums.Graph type)
  {
    this.type = type;
    id = java.util.UUID.randomUUID().toString();
  }

  public GraphDescriptor(JSONObject json) { fromJSON(json); }

  public GraphDescriptor(Element e)
  {
    id = e.getAttribute("id");
    type = Util.isEmpty(e.getAttribute("type")) ? null : Enums.Graph.valueOf(e.getAttribute("type"));
    for (Element s : XmlUtil.getChildren("study", e))
    {
      StudyModel sm = StudyModel.fromXml(s);
      if (sm != null) studies.add(sm);
    }
  }

  public String getId() { return id; }

  /** The main pane holds a group of studies; a study pane holds one. */
  public boolean isGroup() { return type == null; }

  public List getStudies() { return new ArrayList<>(studies); }

  /** The study of a study pane (the first of a group); null when it has none. */
  public StudyModel getStudy()
  {
    for (BaseDataModel m : studies) if (m instanceof StudyModel sm) return sm;
    return null;
  }

  public List<StudyModel> getStudyModels()
  {
    List<StudyModel> l = new ArrayList<>();
    for (BaseDataModel m : studies) if (m instanceof StudyModel sm) l.add(sm);
    return l;
  }

  /** Puts the study first, as the one drawn below the others. */
  public void addStudy(StudyModel sm)
  {
    studies.add(0, sm);
  }

  /** Puts the study last, drawn above the others. */
  public void appendStudy(StudyModel sm)
  {
    studies.add(sm);
  }

  public void removeStudy(StudyModel sm) { studies.remove(sm); }

  public void beginUpdate() { updates++; }

  public void endUpdate() { if (updates > 0) updates--; }

  /** True between beginUpdate and the matching endUpdate. */
  public boolean isUpdating() { return updates > 0; }

  @Override
  public List getNVPs() { return Util.list(nvp("id", id), nvp("type", type), nvp("studies", studies)); }

  @Override
  public void fromJSON(JSONObject json)
  {
    id = json.str("id");
    type = json.has("type") ? Enums.Graph.valueOf(json.str("type")) : null;
    studies.clear();
    for (JSONObject o : json.getObjList("studies")) studies.add(new StudyModel(o));
    if (json.has("study")) studies.add(new StudyModel(json.obj("study")));
  }
}
