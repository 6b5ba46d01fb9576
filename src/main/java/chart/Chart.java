package chart;

import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.ExitStrategy;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.ui.draw.DrawingPanel;

import app.orderbook.OrderBookPanel;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.layout.BorderPane;

import ladder.DomPanel;

/**
 * A chart of an instrument with its trading panels: the chart in the middle, a DOM on its right
 * and an order book on its left when they are open. The panels trade the chart's instrument (its
 * contract) for the chart's account.
 */
public class Chart extends BorderPane
{
  private final ObjectProperty<MWInstrument> instrument = new SimpleObjectProperty<>();
  private final ObjectProperty<MWInstrument> contract = new SimpleObjectProperty<>();
  private final ObjectProperty<Ticker> ticker = new SimpleObjectProperty<>();
  private final ObjectProperty<Account> account = new SimpleObjectProperty<>();
  private final ObjectProperty<ExitStrategy> exitStrategy = new SimpleObjectProperty<>();
  /** The drawing (chart) that has the focus. */
  private final ObjectProperty<DrawingPanel> context = new SimpleObjectProperty<>();
  private final List<DrawingPanel> drawings = new ArrayList<>();
  private DomPanel dom;
  private OrderBookPanel orderBook;

  public Chart(MWInstrument instr)
  {
    instrument.addListener((o, a, i) -> {
      contract.set(i);
      ticker.set(i == null ? null : LiveTicker.get(i));
    });
    instrument.set(instr);
  }

  public ObjectProperty instrumentProperty() { return instrument; }
  public ObjectProperty tickerProperty() { return ticker; }
  public ObjectProperty accountProperty() { return account; }
  public ObjectProperty exitStrategyProperty() { return exitStrategy; }
  public ObjectProperty contractProperty() { return contract; }
  public ObjectProperty selectedInstrumentProperty() { return contract; }
  public ObjectProperty<DrawingPanel> contextProperty() { return context; }

  public Ticker getTicker() { return ticker.get(); }

  /** The ticker of the contract the panels trade. */
  public Ticker getEffectiveTicker() { return contract.get() == null ? getTicker() : LiveTicker.get(contract.get()); }

  /** Shows the drawing in the middle and gives it the focus. */
  public void setDrawing(DrawingPanel drawing)
  {
    if (!drawings.contains(drawing)) drawings.add(drawing);
    setCenter(drawing);
    context.set(drawing);
  }

  public DrawingPanel getDrawing() { return context.get(); }

  /** The display settings of the drawing that has the focus. */
  public com.melsanex.platform.ui.draw.ChartSettings getSettings() { return new com.melsanex.platform.ui.draw.ChartSettings(getDrawing().getBarDataSource()); }
  public List<DrawingPanel> getDrawings() { return new ArrayList<>(drawings); }

  /** Lays the chart and its panels out again, e.g. after a panel moved to the other side. */
  public void relayout() { requestLayout(); }
  public void updateLayout() { relayout(); }

  /** Opens or closes the DOM beside the chart. */
  public void setOpen(boolean open)
  {
    if (open && dom == null) {
      dom = new DomPanel(this, instrument.get());
      dom.setSubscribed(true);
      setRight(dom);
    }
    else if (!open && dom != null) {
      setRight(null);
      dom.destroy();
      dom = null;
    }
  }

  /** Opens or closes the order book beside the chart. */
  public void setOrderBookVisible(boolean visible)
  {
    if (visible && orderBook == null) {
      orderBook = new OrderBookPanel(this, instrument.get());
      setLeft(orderBook);
    }
    else if (!visible && orderBook != null) {
      setLeft(null);
      orderBook.destroy();
      orderBook = null;
    }
  }

  /** The link of the chart's window, or null when it follows no other window. */
  public com.melsanex.platform.common.Enums.ChartLink getChartLink() { return null; }

  public List<DrawingPanel> getPanels() { return getDrawings(); }

  public void refresh() { for (DrawingPanel d : drawings) d.refresh(); }
}
