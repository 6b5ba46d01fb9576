/*
 * Drives a full chart window from end to end. The one-time setup starts a local Coinbase server,
 * logs in to it and opens a BTC/USD chart, then waits for history to load and the graph to be
 * ready. Every test then works on the shared static window, panel and data manager. UI work goes
 * through fx, which runs a callable on the JavaFX thread and blocks until it returns, while
 * waitFor polls conditions that change on other threads. After each test the drawings and
 * templates are removed, and the window, account service and server are shut down once at the end.
 */
package com.melsanex.platform.ui.draw;

import static org.junit.jupiter.api.Assertions.*;

import app.chart.ui.EditBarDataDialog;
import app.drawing.ChartLabelSettings;
import app.toolbar.ToolbarSettingsDialog;
import bars.Bar;
import bars.Bar2;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.common.Resources;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.LoginCredentials;
import com.melsanex.platform.service.srvc.ConnectionService;
import com.melsanex.platform.service.srvc.ServiceRegistry;
import com.melsanex.platform.ui.draw.component.ExpansionComponent;
import com.melsanex.platform.ui.draw.component.ModelComponent;
import com.melsanex.platform.ui.draw.component.graph.TableColumn2;

import config.ConfigPage;

import frame.ChartWindow;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import market.MarketTick;
import market.TickFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.coinbase.CoinbaseServer;

/** A chart as the console opens it, logged in to the Coinbase stand-in: the jobs it does for a user. */
class ChartTest
{
  /**
   * Shared by all tests: the buy-button test looks placed orders up in it, and close stops it.
   */
  static CoinbaseServer server;
  static MWInstrument btc;
  static ChartWindow window;
  /**
   * Found once in open by walking the window's content, and reused by every test.
   */
  static DrawingPanel panel;
  static DataManager data;

  @BeforeAll
  static void open() throws Exception
  {
    // Must be set before Workspace.open runs, so the workspace goes to a new temporary directory.
    System.setProperty("workspace.dir", Files.createTempDirectory("ws8c").toString());
    Workspace.open();
    GlobalSettings.loadConfig(); // the preferences, as the start loads them before the login
    // Starts the JavaFX toolkit once for the whole class, because Platform.startup throws if the
    // toolkit is already running.
    Platform.startup(() -> {});
    server = new CoinbaseServer(0, CoinbaseServer.DEFAULT_KEY, CoinbaseServer.DEFAULT_SECRET, CoinbaseServer.DEFAULT_PASSPHRASE, 100);
    server.start();
    // The server's URLs are only known after start, and they must be in place before the login
    // below reads them.
    System.setProperty("coinbase.url", server.getUrl());
    System.setProperty("coinbase.ws.url", server.getWsUrl());
    LoginCredentials c = new LoginCredentials();
    c.setApiKey(CoinbaseServer.DEFAULT_KEY);
    c.setApiSecret(CoinbaseServer.DEFAULT_SECRET);
    c.setPassword(CoinbaseServer.DEFAULT_PASSPHRASE);
    c.setServer("LIVE");
    ConnectionService cs = ServiceRegistry.get(Enums.ServiceType.COINBASE);
    // Setup fails, and with it every test, if the login returns false.
    assertTrue(cs.login(c, false));
    btc = MWInstrument.getByKey("BTC/USD.COINBASE");
    // Installed before the window opens so that it builds a ChartView, which the next line casts
    // to.
    ChartWindow.chartFactory = ChartView::new;
    window = fx(() -> ChartWindow.open(btc));
    // Reads the scene graph, so it runs on the FX thread. The casts assume the first child of the
    // content is a split pane whose first item is the ChartView.
    panel = fx(() -> ((ChartView) ((javafx.scene.control.SplitPane) window.getContent().getChildren().get(0)).getItems().get(0)).getPanel());
    data = panel.getDataManager();
    // History arrives asynchronously, so setup waits for more than 50 bars and a ready graph
    // before any test runs.
    waitFor(() -> data.getBars().size() > 50 && panel.getGraph().isReady());
  }

