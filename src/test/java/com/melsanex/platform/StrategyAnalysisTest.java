/*
 * Tests saving, listing and renaming strategy analyses through their JavaFX windows, against a
 * temporary workspace. The shared setup opens the workspace database, starts the JavaFX toolkit
 * and registers a study maker under "SMA_CROSS". The analysis helper relies on that maker to build
 * each analysis's strategy. Each test works the window controls on the FX thread through
 * UIUtil.runAndWait, finding them by type in the scene graph. Afterwards it checks what was stored
 * by loading the analysis by name, reading its JSON file, or looking for files in the
 * "strategy_analysis" folder.
 */
package com.melsanex.platform;

import com.melsanex.platform.databean.StrategyAnalysis;
import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.databean.Workspace;

import app.drawing.StudyModel;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums.Optimizer;
import com.melsanex.platform.sdk.common.desc.SettingsDescriptor;
import com.melsanex.platform.sdk.study.Study;
import com.melsanex.platform.ui.strategy_analysis.BTSettingsWizard;
import com.melsanex.platform.ui.strategy_analysis.RenameStrategyAnalysisDialog;
import com.melsanex.platform.ui.console.ConsoleWindow;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import study.StudyFactory;

import static org.junit.jupiter.api.Assertions.*;

class StrategyAnalysisTest
{
  /**
   * The order matters. The workspace.dir property is set before Workspace.open so the database is
   * made in the temporary folder. The maker is registered before any test calls analysis(), which
   * asks StudyFactory for "SMA_CROSS".
   */
  @BeforeAll
  static void start() throws Exception
  {
    System.setProperty("workspace.dir", Files.createTempDirectory("ws").toString());
    PlatformApp.openDatabase(Workspace.open());
    Platform.startup(() -> {});
    StudyFactory.register(new StudyInfo("SMA_CROSS", true, true).withMaker(() -> {
      Study s = new Study(new SettingsDescriptor());
      s.setLabel("SMA Cross");
      return s;
    }));
  }

  /**
   * Builds an unsaved analysis whose model names the study id "SMA_CROSS". Its strategy comes from
   * StudyFactory using the model's study info, so this only works after start() has registered
   * that id.
   */
  static StrategyAnalysis analysis(String name)
  {
    StudyModel m = new StudyModel();
    m.setStudyId("SMA_CROSS");
    StrategyAnalysis a = new StrategyAnalysis();
    a.setName(name);
    a.setModel(m);
    a.setStrategy(StudyFactory.createStudy(m.getStudyInfo()));
    return a;
  }

  /**
   * lookupAll("*") matches every node under root, root included, and the filter and cast keep
   * those of the given type. The tests pick spinners and text fields by position, so they rely on
   * the order in which lookupAll returns nodes.
   */
  static <T extends Node> List<T> nodes(Node root, Class<T> type)
  {
    return root.lookupAll("*").stream().filter(type::isInstance).map(type::cast).toList();
  }

  @Test
  void optimiserSettingsEditedInTheWizardAreStoredAndTheAnalysisLoadsAgain() throws Exception
  {
    StrategyAnalysis a = analysis("Trend");
    UIUtil.runAndWait(() -> {
      BTSettingsWizard w = new BTSettingsWizard(a);
      Node root = w.getScene().getRoot();
      // The optimiser box is found by its current value being an Optimizer, not by its position
      // among the combo boxes.
      ComboBox optimizer = nodes(root, ComboBox.class).stream().filter(c -> c.getValue() instanceof Optimizer).findFirst().get();
      optimizer.setValue(Optimizer.GENETIC);
      // The spinners are looked up again after the change because choosing GENETIC is expected to
      // add its rows, making seven in all.
      List<Spinner> spinners = nodes(w.getScene().getRoot(), Spinner.class);
      assertEquals(7, spinners.size(), "the genetic rows show");
      // By the checks below, spinner 1 holds the population size and spinner 4 the crossover
      // probability. One increment takes the probability to 0.55, a step of 0.05.
      spinners.get(1).getValueFactory().setValue(40);
      spinners.get(4).increment();
      // finish is expected to save the analysis under its name, since everything after this point
      // reads it back from storage.
      w.finish();
    });
    assertTrue(StrategyAnalysis.getNames().contains("Trend"));
    StrategyAnalysis loaded = StrategyAnalysis.load("Trend");
    // The first load must build a new object from the stored data, not hand back the one edited in
    // the wizard. A second load then returns that same loaded object.
    assertNotSame(a, loaded);
    assertEquals(Optimizer.GENETIC, loaded.getOptimizeSettings().getOptimizer());
    assertEquals(40, loaded.getOptimizeSettings().getPopulationSize());
    assertEquals(.55, loaded.getOptimizeSettings().getCrossOverProbability(), 1e-9, "a probability steps by 0.05");
    assertEquals("SMA Cross", loaded.getStrategy().getLabel());
    assertSame(loaded, StrategyAnalysis.load("Trend"), "a loaded analysis is shared");
  }

