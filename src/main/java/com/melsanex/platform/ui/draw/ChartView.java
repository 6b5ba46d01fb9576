/*
 * Builds a chart window's content: a DrawingPanel in the center, with tool bars from
 * GlobalSettings on its four sides and a replay driven by a JavaFX Timeline. The constructor picks
 * the bar size and wires the replay buttons before it builds the tool bars, which reuse those same
 * buttons. It then registers for settings changes, sets the ticker and account, subscribes to live
 * quotes and only then loads the bars. A TOOLBAR settings change rebuilds every bar on the JavaFX
 * thread. Hiding the window calls destroy, which stops the player, unregisters and destroys the
 * panel once.
 */
package com.melsanex.platform.ui.draw;

import bars.Bar;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.AccountState;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.Enums.ConfigOption;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.common.InstrumentViews;
import com.melsanex.platform.common.Resources;
import com.melsanex.platform.common.TradingPanel;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.service.AccountService;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.collections.FXCollections;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Separator;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import javafx.util.StringConverter;

/**
 * The chart of an instrument as a window shows it: the tool bars set up in the Toolbars... dialog
 * (bar size and type, log scale, zoom, undo, the replay, the tool menu, ...) around the chart. The
 * chart loads its bars when made and streams the instrument's quotes from the service that
 * supplies it.
 */
public class ChartView extends BorderPane implements TradingPanel
{
  /**
   * The intervals, in minutes, that the bar size selector offers; the current size is appended
   * when it is not one of them.
   */
  private static final int[] MINUTES = { 1, 5, 15, 30, 60, 240, 1440 };

  private final DrawingPanel panel;
  /**
   * Calls stepReplay every 150 ms until stopped; its key frame is added in the constructor.
   */
  private final Timeline player = new Timeline();
  /**
   * Created once, so the disabled state that setReplayControls sets carries over when the tool
   * bars are rebuilt.
   */
  private final Button step = new Button(text("BTN_REPLAY_STEP")), play = new Button(text("BTN_REPLAY_PLAY")), stop = new Button(text("BTN_REPLAY_STOP"));

  public ChartView(MWInstrument instrument)
  {
    // The stored bar size is raised to at least 1 minute, so zero or a negative setting still
    // gives a valid size.
    BarSize size = BarSize.getBarSize(BarSizeType.LINEAR, Math.max(1, GlobalSettings.getBarSize(instrument)));
    panel = new DrawingPanel(instrument, size);
    setCenter(panel);
    step.setOnAction(e -> stepReplay());
    // One button both pauses and resumes the timeline, depending on whether it is running.
    play.setOnAction(e -> { if (player.getStatus() == javafx.animation.Animation.Status.RUNNING) player.pause(); else player.play(); });
    stop.setOnAction(e -> stopReplay());
    // The step, play and stop buttons stay disabled until the callback passed in startReplay
    // reports a running replay.
    setReplayControls(false);
    buildToolBars();
    // Removed again in destroy.
    GlobalSettings.addSettingsListener(this);
    panel.tickerProperty().set(panel.getDataManager().getTicker());
    panel.accountProperty().set(AccountService.getDefaultAccount(instrument));
    AccountService.subscribe(LiveTicker.get(instrument), false);
    player.setCycleCount(Timeline.INDEFINITE);
    player.getKeyFrames().add(new KeyFrame(Duration.millis(150), e -> stepReplay()));
    // Two hooks cover both cases: a window attached later and a window already present. Both may
    // fire, so destroy guards itself with a flag.
    sceneProperty().addListener((o, oldScene, scene) -> {
      if (scene == null) return;
      scene.windowProperty().addListener((o2, ow, w) -> { if (w != null) w.setOnHidden(h -> destroy()); });
      if (scene.getWindow() != null) scene.getWindow().addEventHandler(javafx.stage.WindowEvent.WINDOW_HIDDEN, h -> destroy());
    });
    panel.load();
  }

  public DrawingPanel getPanel() { return panel; }

  private static String text(String key) { return Resources.getString(key); }

  /**
   * The tool bars the Toolbars... dialog sets up (GlobalSettings), each while it is enabled: the
   * top one and its second row, the bottom one and the two sides. The bar size selector's actions
   * follow the bar size.
   */
  private void buildToolBars()
  {
    // Null bars are filtered out, so a disabled or empty row takes no space in the VBox.
    setTop(new VBox(java.util.stream.Stream.of(toolBar(GlobalSettings.isTopToolbarEnabled(), GlobalSettings.getTopToolbarActions(), false),
        toolBar(GlobalSettings.isTop2ToolbarEnabled(), GlobalSettings.getTop2ToolbarActions(), false)).filter(t -> t != null).toArray(Node[]::new)));
    setBottom(toolBar(GlobalSettings.isBottomToolbarEnabled(), GlobalSettings.getBottomToolbarActions(), false));
    setLeft(toolBar(GlobalSettings.isLeftToolbarEnabled(), GlobalSettings.getLeftToolbarActions(), true));
    setRight(toolBar(GlobalSettings.isRightToolbarEnabled(), GlobalSettings.getRightToolbarActions(), true));
  }