  @AfterAll
  static void close() throws Exception
  {
    // Closes the window before shutting down the account service and then the server it talked to.
    fx(() -> { window.close(); return null; });
    AccountService.shutdown();
    server.stop();
  }

  /** Each test starts on a chart without drawings or templates of drawings. */
  @AfterEach
  void deleteDrawings() throws Exception
  {
    // deleteAll touches the graph, so it goes through fx; the template clear does not.
    fx(() -> { panel.getGraph().deleteAll(); return null; });
    com.melsanex.platform.databean.ComponentTemplate.clear();
  }

  /**
   * Blocks the caller until c has run on the JavaFX thread. A failure comes back wrapped in
   * ExecutionException, and a call that takes more than 20 seconds fails with TimeoutException. If
   * it is called from the FX thread itself, it waits the full 20 seconds, because the queued task
   * cannot run until the caller returns.
   */
  static <T> T fx(Callable<T> c) throws Exception
  {
    CompletableFuture<T> f = new CompletableFuture<>();
    // Catching Throwable, not just Exception, carries assertion errors raised on the FX thread
    // back to the test thread.
    Platform.runLater(() -> { try { f.complete(c.call()); } catch (Throwable t) { f.completeExceptionally(t); } });
    return f.get(20, TimeUnit.SECONDS);
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    // Polls at most 600 times, 50 ms apart (about 30 seconds), and stops early once the condition
    // holds. The assert then evaluates the condition one last time, so a late success still
    // passes.
    for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }

  /**
   * Repaints synchronously, so axis ranges, handle locations and bounds read afterwards match the
   * current state.
   */
  static void paint() throws Exception { fx(() -> { panel.getGraph().getPane().paintNow(); return null; }); }

  @Test
  void historyLoadsAsBarsOnItsAxes() throws Exception
  {
    List bars = data.getBars();
    long size = panel.getBarSize().getSizeMillis();
    // Adjacent bars must start exactly one bar size apart; on a 15-minute chart that is 900000 ms.
    // A gap or a repeated bar fails.
    for (int i = 1; i < bars.size(); i++) assertEquals(size, ((Bar) bars.get(i)).getStartTime() - ((Bar) bars.get(i - 1)).getStartTime());
    paint();
    Graph g = panel.getGraph();
    // Only bars from the selected index up to the last index must fit on the price axis. The max
    // keeps a negative selected index from being used.
    for (int i = Math.max(0, data.getSelectedIndex()); i <= data.getLastIndex(); i++)
    {
      Bar b = (Bar) bars.get(i);
      assertTrue(b.getLow(null) >= g.getPriceAxis().getMinValue() && b.getHigh(null) <= g.getPriceAxis().getMaxValue());
    }
    assertFalse(panel.getTimeAxis().getTickPositions().isEmpty());
  }

  @Test
  void liveTicksBuildTheLastBar() throws Exception
  {
    Bar2 last = data.getLatestBar();
    LiveTicker ticker = LiveTicker.get(btc);
    // in falls one second after the latest bar's start, inside that bar; next falls one second
    // after its end, so it must start a new bar.
    MarketTick in = TickFactory.create(last.getClose() + 5, 1, 0, 0, last.getStartTime() + 1000);
    MarketTick next = TickFactory.create(last.getClose() + 7, 1, 0, 0, last.getEndTime() + 1000);
    in.setTicker(ticker);
    next.setTicker(ticker);
    data.tick(in);
    // The tick updates the bar's close synchronously, before any roll-over.
    assertEquals(last.getClose(), in.getPrice(), 0.001);
    data.tick(next);
    // The new bar appears asynchronously, so the test polls until the latest bar is a different
    // object closing at next's price.
    waitFor(() -> data.getLatestBar() != last && data.getLatestBar().getClose() == next.getPrice());
    assertTrue(last.isClosed());
  }

