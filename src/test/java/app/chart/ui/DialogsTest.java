/*
 * Drives the chart's settings dialogs on the JavaFX application thread against a chart opened in a
 * temporary workspace. Each test then checks the edited drawing model, the global settings or the
 * stored bars. start sets up the workspace, the toolkit and the shared ES chart once. fx hands
 * each block of UI work to the FX thread and blocks until it returns. find, labeled and fieldAfter
 * locate controls in the scene graph by type, predicate, label text or position in a row. Most
 * tests open a dialog, change a control, call commitChanges and close inside fx, then assert on
 * the model back on the test thread.
 */
package app.chart.ui;

import static org.junit.jupiter.api.Assertions.*;

import app.config.RangeSettings;
import app.drawing.CrossLineModel;
import app.drawing.FibChannel;
import app.drawing.PriceRangeSettings;
import app.studies.settings.StudySettingsPage;
import app.studies.settings.VisibilityTab;
import app.toolbar.ToolbarSettingsDialog;
import app.commentary.CommentSettings;

import bars.BaseBar;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.databean.ComponentTemplate;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.BarDataRequest;
import com.melsanex.platform.service.DataStartLookup;
import com.melsanex.platform.ui.draw.DrawingPanel;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;
import com.melsanex.platform.ui.draw.component.ModelComponent;

import config.ConfigDialog;
import config.ConfigPage;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each settings dialog, opened as the chart opens it, changes what it edits. */
class DialogsTest
{
  /**
   * Shared chart that tests without a chart of their own change in place, so bar width edits from
   * one test stay visible to the next.
   */
  static DrawingPanel panel;
  /**
   * The panel's graph, passed to each drawing's createFigure so that the figure and its settings
   * dialog belong to this chart.
   */
  static Graph graph;
  /**
   * Futures instrument used for the shared chart and for the bar edit test.
   */
  static MWInstrument es;

  /**
   * Runs once per class because Platform.startup throws if it is called a second time in the same
   * JVM.
   */
  @BeforeAll
  static void start() throws Exception
  {
    // Must be set before Workspace.open so that the workspace, and any settings or templates the
    // tests save, go to a fresh temporary directory.
    System.setProperty("workspace.dir", Files.createTempDirectory("ws9").toString());
    Workspace.open();
    Platform.startup(() -> {});
    // Without this, closing the last dialog in one test could end the FX runtime, and every later
    // fx call would wait until its timeout.
    Platform.setImplicitExit(false);
    es = new MWInstrument("ES", Enums.InstrumentType.FUTURE, "CME", "USD");
    // The panel and its controls are created on the FX thread because start itself runs on the
    // JUnit thread.
    fx(() -> {
      panel = new DrawingPanel(es, BarSize.getBarSize(15));
      graph = panel.getGraph();
      return null;
    });
  }

  /**
   * Queues c with runLater and blocks the caller on a future. A Throwable from c, including a
   * failed assertion inside the block, completes the future exceptionally, so get rethrows it
   * wrapped and the test fails instead of hanging. It must not be called from the FX thread
   * itself, because the queued task could only run after get had already timed out.
   */
  static <T> T fx(Callable<T> c) throws Exception
  {
    CompletableFuture<T> f = new CompletableFuture<>();
    Platform.runLater(() -> { try { f.complete(c.call()); } catch (Throwable t) { f.completeExceptionally(t); } });
    // A block that never completes fails with a TimeoutException after 20 seconds instead of
    // stalling the run.
    return f.get(20, TimeUnit.SECONDS);
  }

  /**
   * Depth-first pre-order search that returns the first match, checking root before its children
   * and the children in list order, or null when nothing matches. It only descends through Parent
   * children, so menu items of a MenuButton, which are not nodes, are never reached.
   */
  static <T extends Node> T find(Node root, Class<T> type, Predicate<T> p)
  {
    // The type check comes before the cast so that the predicate only ever sees a node of type T.
    if (type.isInstance(root) && p.test(type.cast(root))) return type.cast(root);
    if (root instanceof Parent parent)
      for (Node n : parent.getChildrenUnmodifiable())
      {
        T t = find(n, type, p);
        if (t != null) return t;
      }
    return null;
  }

  /**
   * Exact, case-sensitive text match, with text as the receiver so a control with null text simply
   * doesn't match. type must be a Labeled subclass, or the cast throws on the first node of that
   * type.
   */
  static <T extends Node> T labeled(Node root, Class<T> type, String text) { return find(root, type, n -> text.equals(((Labeled) n).getText())); }

