package ladder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The DOM panel's settings, kept as a versioned map; listeners hear of changes. */
public class DomPreferences
{
  private static final int VERSION = 1;

  private final Map<String, Object> values = new LinkedHashMap<>();
  private final List<Runnable> listeners = new ArrayList<>();

  public Map<String, Object> toJson()
  {
    Map<String, Object> map = new LinkedHashMap<>(values);
    map.put("version", VERSION);
    return map;
  }

  public void fromJson(Map<String, Object> map)
  {
    values.putAll(map);
    values.remove("version");
  }

  public void addListener(Runnable listener) { listeners.add(listener); }

  public void notifyUpdated() { for (Runnable l : new ArrayList<>(listeners)) l.run(); }
}