  @Test
  void scrollingAndZoomingMoveTheAxes() throws Exception
  {
    int first = data.getSelectedIndex();
    long firstTime = panel.getTimeAxis().getFirstTime();
    // Scrolling by -10 moves back ten bars, so the selected index must drop by exactly ten.
    fx(() -> { panel.scrollBy(-10); return null; });
    waitFor(() -> data.getSelectedIndex() == first - 10);
    // An empty call queues behind any runLater work the scroll left pending, so the time axis is
    // read only after that work has run.
    fx(() -> null);
    assertTrue(panel.getTimeAxis().getFirstTime() < firstTime);
    int width = panel.getBarDataSource().getBarWidth(), visible = panel.getVisibleBarCount();
    // a sideways swipe, with no vertical move, does not zoom
    fx(() -> { javafx.event.Event.fireEvent(panel.getGraph().getPane(), new ScrollEvent(ScrollEvent.SCROLL, 0, 0, 0, 0, false, false, false, false, false, false,
        40, 0, 40, 0, ScrollEvent.HorizontalTextScrollUnits.NONE, 0, ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null)); return null; });
    // The event has deltaX 40 and deltaY 0, so the bar width must stay unchanged.
    assertEquals(width, panel.getBarDataSource().getBarWidth());
    fx(() -> { panel.zoom(1); return null; });
    // Zooming in must widen the bars, which means fewer of them fit in the view.
    assertTrue(panel.getBarDataSource().getBarWidth() > width && panel.getVisibleBarCount() < visible);
    // Scrolls back to the latest bar, because later tests share this panel.
    fx(() -> { panel.scrollToLatest(); return null; });
  }

  @Test
  void drawingsAreSelectedMovedHiddenDeletedAndUndone() throws Exception
  {
    Graph g = panel.getGraph();
    // Added through the tool-menu helper at pixel (200, 60), with an expansion as the figure.
    ModelComponent f = (ModelComponent) fx(() -> ChartToolMenu.addDrawing(g, new Point2D.Double(200, 60), () -> new ExpansionComponent(g)));
    paint();
    long before = f.getCoordinate(Enums.Coordinate.START).getTime();
    Point2D start = f.getHandles().get(0).getLocation(), mid = f.getHandles().get(1).getLocation();
    // The midpoint between the first two handles lies on the first leg, away from either handle,
    // so the pick and the drag below act on the figure itself.
    Point2D leg = new Point2D.Double((start.getX() + mid.getX()) / 2, (start.getY() + mid.getY()) / 2);
    fx(() -> {
      g.clearSelection();
      g.selectAt(leg, false);
      // Marks the pick point as the drag origin, so moveSelected shifts the figure 40 pixels to
      // the right and its start time changes.
      f.setCurrentPoint((int) leg.getX(), (int) leg.getY());
      g.moveSelected(new Point2D.Double(leg.getX() + 40, leg.getY()));
      g.finishMove();
      return null;
    });
    assertNotEquals(before, f.getCoordinate(Enums.Coordinate.START).getTime());
    // Each undo reverses only the latest action: first the move, then the hide, then the delete.
    fx(() -> { panel.getChartModel().undo(); return null; });
    assertEquals(before, f.getCoordinate(Enums.Coordinate.START).getTime());
    fx(() -> { f.setHidden(true); return null; });
    assertFalse(f.isVisible());
    fx(() -> { panel.getChartModel().undo(); return null; });
    // Checked through the graph by ID once the hide is undone.
    assertTrue(g.getFigure(f.getID()).isVisible());
    fx(() -> { g.deleteFigure(g.getFigure(f.getID())); return null; });
    assertNull(g.getFigure(f.getID()));
    fx(() -> { panel.getChartModel().undo(); return null; });
    assertNotNull(g.getFigure(f.getID()));
    fx(() -> { g.deleteAll(); return null; });
  }