  /** The bar of the items, in their order; null when disabled or empty. */
  private ToolBar toolBar(boolean enabled, List items, boolean vertical)
  {
    // Returning null lets the BorderPane side stay empty.
    if (!enabled) return null;
    ToolBar bar = new ToolBar();
    if (vertical) bar.setOrientation(Orientation.VERTICAL);
    // Separators are trimmed as controls are added: leading ones and repeats are dropped, and a
    // trailing one is removed afterwards. For example, SEP, A, SEP, SEP, B, SEP becomes A, SEP, B.
    for (Object item : items)
      for (Node n : controls(item, vertical))
      {
        // a separator only between controls
        boolean afterSeparator = bar.getItems().isEmpty() || bar.getItems().get(bar.getItems().size() - 1) instanceof Separator;
        if (!(n instanceof Separator && afterSeparator)) bar.getItems().add(n);
      }
    if (!bar.getItems().isEmpty() && bar.getItems().get(bar.getItems().size() - 1) instanceof Separator) bar.getItems().remove(bar.getItems().size() - 1);
    return bar.getItems().isEmpty() ? null : bar;
  }

  /** The controls of a toolbar item; an item the chart does not carry out has none. */
  private List<Node> controls(Object item, boolean vertical)
  {
    // Items that are not Actions produce no controls.
    if (!(item instanceof Action action)) return List.of();
    switch (action)
    {
      // The separator runs across the bar, so it is horizontal in a vertical bar and vertical in a
      // horizontal one.
      case TB_SEPARATOR: return List.of(new Separator(vertical ? Orientation.HORIZONTAL : Orientation.VERTICAL));
      case TB_SPACER:
      {
        Region r = new Region();
        r.setMinSize(16, 16);
        return List.of(r);
      }
      case CHANGE_INTERVAL:
      {
        BarSize size = panel.getBarSize();
        ChoiceBox<Integer> sizes = new ChoiceBox<>(FXCollections.observableArrayList());
        for (int m : MINUTES) sizes.getItems().add(m);
        // For example, a 120-minute chart gets 120 appended, which the converter shows as "2H".
        if (!sizes.getItems().contains(size.getIntervalMinutes())) sizes.getItems().add(size.getIntervalMinutes());
        sizes.setConverter(new StringConverter<>()
        {
          // Uses integer division by the largest unit: 1440 gives "1D", 240 gives "4H", 90 gives
          // "1H" and 15 gives "15m".
          @Override public String toString(Integer m) { return m == null ? "" : m >= 1440 ? (m / 1440) + "D" : m >= 60 ? (m / 60) + "H" : m + "m"; }
          @Override public Integer fromString(String s) { return null; }
        });
        sizes.setValue(size.getIntervalMinutes());
        // Choosing a size goes through panel.setBarSize, which resets the data and reloads the
        // bars.
        sizes.setOnAction(e -> { if (sizes.getValue() != null) panel.setBarSize(BarSize.getBarSize(BarSizeType.LINEAR, sizes.getValue())); });
        List<Node> nodes = new ArrayList<>(List.of(sizes));
        // The bar size selector group adds its other actions after the choice box. CHANGE_INTERVAL
        // is skipped so this case does not call itself again.
        if (GlobalSettings.isBsSelectorEnabled())
          for (Object o : GlobalSettings.getBsSelectorActions()) if (o != Action.CHANGE_INTERVAL) nodes.addAll(controls(o, vertical));
        return nodes;
      }
      case TB_CHOOSE_BAR_TYPE:
      {
        ChoiceBox<BarType> types = new ChoiceBox<>(FXCollections.observableArrayList(BarType.CANDLESTICK, BarType.OHLC, BarType.LINE));
        // A data source without a bar type is shown as candlestick.
        types.setValue(panel.getBarDataSource().getBarType() == null ? BarType.CANDLESTICK : panel.getBarDataSource().getBarType());
        types.setOnAction(e -> panel.getBarDataSource().setBarType(types.getValue()));
        return List.of(types);
      }
      case SEMI_LOG:
      {
        ToggleButton log = new ToggleButton(text("BTN_LOG"));
        log.setSelected(panel.getBarDataSource().isSemiLog());
        log.setOnAction(e -> panel.getBarDataSource().setSemiLog(log.isSelected()));
        return List.of(log);
      }
      case SHOW_GRID:
      {
        ToggleButton grid = new ToggleButton(action.getName());
        grid.setSelected(panel.getBarDataSource().isShowGrid());
        // The grid flag alone does not repaint, so a redraw is requested.
        grid.setOnAction(e -> { panel.getBarDataSource().setShowGrid(grid.isSelected()); panel.redraw(); });
        return List.of(grid);
      }
      // This one action yields three buttons: zoom out, zoom in and jump to the latest bar.
      case ZOOM_OUT: return List.of(button("-", () -> panel.zoom(-1)), button("+", () -> panel.zoom(1)), button(">|", panel::scrollToLatest));
      case UNDO: return List.of(button(text("MENU_UNDO"), () -> panel.getChartModel().undo()));
      case REDO: return List.of(button(text("MENU_REDO"), () -> panel.getChartModel().redo()));
      case TB_CHOOSE_TOOL:
      {
        Button tools = new Button(text("MENU_TOOLS"));
        tools.setOnAction(e -> {
          ContextMenu m = new ContextMenu();
          java.awt.Rectangle plot = panel.getGraph().getPlotBounds();
          // With no mouse position here, the menu is given the point one third across and one
          // third down the plot bounds.
          ChartToolMenu.populate(panel, m, new java.awt.geom.Point2D.Double(plot.width / 3.0, plot.height / 3.0));
          // Places the menu just below the button's bottom-left corner.
          Point2D p = tools.localToScreen(0, tools.getHeight());
          m.show(tools, p.getX(), p.getY());
        });
        return List.of(tools);
      }
      case SHOW_REPLAY_MODE:
      {
        Button replay = button(text("BTN_REPLAY"), this::startReplay);
        // Only the start button follows the account state; step, play and stop follow
        // setReplayControls.
        replay.setDisable(!AccountState.isReplayEnabled());
        return List.of(replay, step, play, stop);
      }
      case PREFERENCES: return List.of(button(action.getName(), () -> new app.chart.ui.ChartSettingsDialog(panel).show()));
      case SHOW_DOM_PANEL: return List.of(button(action.getName(), () -> InstrumentViews.openDom(panel.getInstrument())));
      case SHOW_ORDER_BOOK: return List.of(button(action.getName(), () -> InstrumentViews.openOrderBook(panel.getInstrument())));
      case SHOW_TS_PANEL: return List.of(button(action.getName(), () -> InstrumentViews.openTimeAndSales(panel.getInstrument())));
      default: return List.of();
    }
  }

