/*
 * Tests drawing-component templates, kept by type such as LINE and FIB in cmp_templates.json.
 * Covered are loading at start with a repeated name dropped, adding, deleting, saving and
 * re-reading, and exporting one template as a JSON object. The second test shows that registering
 * a template equal to an existing one replaces it and moves it to the end of its type's list. It
 * clears the in-memory store first, so the first test's templates do not count.
 */
package com.melsanex.platform;

import com.melsanex.platform.databean.ComponentTemplate;
import com.melsanex.platform.databean.Workspace;


import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ComponentTemplateTest
{
  static File dir;

  @BeforeAll
  static void openWorkspace() throws Exception
  {
    System.setProperty("workspace.dir", Files.createTempDirectory("ws").toString());
    PlatformApp.openDatabase(Workspace.open());
    dir = Workspace.getWorkspacesDir();
  }

  @Test
  void templatesAreLoadedListedFoundSavedRemovedAndExported() throws Exception
  {
    File file = new File(dir, "cmp_templates.json");
    // Two LINE templates are named Red. The first one read is kept, with its red color setting.
    Files.writeString(file.toPath(), "[{\"type\":\"LINE\",\"name\":\"Red\",\"settings\":\"{\\\"color\\\":\\\"#ff0000\\\"}\"},"
        + "{\"type\":\"LINE\",\"name\":\"Red\",\"settings\":\"{}\"},{\"type\":\"FIB\",\"name\":\"Gold\"}]");
    PlatformApp.loadWorkspace();
    assertEquals(1, ComponentTemplate.getAll("LINE").size(), "a name read twice is kept once");
    assertEquals("{\"color\":\"#ff0000\"}", ComponentTemplate.find("LINE", "Red").getSettings());

    ComponentTemplate blue = new ComponentTemplate("LINE", "Blue");
    blue.setSettings("{\"color\":\"#0000ff\"}");
    ComponentTemplate.register(blue);
    // delete removes Gold from the store, so the saved file has no FIB template.
    ComponentTemplate.find("FIB", "Gold").delete();
    ComponentTemplate.saveAll();

    // Reading the saved file back keeps registration order, Red then Blue.
    ComponentTemplate.read();
    List<ComponentTemplate> lines = ComponentTemplate.getAll("LINE");
    assertEquals(List.of("Red", "Blue"), lines.stream().map(ComponentTemplate::getName).toList());
    assertTrue(ComponentTemplate.getAll("FIB").isEmpty());

    File out = new File(dir, "blue.json");
    ComponentTemplate.export(ComponentTemplate.find("LINE", "Blue"), out);
    // The export file holds one JSON object, which the JSONObject constructor turns back into an
    // equal template.
    ComponentTemplate copy = new ComponentTemplate(new JSONObject(Files.readString(out.toPath())));
    assertEquals(blue, copy);
    assertEquals(blue.getSettings(), copy.getSettings());
  }

  @Test
  void registeringAnEqualTemplateReplacesIt()
  {
    ComponentTemplate.clear();
    ComponentTemplate a = new ComponentTemplate("LINE", "A");
    ComponentTemplate.register(a);
    ComponentTemplate.register(new ComponentTemplate("LINE", "B"));
    ComponentTemplate a2 = new ComponentTemplate("LINE", "A");
    // a2 has the same type and name as a. It replaces a, so two templates remain: B, then a2.
    ComponentTemplate.register(a2);
    List<ComponentTemplate> all = ComponentTemplate.getAll("LINE");
    assertEquals(2, all.size());
    assertSame(a2, all.get(1), "the new one goes to the end");
  }
}