  @Test
  void theConsoleListsEachSavedAnalysisWithItsOptimizerSettingsAndRename() throws Exception
  {
    // Saved before the console is built so that the console's menu lists it.
    analysis("Listed").save();
    UIUtil.runAndWait(() -> {
      ConsoleWindow console = new ConsoleWindow();
      // The console's first child is taken to be its menu bar.
      MenuBar bar = (MenuBar) console.getContent().getChildren().get(0);
      Menu analyses = bar.getMenus().stream().filter(m -> "Strategy Analyses".equals(m.getText())).findFirst().get();
      Menu listed = (Menu) analyses.getItems().stream().filter(i -> "Listed".equals(i.getText())).findFirst().get();
      // In each analysis's submenu, item 1 opens the settings wizard for that analysis and item 0
      // opens the rename dialog.
      listed.getItems().get(1).fire();
      BTSettingsWizard w = (BTSettingsWizard) Window.getWindows().stream().filter(BTSettingsWizard.class::isInstance).findFirst().get();
      assertSame(StrategyAnalysis.load("Listed"), w.getAnalysis());
      // The first spinner holds the maximum number of results, checked against the file at the
      // end.
      nodes(w.getScene().getRoot(), Spinner.class).get(0).getValueFactory().setValue(25);
      w.finish();
      listed.getItems().get(0).fire();
      assertTrue(Window.getWindows().stream().anyMatch(RenameStrategyAnalysisDialog.class::isInstance));
      console.close();
    });
    // Parses the saved JSON file directly rather than calling load, so the check does not depend
    // on an analysis already held in memory.
    assertEquals(25, new StrategyAnalysis("Listed", 0, Files.readString(new File(new File(Workspace.getWorkspacesDir(), "strategy_analysis"), "Listed.json").toPath())).getOptimizeSettings().getMaxResults());
  }

  @Test
  void theRenameDialogRefusesAnEmptyOrTakenName() throws Exception
  {
    analysis("Alpha").save();
    analysis("Beta").save();
    // Loaded before the rename so the test can check that this same instance takes the new name.
    StrategyAnalysis alpha = StrategyAnalysis.load("Alpha");
    UIUtil.runAndWait(() -> {
      RenameStrategyAnalysisDialog d = new RenameStrategyAnalysisDialog("Alpha");
      Node root = d.getScene().getRoot();
      TextField field = nodes(root, TextField.class).get(0);
      Button ok = nodes(root, Button.class).stream().filter(Button::isDefaultButton).findFirst().get();
      // The OK button is the default button. It stays enabled for the current name, but is
      // disabled for a name another analysis uses or for one that is blank after trimming.
      assertFalse(ok.isDisabled(), "keeping the name is allowed");
      field.setText("Beta");
      assertTrue(ok.isDisabled(), "taken");
      field.setText("  ");
      assertTrue(ok.isDisabled(), "empty");
      // The surrounding spaces are trimmed, so the file is renamed to Gamma.json and Alpha.json no
      // longer exists.
      field.setText(" Gamma ");
      assertFalse(ok.isDisabled());
      ok.fire();
    });
    File dir = new File(Workspace.getWorkspacesDir(), "strategy_analysis");
    assertTrue(new File(dir, "Gamma.json").exists());
    assertFalse(new File(dir, "Alpha.json").exists());
    assertEquals("Gamma", alpha.getName());
  }
}