  /** The control in the row of the label. */
  static Node fieldAfter(Node root, String label)
  {
    // Assumes the layout puts each control directly after its label in the same parent. A missing
    // label throws a NullPointerException at getParent, and a label with no following sibling
    // throws IndexOutOfBoundsException.
    Node l = labeled(root, javafx.scene.control.Label.class, label);
    List<Node> row = l.getParent().getChildrenUnmodifiable();
    return row.get(row.indexOf(l) + 1);
  }

  /** The dialog the drawing's settings action opens, shown, with its first page built. */
  static StudySettingsPage open(ModelComponent figure) throws Exception
  {
    // createStateHandler and show run together on the FX thread, so the dialog is on screen before
    // any test looks up its controls.
    return fx(() -> {
      StudySettingsPage d = figure.createStateHandler();
      d.show();
      return d;
    });
  }

  @Test
  void rangeDialogChangesTheDrawingWhichKeepsItInJson() throws Exception
  {
    // The two points are given as time and value, as the model tests' assertions show.
    RangeSettings range = new RangeSettings(new HitResult(0, 10), new HitResult(60000, 12));
    StudySettingsPage d = open((ModelComponent) range.createFigure(graph));
    fx(() -> {
      // Inside fx, a failing assertion stops the block and comes back to the test through the
      // future.
      assertEquals(2, d.getPages().size(), "general and visibility tabs");
      labeled(d.getPages().get(0), CheckBox.class, "Show angle").setSelected(true);
      // The model is only checked after commitChanges, so these tests rely on commit, not on
      // close, to write the edited controls into the drawing.
      d.commitChanges();
      d.close();
      return null;
    });
    assertTrue(range.isShowAngle());
    RangeSettings back = new RangeSettings();
    // A fresh object loaded from the serialized text keeps the flag only if toJSON writes it and
    // fromJSON reads it.
    back.fromJSON(new JSONObject(range.toJSON()));
    assertTrue(back.isShowAngle());
  }

  @Test
  void licensedTabIsLeftOutAndVisibilityFollowsTheBarSize() throws Exception
  {
    PriceRangeSettings pr = new PriceRangeSettings(new HitResult(0, 10), new HitResult(60000, 8));
    StudySettingsPage d = open((ModelComponent) pr.createFigure(graph));
    fx(() -> {
      // This drawing's dialog has a single page, and it is the visibility tab, as the cast on the
      // next line requires.
      assertEquals(1, d.getPages().size());
      VisibilityTab tab = (VisibilityTab) d.getPages().get(0);
      labeled(tab, RadioButton.class, "Visible on current bar size only").setSelected(true);
      d.commitChanges();
      d.close();
      return null;
    });
    assertTrue(pr.isCurrentBarSize());
    // Choosing "current bar size only" is expected to become a first visibility expression whose
    // operation is EQUALS.
    assertEquals(Enums.Visibility.EQUALS, ((com.melsanex.platform.databean.VisibilityExpression) pr.getVisibilityExpressions().get(0)).getOperation());
  }

  @Test
  void commentTextIsWrittenToTheComment() throws Exception
  {
    CommentSettings c = new CommentSettings(new HitResult(0, 10), new HitResult(60000, 12));
    StudySettingsPage d = open((ModelComponent) c.createFigure(graph));
    fx(() -> {
      // The first TextArea on the page is taken, whatever its position, since the predicate
      // accepts any.
      find(d.getPages().get(0), TextArea.class, t -> true).setText("breakout");
      d.commitChanges();
      d.close();
      return null;
    });
    assertEquals("breakout", c.getComment().getText());
  }

  @Test
  void ratioDialogCopiesThePresetWhenTheDisplayChanges() throws Exception
  {
    FibChannel ch = new FibChannel(new HitResult(0, 10), new HitResult(60000, 10), new HitResult(0, 5), new HitResult(60000, 5));
    // Turning on retracement loads the preset levels, which the model tests count as seven.
    ch.setRetracement(true);
    StudySettingsPage d = open((ModelComponent) ch.createFigure(graph));
    fx(() -> {
      labeled(d.getPages().get(0), CheckBox.class, "Show prices").setSelected(false);
      d.commitChanges();
      d.close();
      return null;
    });
    assertFalse(ch.isShowPrice());
    // Unticking Show prices is expected to detach the drawing from the preset while keeping its
    // seven levels as a copy.
    assertFalse(ch.isPresetActive());
    assertEquals(7, ch.getRatios().size());
  }