  @Test
  void eachToolIsDrawnFromTheToolMenu() throws Exception
  {
    Graph g = panel.getGraph();
    // Populated for pixel (150, 80); the first item is taken to be the tools submenu.
    ContextMenu menu = fx(() -> { ContextMenu m = new ContextMenu(); ChartToolMenu.populate(panel, m, new Point2D.Double(150, 80)); return m; });
    javafx.scene.control.Menu tools = (javafx.scene.control.Menu) menu.getItems().get(0);
    int figures = g.getFigures().size(), secondary = g.getSecondaryFigures().size();
    fx(() -> {
      for (javafx.scene.control.MenuItem i : tools.getItems())
        if (!(i instanceof javafx.scene.control.Menu) && i.getOnAction() != null) i.fire();
      return null;
    });
    paint();
    // expansions, ratios, harmonic and wave in the model; the markers and button beside them
    assertEquals(figures + 6, g.getFigures().size());
    assertTrue(g.getSecondaryFigures().size() >= secondary + 4);
    // Every figure, old or new, must have non-empty bounds once painted; toString names the one
    // that fails.
    for (Object o : g.getFigures()) assertFalse(((Figure) o).getBounds().isEmpty(), o.toString());
    // the settings of a drawing open from it
    ModelComponent expansion = (ModelComponent) g.getFigures().get(figures);
    assertNotNull(fx(() -> expansion.createStateHandler()));
    fx(() -> { g.deleteAll(); return null; });
  }

  /** The figure the drawings menu's item of the key (or, when it is a menu, its item of the name) puts on the chart. */
  static ModelComponent draw(String key, String name) throws Exception
  {
    Graph g = panel.getGraph();
    int n = g.getFigures().size();
    fx(() -> {
      // Builds a fresh drawings menu at (120, 80) each time and matches items against the
      // localized text for key. A plain item fires; a submenu fires each child whose text equals
      // name. name may therefore be null only when the key's item is not a submenu.
      for (javafx.scene.control.MenuItem i : app.chart.ui.DrawingToolsMenu.create(panel, new Point2D.Double(120, 80)).getItems())
        if (i.getText().equals(Resources.getString(key)))
        {
          if (!(i instanceof javafx.scene.control.Menu sub)) i.fire();
          else for (javafx.scene.control.MenuItem t : sub.getItems()) if (name.equals(t.getText())) t.fire();
        }
      return null;
    });
    // Exactly one figure must be added, so a key that fires nothing, or that fires twice, fails
    // here. The new figure is the one at index n.
    assertEquals(n + 1, g.getFigures().size());
    paint();
    return (ModelComponent) g.getFigures().get(n);
  }

  /** The figure as painted on a clear picture of the chart's size. */
  static java.awt.image.BufferedImage picture(Figure f) throws Exception
  {
    return fx(() -> {
      // A transparent ARGB image the size of the graph, on which only f is painted, so pixel
      // counts and comparisons see that figure alone.
      java.awt.image.BufferedImage img = new java.awt.image.BufferedImage((int) panel.getGraph().getWidth(), (int) panel.getGraph().getHeight(), java.awt.image.BufferedImage.TYPE_INT_ARGB);
      java.awt.Graphics2D g = img.createGraphics();
      f.paint(g);
      g.dispose();
      return img;
    });
  }

