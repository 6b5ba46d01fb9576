/*
 * Stores named, typed component templates as Settings entries (type, name and a settings string)
 * and keeps a static registry that groups them by type into lists. The read method rebuilds the
 * registry from a workspace JSON array, and the save methods flatten every group back into one
 * JSON array. All access to the map locks on the map itself, and getAll hands out copies.
 * Templates are equal when their type and name match, so list contains and remove treat a
 * same-named template of the same type as the same entry.
 */
package com.melsanex.platform.databean;

import com.melsanex.common.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComponentTemplate extends Settings {

  public ComponentTemplate(JSONObject json) {
    fromJSON(json);
  }

  public ComponentTemplate(String type, String name) {
    set("type", type);
    set("name", name);
  }

  public String getType() {
    return (String)get("type");
  }

  public String getName() {
    return (String)get("name");
  }

  public void setName(String name) {
    set("name", name);
  }

  public String getSettings() {
    return (String)get("settings");
  }

  public void setSettings(String settings) {
    set("settings", settings);
  }

  /**
   * List.remove uses equals, so this removes the first template in the group with the same type
   * and name, which need not be this instance.
   */
  public void delete() {
    synchronized (typeMap) {
      List<ComponentTemplate> list = typeMap.get(getType());
      if (!Util.isEmpty(list))
        list.remove(this);
    }
  }

  /**
   * Maps a type to its templates in insertion order and serves as its own lock.
   */
  private static Map<String, List<ComponentTemplate>> typeMap = new HashMap<String, List<ComponentTemplate>>();

  public static void read() {
    // The registry is cleared first, so a missing or empty file leaves no templates.
    clear();

    File file = Workspace.findFile("cmp_templates");
    if (file == null || !file.exists()) {
      return;
    }

    String data = Util.readFile(file);
    if (Util.isEmpty(data)) return;
    try {
      // The whole array is parsed before the lock is taken, so a parse error leaves the registry
      // empty rather than half filled.
      List<ComponentTemplate> finalList = new ArrayList<ComponentTemplate>();

      JSONArray arr = new JSONArray(data);
      for (JSONObject obj : arr.<JSONObject>asObjList())
        finalList.add(new ComponentTemplate(obj));

      synchronized (typeMap) {
        typeMap.clear();
        for (ComponentTemplate ct : finalList) {
          List<ComponentTemplate> list = typeMap.get(ct.getType());
          if (list == null) {
            list = new ArrayList<>();
            typeMap.put(ct.getType(), list);
          }
          // A repeat of the same type and name is dropped, and the first one read is kept.
          if (!list.contains(ct)) list.add(ct);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static ComponentTemplate find(String type, String name) {
    // Searches a copy of the group, so no lock is held while names are compared; it returns the
    // first match or null.
    for (ComponentTemplate ct : getAll(type))
      if (Util.compare(ct.getName(), name))
        return ct;
    return null;
  }

  public static void setAll(String type, List templates) {
    synchronized (typeMap) {
      // Stores the caller's list itself, so later register and delete calls change that list.
      typeMap.put(type, templates);
    }
  }

  public static void saveAll() {
    Util.compareAndWrite(new File(Workspace.findDir("cmp_templates"), "cmp_templates.json"), write());
  }

  public static void saveAll(File dir) {
    Util.writeFile(new File(dir, "cmp_templates.json"), write());
  }

  /**
   * Groups are concatenated in HashMap key order, which is not defined, so the order of types in
   * the file can vary between saves.
   */
  private static String write() {
    List list = Util.list();
    synchronized (typeMap) {
      for (String key : typeMap.keySet()) {
        List<ComponentTemplate> group  = typeMap.get(key);
        if (group == null) continue;
        list.addAll(group);
      }
    }
    return new JsonListWriter().write(list);
  }

  public static void export(ComponentTemplate template, File f) {
    Util.writeFile(f, template.toJSON());
  }
  
  public static void register(ComponentTemplate t) {
    if (t == null) return;
    // Returns early only when this exact instance is already registered; an equal but distinct
    // template goes on to replace the old one.
    if (find(t.getType(), t.getName()) == t) return;   // already contains

    synchronized(typeMap) {
      // The new template replaces an equal old one but moves to the end, so a group [A, B] with a
      // new A' becomes [B, A'].
      if(typeMap.containsKey(t.getType())) {
        List<ComponentTemplate> list = typeMap.get(t.getType());
        if (!Util.isEmpty(list))
          list.remove(t);
      }

      List<ComponentTemplate> list = typeMap.get(t.getType());
      if(list == null) {
        list = new ArrayList<ComponentTemplate>();
        typeMap.put(t.getType(), list);
      }

      list.add(t);
    }
  }
  
  public static void clear() {
    synchronized (typeMap) {
      typeMap.clear();
    }
  }

  public static List<ComponentTemplate> getAll(String type) {
    synchronized (typeMap) {
      List list = typeMap.get(type);
      // The copy lets callers iterate without holding the lock; a type with no templates gets the
      // shared immutable empty list.
      return Util.isEmpty(list) ? Collections.EMPTY_LIST : new ArrayList<ComponentTemplate>(list);
    }
  }

  public ComponentTemplate clone() {
    return (ComponentTemplate) super.clone();
  }

  public boolean equals(Object o) {
    if (o == null) return false;
    if (!(o instanceof ComponentTemplate)) return false;
    ComponentTemplate comp = (ComponentTemplate) o;
    return getType().equals(comp.getType()) && getName().equals(comp.getName());
  }

  public String toString() {
    return "ComponentTemplate type: " + getType() + " name: " + getName();
  }

  /**
   * One definition instance is shared by every template.
   */
  private static Settings.Definition def = new ComponentTemplateDefinition();
  protected Settings.Definition getDefinition() {
    return def;
  }
}
