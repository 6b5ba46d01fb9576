/*
 * Checks the colours painted by the orders table's status cell and by OrderRenderer. It snapshots
 * their canvases and compares single pixels with theme colours. The toolkit starts once, every
 * order shares one LiveTicker for an ES future, and each snapshot is taken on the FX thread
 * through UIUtil.runAndWait.
 */
package com.melsanex.platform.databean.cell;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.common.themes.Colors;
import com.melsanex.platform.databean.Columns;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;

import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class OrderCellsTest
{
  static LiveTicker ticker;

  @BeforeAll
  static void start()
  {
    Platform.startup(() -> {});
    ticker = LiveTicker.get(new MWInstrument("ES", InstrumentType.FUTURE, "CME", "USD"));
  }

  static MWOrder order(OrderAction action, OrderStatus status)
  {
    // Every order has account "A1", id "1" and type LMT; only the side and status vary.
    return new MWOrder("A1", "1", ticker, action, OrderType.LMT, status);
  }

  static Color pixel(Canvas c, double x, double y)
  {
    // Snapshots the whole canvas with default parameters; the coordinates are truncated to whole
    // pixels.
    return c.snapshot(null, null).getPixelReader().getColor((int) x, (int) y);
  }

  /**
   * Each colour channel may differ by 0.02 to allow for rounding when colours are converted; alpha
   * is not compared.
   */
  static void near(java.awt.Color expected, Color actual)
  {
    Color e = UIUtil.toFXColor(expected);
    assertEquals(e.getRed(), actual.getRed(), .02);
    assertEquals(e.getGreen(), actual.getGreen(), .02);
    assertEquals(e.getBlue(), actual.getBlue(), .02);
  }

  @Test
  void theOrdersTableStatusCellPaintsTheStatusAndTheTransmitButtonOnceChanged() throws Exception
  {
    MWOrder order = order(OrderAction.SELL, OrderStatus.SUBMITTED);
    AtomicReference<Canvas> canvas = new AtomicReference<>();
    UIUtil.runAndWait(() -> {
      TableView<MWOrder> table = new TableView<>();
      TableColumn<MWOrder, Object> status = new TableColumn<>("status");
      status.setCellValueFactory(r -> new SimpleObjectProperty<>(r.getValue().getStatus()));
      // The raw Callback cast lets the cell factory from Columns.Order.STATUS be set on this
      // column.
      status.setCellFactory((javafx.util.Callback) Columns.Order.STATUS.getCellFactory());
      status.setPrefWidth(90);
      table.getColumns().add(status);
      table.getItems().add(order);
      Stage stage = new Stage();
      stage.setScene(new Scene(table, 200, 100));
      // The stage is shown and laid out so the table builds its cells. The status cell is then
      // picked by its row holding this order.
      stage.show();
      table.layout();
      OrderStatusCell cell = (OrderStatusCell) table.lookupAll(".table-cell").stream()
          .filter(n -> n instanceof OrderStatusCell s && s.getTableRow() != null && s.getTableRow().getItem() == order).findFirst().get();
      // The canvas is passed out through an AtomicReference so later FX-thread checks can sample
      // it.
      canvas.set((Canvas) cell.getGraphic());
    });
    Canvas c = canvas.get();
    // Near the right edge, mid-height, the cell shows the SUBMITTED background. At the top left it
    // shows the cancel colour.
    UIUtil.runAndWait(() -> near(ChartTheme.getTheme().SUBMITTED_BG, pixel(c, c.getWidth() - 3, c.getHeight() / 2)));
    UIUtil.runAndWait(() -> near(ChartTheme.getTheme().CANCEL_BG, pixel(c, 3, 2)));

    // After each change the test waits 200 ms so the cell can repaint before it is sampled. Once
    // adjusted, a SELL order's top left turns to the sell transmit colour.
    order.setAdjusted(true);
    Thread.sleep(200);
    UIUtil.runAndWait(() -> near(Colors.getTransmitSell(), pixel(c, 3, 2)));

    // Filled and no longer adjusted, the top left shows the FILLED background instead of the
    // transmit or cancel colour.
    order.setStatus(OrderStatus.FILLED);
    order.setAdjusted(false);
    Thread.sleep(200);
    UIUtil.runAndWait(() -> near(ChartTheme.getTheme().FILLED_BG, pixel(c, 3, 2)));
  }

  @Test
  void theOrderRendererPaintsBySideAndFill()
  {
    UIUtil.runAndWait(() -> {
      OrderRenderer r = new OrderRenderer();
      r.setWidth(80);
      r.setHeight(20);
      r.setOrder(order(OrderAction.SELL, OrderStatus.SUBMITTED));
      r.draw();
      // Sampled at mid-width on the top row: a submitted SELL shows the sell colour, and a filled
      // BUY shows exactly gray.
      near(Colors.getSell(), pixel(r, 40, 2));
      r.setOrder(order(OrderAction.BUY, OrderStatus.FILLED));
      r.draw();
      assertEquals(Color.GRAY, pixel(r, 40, 2));
      r.setShowCancel(true);
      r.setOrder(order(OrderAction.BUY, OrderStatus.SUBMITTED));
      r.draw();
      // With showCancel on, x = 75 of the 80-pixel width shows the cancel colour.
      near(ChartTheme.getTheme().CANCEL_BG, pixel(r, 75, 2));
    });
  }
}