  @Test
  void ratioLevelTypedAsNoNumberKeepsTheLastGoodValue() throws Exception
  {
    FibChannel ch = new FibChannel(new HitResult(0, 10), new HitResult(60000, 10), new HitResult(0, 5), new HitResult(60000, 5));
    ch.setRetracement(true);
    StudySettingsPage d = open((ModelComponent) ch.createFigure(graph));
    fx(() -> {
      // The inner find is scoped to the first RatioLinesPanel, so the spinner found is that
      // panel's first level and not some other spinner on the page.
      Spinner<Double> level = find(find(d.getPages().get(0), RatioLinesPanel.class, p -> true), Spinner.class, s -> true);
      double before = level.getValue();
      level.getEditor().setText("abc");
      // The text "abc" does not parse, so the value stays at before, and the editor is rewritten
      // to before formatted by ConfigPage.DECIMALS instead of keeping the bad text.
      level.commitValue();
      assertEquals(before, level.getValue());
      assertEquals(ConfigPage.DECIMALS.toString(before), level.getEditor().getText());
      d.close();
      return null;
    });
  }

  @Test
  void guidePropertiesEditTheLineAndSaveItAsTheDefault() throws Exception
  {
    CrossLineModel guide = new CrossLineModel(new HitResult(0, 10));
    StudySettingsPage d = open((ModelComponent) guide.createFigure(graph));
    fx(() -> {
      Spinner width = find(d.getPages().get(0), Spinner.class, s -> true);
      // The first spinner on the page is taken as the line width. The Double 3.0 typed here is
      // expected to be stored as the Float 3f.
      width.getValueFactory().setValue(3.0);
      d.commitChanges();
      // The first item of the dialog's first MenuButton saves the committed line as the default,
      // which the second assertion below checks through GlobalSettings.
      find(d.getScene().getRoot(), javafx.scene.control.MenuButton.class, m -> true).getItems().get(0).fire();
      d.close();
      return null;
    });
    // The expected value is a Float because assertEquals compares boxed objects here, so a Double
    // 3.0 would not be equal.
    assertEquals(3f, guide.get("width"));
    assertEquals(3f, GlobalSettings.getGuideSettings().get("width"));
  }

  @Test
  void savedTemplateIsAppliedToANewDrawingKeepingItsPoints() throws Exception
  {
    RangeSettings range = new RangeSettings(new HitResult(0, 10), new HitResult(60000, 12));
    range.setShowAngle(true);
    var fig = (com.melsanex.platform.ui.draw.component.DrawingComponent) range.createFigure(graph);
    fx(() -> {
      // The null second argument is accepted by this dialog when it is opened directly like this.
      SaveTemplateDialog d = new SaveTemplateDialog(fig, null);
      d.show();
      find(d.getScene().getRoot(), TextField.class, t -> true).setText("Steep");
      // Saving adds a template under the drawing kind "range" with the typed name, which
      // ComponentTemplate.find looks up by those two keys.
      labeled(d.getScene().getRoot(), Button.class, "Save As").fire();
      return null;
    });
    assertNotNull(ComponentTemplate.find("range", "Steep"));
    RangeSettings other = new RangeSettings(new HitResult(5, 1), new HitResult(7, 2));
    // The name joins the kind and the template name with a colon.
    other.readFromDefaults("range:Steep", graph);
    assertTrue(other.isShowAngle());
    // The template brings the angle flag but not the points, so START keeps its own value 1, not
    // the source drawing's 10.
    assertEquals(1, other.getCoordinate(Enums.Coordinate.START).getValue());
  }

  @Test
  void chartSettingsChangeTheChart() throws Exception
  {
    fx(() -> {
      ChartSettingsDialog d = new ChartSettingsDialog(panel);
      d.show();
      ConfigPage general = d.getPages().get(0);
      Spinner barWidth = (Spinner) fieldAfter(general, "Bar width");
      // The integer 11 is expected to reach the chart's bar data source unchanged once the dialog
      // commits.
      barWidth.getValueFactory().setValue(11);
      d.commitChanges();
      d.close();
      return null;
    });
    assertEquals(11, panel.getBarDataSource().getBarWidth());
  }

