package com.melsanex.platform.ui.draw;

import bars.Bar;
import com.melsanex.common.Util;
import com.melsanex.platform.common.AccountState;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.common.Resources;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.service.AccountService;

import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.collections.FXCollections;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Separator;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;
import javafx.util.Duration;
import javafx.util.StringConverter;

/**
 * The chart of an instrument as a window shows it: a tool bar (bar size and type, log scale,
 * zoom, the latest bars, undo, the replay and the tool menu) over the chart. The chart loads its
 * bars when made and streams the instrument's quotes from the service that supplies it.
 */
public class ChartView extends BorderPane
{
  private static final int[] MINUTES = { 1, 5, 15, 30, 60, 240, 1440 };

  private final DrawingPanel panel;
  private final Timeline player = new Timeline();
  private final Button step = new Button(text("BTN_REPLAY_STEP")), play = new Button(text("BTN_REPLAY_PLAY")), stop = new Button(text("BTN_REPLAY_STOP"));

  public ChartView(MWInstrument instrument)
  {
    BarSize size = BarSize.getBarSize(BarSizeType.LINEAR, Math.max(1, GlobalSettings.getBarSize(instrument)));
    panel = new DrawingPanel(instrument, size);
    setCenter(panel);
    setTop(createToolBar(size));
    panel.tickerProperty().set(panel.getDataManager().getTicker());
    panel.accountProperty().set(AccountService.getDefaultAccount(instrument));
    AccountService.subscribe(LiveTicker.get(instrument), false);
    player.setCycleCount(Timeline.INDEFINITE);
    player.getKeyFrames().add(new KeyFrame(Duration.millis(150), e -> stepReplay()));
    sceneProperty().addListener((o, oldScene, scene) -> {
      if (scene == null) return;
      scene.windowProperty().addListener((o2, ow, w) -> { if (w != null) w.setOnHidden(h -> destroy()); });
      if (scene.getWindow() != null) scene.getWindow().addEventHandler(javafx.stage.WindowEvent.WINDOW_HIDDEN, h -> destroy());
    });
    panel.load();
  }

  public DrawingPanel getPanel() { return panel; }

  private static String text(String key) { return Resources.getString(key); }

  private ToolBar createToolBar(BarSize size)
  {
    ChoiceBox<Integer> sizes = new ChoiceBox<>(FXCollections.observableArrayList());
    for (int m : MINUTES) sizes.getItems().add(m);
    if (!sizes.getItems().contains(size.getIntervalMinutes())) sizes.getItems().add(size.getIntervalMinutes());
    sizes.setConverter(new StringConverter<>()
    {
      @Override public String toString(Integer m) { return m == null ? "" : m >= 1440 ? (m / 1440) + "D" : m >= 60 ? (m / 60) + "H" : m + "m"; }
      @Override public Integer fromString(String s) { return null; }
    });
    sizes.setValue(size.getIntervalMinutes());
    sizes.setOnAction(e -> { if (sizes.getValue() != null) panel.setBarSize(BarSize.getBarSize(BarSizeType.LINEAR, sizes.getValue())); });

    ChoiceBox<BarType> types = new ChoiceBox<>(FXCollections.observableArrayList(BarType.CANDLESTICK, BarType.OHLC, BarType.LINE));
    types.setValue(panel.getBarDataSource().getBarType() == null ? BarType.CANDLESTICK : panel.getBarDataSource().getBarType());
    types.setOnAction(e -> panel.getBarDataSource().setBarType(types.getValue()));

    ToggleButton log = new ToggleButton(text("BTN_LOG"));
    log.setSelected(panel.getBarDataSource().isSemiLog());
    log.setOnAction(e -> panel.getBarDataSource().setSemiLog(log.isSelected()));

    Button zoomIn = new Button("+"), zoomOut = new Button("-"), latest = new Button(">|");
    zoomIn.setOnAction(e -> panel.zoom(1));
    zoomOut.setOnAction(e -> panel.zoom(-1));
    latest.setOnAction(e -> panel.scrollToLatest());

    Button undo = new Button(text("MENU_UNDO")), redo = new Button(text("MENU_REDO"));
    undo.setOnAction(e -> panel.getChartModel().undo());
    redo.setOnAction(e -> panel.getChartModel().redo());

    Button tools = new Button(text("MENU_TOOLS"));
    tools.setOnAction(e -> {
      ContextMenu m = new ContextMenu();
      java.awt.Rectangle plot = panel.getGraph().getPlotBounds();
      ChartToolMenu.populate(panel, m, new java.awt.geom.Point2D.Double(plot.width / 3.0, plot.height / 3.0));
      Point2D p = tools.localToScreen(0, tools.getHeight());
      m.show(tools, p.getX(), p.getY());
    });

    Button replay = new Button(text("BTN_REPLAY"));
    replay.setDisable(!AccountState.isReplayEnabled());
    replay.setOnAction(e -> startReplay());
    step.setOnAction(e -> stepReplay());
    play.setOnAction(e -> { if (player.getStatus() == javafx.animation.Animation.Status.RUNNING) player.pause(); else player.play(); });
    stop.setOnAction(e -> stopReplay());
    setReplayControls(false);

    return new ToolBar(sizes, types, log, new Separator(), zoomOut, zoomIn, latest, new Separator(), undo, redo, tools,
        new Separator(), replay, step, play, stop);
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
    int first = Math.max(0, dm.getSelectedIndex()), last = Math.min(bars.size() - 1, dm.getLastIndex());
    long time = ((Bar) bars.get(first + (last - first) / 3)).getStartTime();
    dm.startReplay(time, panel.getVisibleBarCount() / 2, () -> javafx.application.Platform.runLater(() -> setReplayControls(dm.isReplaying())));
  }

  /** Plays the next tick of the replay. */
  void stepReplay()
  {
    DataManager dm = panel.getDataManager();
    if (!dm.isReplaying()) return;
    if (!dm.nextReplayTick() && !dm.hasReplayTicks()) player.stop();
    panel.refresh();
  }

  /** Ends the replay and shows the latest bars again. */
  void stopReplay()
  {
    player.stop();
    DataManager dm = panel.getDataManager();
    dm.stopReplay();
    dm.setReplaying(false);
    dm.resetData();
    setReplayControls(false);
    panel.load();
  }

  private boolean destroyed;

  void destroy()
  {
    if (destroyed) return;
    destroyed = true;
    player.stop();
    panel.destroy();
  }
}