  static boolean same(java.awt.image.BufferedImage a, java.awt.image.BufferedImage b)
  {
    // Compares every pixel's ARGB value, read row by row with the image width as the scan size.
    return java.util.Arrays.equals(a.getRGB(0, 0, a.getWidth(), a.getHeight(), null, 0, a.getWidth()), b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth()));
  }

  static int inked(java.awt.image.BufferedImage img)
  {
    int n = 0;
    // >>> 24 extracts the alpha byte, so any painted pixel counts, antialiased edges included:
    // 0x80FF0000 gives 0x80 and is counted, while 0x00FFFFFF gives 0 and is not.
    for (int x = 0; x < img.getWidth(); x++) for (int y = 0; y < img.getHeight(); y++) if ((img.getRGB(x, y) >>> 24) != 0) n++;
    return n;
  }

  /** Sets the combo box of the drawing's settings dialog (general tab) that holds the value, and applies it. */
  static void choose(ModelComponent f, Object value) throws Exception
  {
    fx(() -> {
      app.studies.settings.StudySettingsPage d = f.createStateHandler();
      d.show();
      // Walks the page breadth-first by appending each parent's children while the index advances.
      // The loop ends once the index passes the last leaf, and every combo box whose items contain
      // value gets it.
      List<javafx.scene.Node> nodes = new java.util.ArrayList<>(List.of(d.getPages().get(0)));
      for (int i = 0; i < nodes.size(); i++)
      {
        if (nodes.get(i) instanceof javafx.scene.control.ComboBox c && c.getItems().contains(value)) c.setValue(value);
        if (nodes.get(i) instanceof javafx.scene.Parent p) nodes.addAll(p.getChildrenUnmodifiable());
      }
      // The choice is applied by commitChanges before the dialog closes.
      d.commitChanges();
      d.close();
      return null;
    });
    paint();
  }

  @Test
  void arrowAndRangeArePaintedFromTheirSettings() throws Exception
  {
    ModelComponent arrow = draw("TOOL_ARROW", null);
    // Ink count before the size changes, the baseline for the larger arrow.
    int medium = inked(picture(arrow));
    choose(arrow, Enums.Size.EXTRA_LARGE);
    assertEquals(Enums.Size.EXTRA_LARGE, arrow.getModel().get("size"));
    assertTrue(inked(picture(arrow)) > medium);

    ModelComponent range = draw("TOOL_RANGE", null);
    java.awt.image.BufferedImage middle = picture(range);
    choose(range, Enums.Align.RIGHT);
    java.awt.image.BufferedImage right = picture(range);
    // Aligning right moves the range's pixels without changing how many there are (within one),
    // yet the two images must differ.
    assertEquals(inked(middle), inked(right), 1);
    assertFalse(same(middle, right));

    // the brace's type, which its licensed tab would set, shapes it
    ModelComponent brace = draw("TOOL_BRACE", null);
    java.awt.image.BufferedImage curly = picture(brace);
    // Set directly on the model, without any dialog.
    brace.getModel().set("braceType", Enums.BraceType.SQUARE);
    assertFalse(same(curly, picture(brace)));
  }

  @Test
  void priceRangeAndAFlatSharkArePickedForTheirSettings() throws Exception
  {
    Graph g = panel.getGraph();
    ModelComponent range = draw("TOOL_PRICE_RANGE", null);
    Point2D inside = new Point2D.Double(range.getBounds().getCenterX(), range.getBounds().getCenterY());
    // The centre of the range's bounds must pick the range.
    assertTrue(g.getFiguresAt(inside).contains(range));
    ContextMenu menu = fx(() -> { ContextMenu m = new ContextMenu(); range.populateContextMenu(m, new Point(0, 0)); return m; });
    // The figure's own context menu starts with the settings item.
    assertEquals(Resources.getString("MENU_SETTINGS"), menu.getItems().get(0).getText());

    // two points at one price: the ratio of their leg has no value, and the pattern still lays out
    harmonic.BasePattern shark = (harmonic.BasePattern) fx(() -> ChartToolMenu.addDrawing(g, new Point2D.Double(200, 60), () -> new harmonic.SharkPattern(g)));
    app.drawing.ComponentModel m = (app.drawing.ComponentModel) shark.getModel();
    m.getCoordinate(Enums.Coordinate.POINT_A).setValue(m.getCoordinate(Enums.Coordinate.POINT_X).getValue());
    shark.invalidate();
    // Invalidating and then validating on the FX thread lays the pattern out again with its flat
    // X-A leg.
    fx(() -> { shark.validate(); return null; });
    Point2D x = shark.getPoint(Enums.HarmonicPoint.X).getPoint(), a = shark.getPoint(Enums.HarmonicPoint.A).getPoint();
    // The point halfway between X and A, at X's height, lies on the flat leg and must still pick
    // the shark.
    assertTrue(g.getFiguresAt(new Point2D.Double((x.getX() + a.getX()) / 2, x.getY())).contains(shark));
  }

  static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, Point2D p)
  {
    // A primary-button event with the primary button down and no modifier keys, whose screen
    // coordinates equal its local ones.
    return new MouseEvent(type, p.getX(), p.getY(), p.getX(), p.getY(), MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null);
  }

  @Test
  void sharkAndWaveArePickedDraggedGivenTheirSettingsAndDeleted() throws Exception
  {
    Graph g = panel.getGraph();
    // placed so that the first leg of each starts in the plot
    Figure shark = fx(() -> ChartToolMenu.addDrawing(g, new Point2D.Double(20, 10), () -> new harmonic.SharkPattern(g)));
    // addWave returns nothing the test uses, so the wave is taken as the last figure.
    Figure wave = fx(() -> { ChartToolMenu.addWave(g, new Point2D.Double(20, -120)); return (Figure) g.getFigures().get(g.getFigures().size() - 1); });
    for (Figure f : List.of(shark, wave))
    {
      paint();
      Point2D a = f.getHandles().get(0).getLocation(), b = f.getHandles().get(1).getLocation();
      Point2D leg = new Point2D.Double((a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2), to = new Point2D.Double(leg.getX() + 40, leg.getY());
      long before = ((ModelComponent) f).getStartTime();
      ContextMenu menu = fx(() -> {
        g.clearSelection();
        // The panel's handlers are called directly, so its own press logic must select exactly
        // this figure at the midpoint of the leg.
        panel.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, leg));
        assertEquals(List.of(f), g.getSelectedFigures());
        panel.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, to));
        panel.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, to));
        g.clearSelection();
        panel.showMenu(to, 0, 0);
        // The menu is found as the showing ContextMenu among all open windows.
        return (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing()).findFirst().get();
      });
      // The 40-pixel drag must have moved the figure's start time.
      assertNotEquals(before, ((ModelComponent) f).getStartTime());
      assertEquals(Resources.getString("MENU_SETTINGS"), menu.getItems().get(0).getText());
      fx(() -> {
        menu.getItems().get(0).fire();
        Window settings = Window.getWindows().stream().filter(w -> w instanceof app.studies.settings.StudySettingsPage && w.isShowing()).findFirst().get();
        // Only the shark opens a harmonic settings page; the wave's page must not be one.
        assertEquals(f == shark, settings instanceof app.studies.settings.HarmonicSettingsPage);
        settings.hide();
        menu.hide();
        // the Visibility tab's "Only at 1 H" hides it from this 15 min chart: not picked, until shown again
        app.drawing.StudyContract c = (app.drawing.StudyContract) ((ModelComponent) f).getModel();
        c.setVisibility(Enums.Visibility.EQUALS, com.melsanex.platform.sdk.common.BarSize.getBarSize(60));
        g.clearSelection();
        panel.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, to));
        assertEquals(List.of(), g.getSelectedFigures());
        c.setVisibility(Enums.Visibility.ALL, null);
        // With the figure visible again, pressing at to selects it, and DELETE then removes it
        // from the graph.
        panel.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, to));
        panel.keyPressed(new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_PRESSED, "", "", javafx.scene.input.KeyCode.DELETE, false, false, false, false));
        return null;
      });
      assertFalse(g.getFigures().contains(f));
    }
  }

  @Test
  void aSavedTemplateIsTheDefaultOfTheNextDrawingAndOffered() throws Exception
  {
    ModelComponent arrow = draw("TOOL_ARROW", null);
    choose(arrow, Enums.Size.LARGE);
    HitResult end = arrow.getCoordinate(Enums.Coordinate.END);
    // The end is moved before the template is saved, so the check below shows that a template does
    // not carry coordinates.
    end.setValue(end.getValue() + 100);
    fx(() -> {
      app.chart.ui.SaveTemplateDialog d = new app.chart.ui.SaveTemplateDialog((com.melsanex.platform.ui.draw.component.DrawingComponent) arrow, null);
      d.show();
      // Same breadth-first walk as in choose; every text field gets the template name.
      List<javafx.scene.Node> nodes = new java.util.ArrayList<>(List.of(d.getScene().getRoot()));
      for (int i = 0; i < nodes.size(); i++)
      {
        if (nodes.get(i) instanceof javafx.scene.control.TextField t) t.setText("Big arrows");
        if (nodes.get(i) instanceof javafx.scene.Parent p) nodes.addAll(p.getChildrenUnmodifiable());
      }
      // Once the walk is done, nodes holds the whole tree, so the Save As button is searched for
      // in the same list.
      for (javafx.scene.Node n : nodes) if (n instanceof javafx.scene.control.Button bt && "Save As".equals(bt.getText())) bt.fire();
      return null;
    });
    // The arrow item is now a submenu: the plain arrow is found under its own tool name, the
    // template under its saved name.
    ModelComponent next = draw("TOOL_ARROW", Resources.getString("TOOL_ARROW"));
    // The saved template is the default for the next drawing, so even the plain arrow comes out
    // LARGE.
    assertEquals(Enums.Size.LARGE, next.getModel().get("size"));
    assertNotEquals(end.getValue(), next.getCoordinate(Enums.Coordinate.END).getValue());
    assertEquals(Enums.Size.LARGE, draw("TOOL_ARROW", "Big arrows").getModel().get("size"));
  }

  @Test
  void ratioWithLevelsOffThePlotPaintsAndIsPicked() throws Exception
  {
    Graph g = panel.getGraph();
    paint();
    fx(() -> { ChartToolMenu.addRatio(g, new Point2D.Double(150, 100), false); return null; });
    ModelComponent ratio = (ModelComponent) g.getFigures().get(g.getFigures().size() - 1);
    double max = g.getPriceAxis().getMaxValue(), span = max - g.getPriceAxis().getMinValue();
    // Puts START three price spans above the axis maximum, so most levels fall off the plot.
    ratio.getCoordinate(Enums.Coordinate.START).setValue(max + 3 * span);
    ratio.invalidate();
    fx(() -> { ratio.validate(); return null; });
    // The pixel point of SRC_END must still pick the ratio.
    assertTrue(g.getFiguresAt(ratio.getCoordinate(Enums.Coordinate.SRC_END).toPoint2D(g)).contains(ratio));
    // points beside its lines are tried against each level, those off the plot too
    java.awt.geom.Rectangle2D b = ratio.getBounds();
    // Tries points 7 pixels apart down the centre of the bounds, from max(0, top); the results are
    // discarded, and the loop only must not throw.
    for (double y = Math.max(0, b.getMinY()); y < b.getMaxY(); y += 7) g.getFiguresAt(new Point2D.Double(b.getCenterX(), y));
  }

  @Test
  void theBarUnderTheMenuIsEditedInItsDialog() throws Exception
  {
    paint();
    Graph g = panel.getGraph();
    // a bar with an upper wick: its high is lowered to halfway down the wick
    Point2D p = fx(() -> {
      // Scans left from the middle of the plot for a bar whose high is more than 1 above its
      // body's top.
      for (int x = g.getPlotBounds().width / 2; x > 0; x--)
        if (g.getBarAt(x) instanceof Bar2 b && b.getHigh() > Math.max(b.getOpen(), b.getClose()) + 1) return new Point2D.Double(x, 40);
      return null;
    });
    Bar2 bar = (Bar2) g.getBarAt(p.getX());
    // Halfway between the high and the body's top, rounded by the instrument: a high of 105 over a
    // body top of 101 gives 103.
    float high = btc.round((bar.getHigh() + Math.max(bar.getOpen(), bar.getClose())) / 2);
    ContextMenu menu = fx(() -> { ContextMenu m = new ContextMenu(); ChartToolMenu.populate(panel, m, p); return m; });
    fx(() -> { menu.getItems().stream().filter(i -> "Edit Bar Data...".equals(i.getText())).findFirst().get().fire(); return null; });
    EditBarDataDialog d = (EditBarDataDialog) Window.getWindows().stream().filter(EditBarDataDialog.class::isInstance).findFirst().get();
    fx(() -> {
      List<Node> nodes = List.copyOf(d.getScene().getRoot().lookupAll("*"));
      // The choice above puts the high more than 1 above both open and close, so no other price
      // spinner holds the same value.
      Spinner s = (Spinner) nodes.stream().filter(n -> n instanceof Spinner sp && ((Number) sp.getValue()).floatValue() == bar.getHigh()).findFirst().get();
      // a text that is no number leaves the price as it was
      String shown = s.getEditor().getText();
      s.getEditor().setText("abc");
      // Firing an action on the editor commits the typed text, which is not a number.
      s.getEditor().fireEvent(new javafx.event.ActionEvent());
      assertEquals(bar.getHigh(), ((Number) s.getValue()).floatValue());
      assertEquals(shown, s.getEditor().getText());
      s.getValueFactory().setValue((double) high);
      ((Button) nodes.stream().filter(n -> n instanceof Button b && "OK".equals(b.getText())).findFirst().get()).fire();
      return null;
    });
    // The dialog hides after OK, and only then is the bar checked.
    waitFor(() -> !d.isShowing());
    assertEquals(high, bar.getHigh(), 1e-6);
    // The edit changes the chart's own bar object, not a copy.
    assertTrue(data.getBars().contains(bar), "the chart's own bar");
  }

  @Test
  void theToolBarHoldsWhatTheToolbarsDialogSaves() throws Exception
  {
    ChartView view = (ChartView) panel.getParent();
    // Looks for a toggle button labelled Grid across every toolbar in the view's top box, and
    // returns null if there is none.
    Callable<ToggleButton> grid = () -> (ToggleButton) ((VBox) view.getTop()).getChildren().stream().flatMap(t -> ((ToolBar) t).getItems().stream())
        .filter(n -> n instanceof ToggleButton b && "Grid".equals(b.getText())).findFirst().orElse(null);
    // The Grid button is absent before the dialog adds it.
    assertNull(fx(grid));
    fx(() -> {
      ToolbarSettingsDialog d = new ToolbarSettingsDialog();
      d.show();
      ConfigPage page = d.getPages().get(0);
      List<Node> nodes = List.copyOf(page.lookupAll("*"));
      ((ComboBox) nodes.stream().filter(ComboBox.class::isInstance).findFirst().get()).setValue(page.getString("TB_TOP"));
      ((ListView) nodes.stream().filter(n -> n instanceof ListView l && l.getItems().contains(Enums.Action.SHOW_GRID)).findFirst().get()).getSelectionModel().select(Enums.Action.SHOW_GRID);
      ((Button) nodes.stream().filter(n -> n instanceof Button b && "\u25B6".equals(b.getText())).findFirst().get()).fire();
      // The top toolbar is chosen, SHOW_GRID is selected in its list, and the arrow button is
      // pressed; commitChanges then applies that.
      d.commitChanges();
      d.close();
      return null;
    });
    boolean shown = panel.getBarDataSource().isShowGrid();
    fx(() -> { grid.call().fire(); return null; });
    // Firing the new button flips the grid setting.
    assertEquals(!shown, panel.getBarDataSource().isShowGrid());
    // Removes the action again and notifies listeners, so later tests see the toolbar without it.
    GlobalSettings.getTopToolbarActions().remove(Enums.Action.SHOW_GRID);
    GlobalSettings.notifyConfigChanged(Enums.ConfigOption.TOOLBAR);
  }

  @Test
  void buyButtonPlacesAnOrderAtTheServer() throws Exception
  {
    Graph g = panel.getGraph();
    // Single-click mode, so one onMouseClick call is enough to place the order.
    GlobalSettings.getHotkeys().setMouseClick(Enums.MouseClick.SINGLE_CLICK);
    TableColumn2 buy = fx(() -> {
      TableColumn2 b = new TableColumn2(g, new ChartLabelSettings(Enums.ChartLabel.BUY_BUTTON));
      g.addSecondaryFigure(b);
      return b;
    });
    paint();
    int orders = OrderDirectory.getAllOrders().size();
    Point p = new Point((int) buy.getBounds().getCenterX(), (int) buy.getBounds().getCenterY());
    // The centre of the button's bounds must hit the button.
    assertTrue(buy.hitTest(p.x, p.y));
    buy.onMouseClick(p, 1);
    // The order must appear in the directory with an ID that the server knows.
    waitFor(() -> OrderDirectory.getAllOrders().size() > orders && OrderDirectory.getAllOrders().stream().anyMatch(o -> o.getOrderId() != null && server.getOrder(o.getOrderId()) != null));
  }
}
