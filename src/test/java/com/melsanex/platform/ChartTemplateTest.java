/*
 * Tests the chart-template store in a new workspace. The first test writes templates.json by hand,
 * reads it with ChartTemplate.read, and then finds, removes, saves, exports and re-reads
 * templates. The second test reads the legacy templates.xml. Both tests share one directory, so
 * the second deletes templates.json first to leave only the XML.
 */
package com.melsanex.platform;

import com.melsanex.common.MWException;
import com.melsanex.platform.databean.ChartTemplate;
import com.melsanex.platform.databean.Workspace;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ChartTemplateTest
{
  static File dir;

  @BeforeAll
  static void start() throws Exception
  {
    System.setProperty("workspace.dir", Files.createTempDirectory("ws").toString());
    PlatformApp.openDatabase(Workspace.open());
    dir = Workspace.getWorkspacesDir();
  }

  @Test
  void templatesAreReadFoundRemovedSavedAndExported() throws Exception
  {
    // settings is a JSON text stored as a JSON string, so it is escaped twice here. getSettings
    // returns it with one level of escaping removed.
    Files.writeString(new File(dir, "templates.json").toPath(),
        "[{\"name\":\"Day\",\"default\":true,\"studies\":\"[]\",\"settings\":\"{\\\"grid\\\":true}\"},{\"name\":\"Swing\",\"studies\":\"[]\"}]");
    ChartTemplate.read();
    ChartTemplate day = ChartTemplate.find("Day");
    assertTrue(day.isDefault());
    assertEquals("{\"grid\":true}", day.getSettings());
    // find still returns templates that getAll leaves out.
    assertTrue(ChartTemplate.getAll().isEmpty(), "the licence refuses template access, so none are listed");

    // Two templates are already loaded, and a third is refused with MWException.
    assertThrows(MWException.class, () -> ChartTemplate.register(new ChartTemplate("Third")), "two templates without a licence");
    ChartTemplate.remove("Swing");
    assertNull(ChartTemplate.find("Swing"));
    ChartTemplate.saveAll();
    String saved = Files.readString(new File(dir, "templates.json").toPath());
    assertTrue(saved.contains("Day") && !saved.contains("Swing"));

    File out = new File(dir, "day.tpl");
    ChartTemplate.export(day, out);
    ChartTemplate back = ChartTemplate.readTemplate(out);
    assertEquals(day, back);
    // The settings are compared apart from the equality check on the template.
    assertEquals(day.getSettings(), back.getSettings());
  }

  @Test
  void legacyXmlTemplatesAreRead() throws Exception
  {
    new File(dir, "templates.json").delete();
    // The template body is escaped XML text, and getData returns it unescaped as <graphs/>.
    Files.writeString(new File(dir, "templates.xml").toPath(),
        "<templates><template_wrapper name=\"Old\">&lt;graphs/&gt;</template_wrapper><template_wrapper name=\"Empty\"/></templates>");
    ChartTemplate.read();
    assertEquals("<graphs/>", ChartTemplate.find("Old").getData());
    assertNull(ChartTemplate.find("Empty"), "a template without data is skipped");
  }
}