  @Test
  void barSizeTypeSwitchedAwayAndBackKeepsTheChartsInterval() throws Exception
  {
    // This test builds its own chart at bar size 120 so that the shared panel keeps its bar size.
    DrawingPanel chart = fx(() -> new DrawingPanel(es, BarSize.getBarSize(120)));
    fx(() -> {
      ChartSettingsDialog d = new ChartSettingsDialog(chart);
      d.show();
      ConfigPage bars = d.getPages().get(1);
      // Pages after the first are only built on demand, so this creates the controls that
      // fieldAfter looks up next.
      bars.ensureBuilt();
      ((ComboBox) fieldAfter(bars, "Interval type")).setValue(com.melsanex.platform.sdk.common.Enums.IntervalType.DAY);
      // With the interval type set to DAY, switching the size type to TICK and back to LINEAR must
      // restore the chart's own interval. The chart's 120 comes back as HOUR with interval 2, not
      // as the DAY chosen before the switch.
      ComboBox sizeType = (ComboBox) fieldAfter(bars, "Bar size");
      sizeType.setValue(com.melsanex.platform.sdk.common.Enums.BarSizeType.TICK);
      sizeType.setValue(com.melsanex.platform.sdk.common.Enums.BarSizeType.LINEAR);
      assertEquals(com.melsanex.platform.sdk.common.Enums.IntervalType.HOUR, ((ComboBox) fieldAfter(bars, "Interval type")).getValue());
      assertEquals(2, ((Spinner) fieldAfter(bars, "Interval")).getValue());
      d.close();
      return null;
    });
  }

  @Test
  void barCountChangeReloadsTheBars() throws Exception
  {
    // a stock with a day of five-minute bars in a data file
    java.util.TimeZone ny = java.util.TimeZone.getTimeZone("America/New_York");
    // The same trading hours are set for every day of the week, so the session is open whichever
    // day "yesterday" falls on.
    com.melsanex.platform.databean.TradingHours hours = new com.melsanex.platform.databean.TradingHours(ny);
    for (com.melsanex.common.Enums.DayOfWeek d : com.melsanex.common.Enums.DayOfWeek.values())
      hours.setHours(d, new com.melsanex.platform.databean.DailyHours(34200000L, 57600000L), null);
    com.melsanex.platform.databean.TradingHours.register("US9", hours);
    MWInstrument stock = new MWInstrument("ACME9", Enums.InstrumentType.STOCK, "NYSE", "USD");
    stock.setTradingHoursID("US9");
    stock.setTimeZone(ny);
    java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd,HH:mm");
    f.setTimeZone(ny);
    StringBuilder csv = new StringBuilder("Date,Time,Open,High,Low,Close,Volume\n");
    // Midnight New York time of yesterday, so the file holds a full day of bars before today.
    long day = com.melsanex.common.Util.getMidnight(System.currentTimeMillis(), ny) - 86400000L;
    // Steps of 300,000 ms over the 23,400,000 ms between the two offsets give 78 five-minute rows,
    // all with the same prices and volume.
    for (long t = day + 34200000L; t < day + 57600000L; t += 300000L)
      csv.append(f.format(t)).append(",100,101,99,100.5,10\n");
    java.io.File file = Files.createTempFile("acme9", ".csv").toFile();
    Files.writeString(file.toPath(), csv);
    com.melsanex.platform.service.DisableAction src = new com.melsanex.platform.service.DisableAction(file.getPath(), 0);
    // The file is registered as a source for the stock through DataStartLookup, with an interval
    // of 5 to match the rows' spacing.
    src.setInterval(5);
    DataStartLookup.addSourceFile(stock, src);
    DrawingPanel chart = fx(() -> new DrawingPanel(stock, BarSize.getBarSize(15)));
    // Loading runs in the background, so waitForBars polls until the bars are there before the
    // dialog is opened.
    chart.load();
    waitForBars(chart);

    // the untouched display share shows as 75 %; a new minimum bar count reloads the bars
    fx(() -> {
      ChartSettingsDialog d = new ChartSettingsDialog(chart);
      d.show();
      ConfigPage general = d.getPages().get(0);
      // The "Display bars" row holds a container, so its spinner is searched inside it. An
      // unchanged share of 0.75 is shown as 75.
      assertEquals(75, find(fieldAfter(general, "Display bars"), Spinner.class, x -> true).getValue());
      ((Spinner) fieldAfter(general, "Min bars")).getValueFactory().setValue(5);
      // Committing the new minimum bar count must change it to 5 and leave the display share at
      // 0.75, which is 75 % untouched.
      d.commitChanges();
      d.close();
      return null;
    });
    assertEquals(5, chart.getBarDataSource().getMinBars());
    assertEquals(0.75, chart.getBarDataSource().getDisplayBars(), 1e-9);
    // The commit starts a reload, so the test waits again until the chart has bars.
    waitForBars(chart);
  }

  /**
   * Polls every 100 ms for at most 100 rounds, about ten seconds, until the chart is not loading
   * and has bars, then fails if it still has none.
   */
  static void waitForBars(DrawingPanel chart) throws InterruptedException
  {
    for (int i = 0; i < 100 && (chart.isLoading() || chart.getDataManager().getBars().isEmpty()); i++) Thread.sleep(100);
    assertFalse(chart.getDataManager().getBars().isEmpty(), "the chart has its bars");
  }