  private static Button button(String text, Runnable action)
  {
    Button b = new Button(text);
    b.setOnAction(e -> action.run());
    return b;
  }

  /** The Toolbars... dialog saved its settings: the tool bars are made again. */
  @Override
  public void updated(ConfigOption option)
  {
    // Rebuilds on the JavaFX thread; any other option is ignored.
    if (option == ConfigOption.TOOLBAR) UIUtil.runLater(this::buildToolBars);
  }

  private void setReplayControls(boolean on)
  {
    step.setDisable(!on);
    play.setDisable(!on);
    stop.setDisable(!on);
  }

  /** Replays the chart's data from the bar a third of the way into the bars shown. */
  void startReplay()
  {
    DataManager dm = panel.getDataManager();
    List bars = dm.getBars();
    if (Util.isEmpty(bars)) return;
    // Clamps to the loaded bars. For example, with selected index 100 and last index 160, the
    // replay starts at bar 120's start time.
    int first = Math.max(0, dm.getSelectedIndex()), last = Math.min(bars.size() - 1, dm.getLastIndex());
    long time = ((Bar) bars.get(first + (last - first) / 3)).getStartTime();
    // The callback can come off the JavaFX thread, so the button update is posted to it.
    dm.startReplay(time, panel.getVisibleBarCount() / 2, () -> javafx.application.Platform.runLater(() -> setReplayControls(dm.isReplaying())));
  }

  /** Plays the next tick of the replay. */
  void stepReplay()
  {
    DataManager dm = panel.getDataManager();
    if (!dm.isReplaying()) return;
    // The timeline stops only when no tick was played and none remain, but the panel refreshes
    // after every step.
    if (!dm.nextReplayTick() && !dm.hasReplayTicks()) player.stop();
    panel.refresh();
  }

  /** Ends the replay and shows the latest bars again. */
  void stopReplay()
  {
    // Stopping the timer first keeps a pending step from running against data being reset.
    player.stop();
    DataManager dm = panel.getDataManager();
    dm.stopReplay();
    dm.setReplaying(false);
    dm.resetData();
    setReplayControls(false);
    // After the reset, the latest bars are loaded again, as on opening.
    panel.load();
  }

  /**
   * Set on the first destroy, so a second window-hidden event does nothing.
   */
  private boolean destroyed;

  void destroy()
  {
    if (destroyed) return;
    destroyed = true;
    player.stop();
    GlobalSettings.removeSettingsListener(this);
    panel.destroy();
  }
}