  @Test
  void toolbarItemsAddedAreSavedAndReadBack() throws Exception
  {
    // Loads the saved configuration first so that the dialog starts from the workspace's own
    // toolbar settings.
    GlobalSettings.loadConfig();
    Object added = fx(() -> {
      ToolbarSettingsDialog d = new ToolbarSettingsDialog();
      d.show();
      ConfigPage page = d.getPages().get(0);
      ComboBox loc = find(page, ComboBox.class, c -> true);
      // The location is selected by the page's own string for the top toolbar, so the match does
      // not depend on the display language.
      loc.setValue(page.getString("TB_TOP"));
      labeled(page, CheckBox.class, "Enabled").setSelected(true);
      // The available-items list is told apart from other lists by holding AllowedItem entries,
      // and it must not be empty for get(0) to work.
      ListView available = find(page, ListView.class, l -> !l.getItems().isEmpty() && l.getItems().get(0) instanceof model.AllowedItem);
      Object item = available.getItems().get(0);
      available.getSelectionModel().select(item);
      // Firing the button found by its one-character text is what adds the selected item, as the
      // assertion after commit checks.
      find(page, Button.class, b -> "\u25B6".equals(b.getText())).fire();
      d.commitChanges();
      d.close();
      return item;
    });
    assertTrue(GlobalSettings.getTopToolbarActions().contains(added));
    // Clearing the in-memory list before loadConfig shows that the item comes back from the saved
    // configuration and not from memory.
    GlobalSettings.setTopToolbarActions(new ArrayList());
    GlobalSettings.loadConfig();
    assertTrue(GlobalSettings.getTopToolbarActions().contains(added));
  }

  @Test
  void aClearedNumberKeepsItsLastValue() throws Exception
  {
    fx(() -> {
      ChartSettingsDialog d = new ChartSettingsDialog(panel);
      d.show();
      Spinner barWidth = (Spinner) fieldAfter(d.getPages().get(0), "Bar width");
      barWidth.getValueFactory().setValue(9);
      // Clearing the editor and committing must keep the last good value 9 instead of failing or
      // going to zero.
      barWidth.getEditor().setText("");
      barWidth.commitValue();
      assertEquals(9, barWidth.getValue());
      d.close();
      // The price spinner from BaseDialog gets the same check: an empty edit keeps its starting
      // value of 1.5.
      Spinner<Double> price = new controls.BaseDialog().createPriceSpinner(null, 1.5);
      price.getEditor().setText("");
      price.commitValue();
      assertEquals(1.5, price.getValue());
      return null;
    });
  }

  @Test
  void barEditIsSavedAndAnInvalidOneRefused() throws Exception
  {
    // A bar at bar size 1 starting at time 60000. The test treats the spinner showing 9 as the
    // low, as the final getLow check confirms.
    BaseBar bar = new BaseBar(BarSize.getBarSize(1), 60000, 12, 9, 10, 11, 100);
    EditBarDataDialog d = fx(() -> {
      EditBarDataDialog e = new EditBarDataDialog(panel, bar, es);
      e.show();
      return e;
    });
    fx(() -> {
      // Spinners are found by their current value because the edit dialog's controls are not
      // looked up by label.
      Spinner low = find(d.getScene().getRoot(), Spinner.class, s -> Double.valueOf(9).equals(s.getValue()));
      // A low of 13 is above the bar's other prices, so OK must refuse it, leave the dialog open
      // and enabled, and save no bar.
      low.getValueFactory().setValue(13.0);
      labeled(d.getScene().getRoot(), Button.class, "OK").fire();
      assertTrue(d.isShowing());
      assertFalse(((Parent) d.getScene().getRoot()).getChildrenUnmodifiable().get(0).isDisabled(), "an invalid edit leaves the dialog open for input");
      assertTrue(DataStartLookup.getBars(new BarDataRequest(null, es, BarSize.getBarSize(1), false), 0, 120000).isEmpty());
      // A low of 8.5 is valid, so the second OK saves the bar and closes the dialog.
      low.getValueFactory().setValue(8.5);
      labeled(d.getScene().getRoot(), Button.class, "OK").fire();
      return null;
    });
    // The dialog closes after the save on its own schedule, so this polls for up to five seconds
    // before reading the stored bars.
    for (int i = 0; i < 50 && d.isShowing(); i++) Thread.sleep(100);
    List saved = DataStartLookup.getBars(new BarDataRequest(null, es, BarSize.getBarSize(1), false), 0, 120000);
    assertEquals(1, saved.size());
    // The edit is written into the bar object passed to the dialog, not only into storage.
    assertEquals(8.5f, bar.getLow());
  }
}
