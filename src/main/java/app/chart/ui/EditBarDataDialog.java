/*
 * Lets the user edit the trade prices or the ask and bid prices of one chart bar, or remove it.
 * The constructor builds one spinner per price and shows the trade rows and bid/ask rows only if
 * the instrument has that kind of data. When OK is pressed, the edited values are rounded and
 * written into the bar, which is then validated. After that a background task fits the underlying
 * base-size bars to the new prices and saves them. If the bar has a larger size than its base
 * size, all spinners are limited to the bar's trade low-to-high range.
 */
package app.chart.ui;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.MWException;
import com.melsanex.common.Scheduler;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.InstrumentViews;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.BarDataRequest;
import com.melsanex.platform.service.DataStartLookup;
import com.melsanex.platform.ui.draw.DrawingPanel;

import bars.Bar2;
import bars.BaseBar;
import bars.BidAskBar;
import controls.BaseDialog;

import java.util.List;

import javafx.scene.control.Alert;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory.DoubleSpinnerValueFactory;

public class EditBarDataDialog extends BaseDialog {
  public EditBarDataDialog(final DrawingPanel panel, final Bar2 editBar, final MWInstrument instr) {
    super(panel);
    setTitle(translate("TITLE_EDIT_DATA"));
    setIcon(Icon.DATA_EDIT_TOOL);
    setMessage("MSG_EDIT_DATA", 350);
    final var removeBtn = createButton("BTN_REMOVE");
    addButtons(createOkButton(), removeBtn, createCancelButton());
    final var ticker = LiveTicker.get(instr);

    final Spinner high = createPriceSpinner(ticker, editBar.getHigh());
    final Spinner low = createPriceSpinner(ticker, editBar.getLow());
    final Spinner open = createPriceSpinner(ticker, editBar.getOpen());
    final Spinner close = createPriceSpinner(ticker, editBar.getClose());

    final Spinner askHigh = createPriceSpinner(ticker, editBar.getAskHigh());
    final Spinner askLow = createPriceSpinner(ticker, editBar.getAskLow());
    final Spinner askOpen = createPriceSpinner(ticker, editBar.getAskOpen());
    final Spinner askClose = createPriceSpinner(ticker, editBar.getAskClose());
    final Spinner bidHigh = createPriceSpinner(ticker, editBar.getBidHigh());
    final Spinner bidLow = createPriceSpinner(ticker, editBar.getBidLow());
    final Spinner bidOpen = createPriceSpinner(ticker, editBar.getBidOpen());
    final Spinner bidClose = createPriceSpinner(ticker, editBar.getBidClose());

    // An aggregated bar is one whose size differs from its base size; for it every spinner, bid
    // and ask included, is bounded by the trade low and high, e.g. low 10 and high 12 allow only
    // 10 to 12.
    if (ThemeManager.toBaseBarSize(editBar.getBarSize(), instr) != editBar.getBarSize()) {
      setSpinnerRange(high, editBar.getLow(), editBar.getHigh());
      setSpinnerRange(low, editBar.getLow(), editBar.getHigh());
      setSpinnerRange(open, editBar.getLow(), editBar.getHigh());
      setSpinnerRange(close, editBar.getLow(), editBar.getHigh());
      setSpinnerRange(askHigh, editBar.getLow(), editBar.getHigh());
      setSpinnerRange(askLow, editBar.getLow(), editBar.getHigh());
      setSpinnerRange(askOpen, editBar.getLow(), editBar.getHigh());
      setSpinnerRange(askClose, editBar.getLow(), editBar.getHigh());
      setSpinnerRange(bidHigh, editBar.getLow(), editBar.getHigh());
      setSpinnerRange(bidLow, editBar.getLow(), editBar.getHigh());
      setSpinnerRange(bidOpen, editBar.getLow(), editBar.getHigh());
      setSpinnerRange(bidClose, editBar.getLow(), editBar.getHigh());
    }

    UIUtil.bindOkButton(okButton, high, low, open, close, 
        askHigh, askLow, askOpen, askClose, 
        bidHigh, bidLow, bidOpen, bidClose
    );

    int row = 0;
    final var pane = getGridPane();
    // Rows are added only for the data the instrument has; spinners left out still exist and keep
    // the bar's original prices.
    if (AccountService.hasTradeData(instr)) {
      pane.addRow(row++, createLabel("LBL_HIGH"), high);
      pane.addRow(row++, createLabel("LBL_OPEN"), open);
      pane.addRow(row++, createLabel("LBL_CLOSE"), close);
      pane.addRow(row++, createLabel("LBL_LOW"), low);
    }

    if (AccountService.hasBidAskData(instr)) {
      pane.addRow(row++, createLabel("LBL_ASK_HIGH"), askHigh);
      pane.addRow(row++, createLabel("LBL_ASK_OPEN"), askOpen);
      pane.addRow(row++, createLabel("LBL_ASK_CLOSE"), askClose);
      pane.addRow(row++, createLabel("LBL_ASK_LOW"), askLow);
      pane.addRow(row++, createLabel("LBL_BID_HIGH"), bidHigh);
      pane.addRow(row++, createLabel("LBL_BID_OPEN"), bidOpen);
      pane.addRow(row++, createLabel("LBL_BID_CLOSE"), bidClose);
      pane.addRow(row++, createLabel("LBL_BID_LOW"), bidLow);
    }

    pane.setPadding(UIUtil.insets(5, 15, 5, 20));
    setContent(pane);

    okButton.setOnAction(ev -> {
      // The bar type decides which prices are written: a BaseBar gets the four trade prices, a
      // BidAskBar gets ask and bid prices and is then recalculated, each value rounded by the
      // instrument.
      setProcessing(true);
      if (editBar instanceof BaseBar) {
        editBar.setOpen(instr.round(Util.toFloat(open.getValue())));
        editBar.setHigh(instr.round(Util.toFloat(high.getValue())));
        editBar.setLow(instr.round(Util.toFloat(low.getValue())));
        editBar.setClose(instr.round(Util.toFloat(close.getValue())));
      }
      else if (editBar instanceof BidAskBar) {
        editBar.setAskOpen(instr.round(Util.toFloat(askOpen.getValue())));
        editBar.setAskHigh(instr.round(Util.toFloat(askHigh.getValue())));
        editBar.setAskLow(instr.round(Util.toFloat(askLow.getValue())));
        editBar.setAskClose(instr.round(Util.toFloat(askClose.getValue())));

        editBar.setBidOpen(instr.round(Util.toFloat(bidOpen.getValue())));
        editBar.setBidHigh(instr.round(Util.toFloat(bidHigh.getValue())));
        editBar.setBidLow(instr.round(Util.toFloat(bidLow.getValue())));
        editBar.setBidClose(instr.round(Util.toFloat(bidClose.getValue())));
        // Recalculates before validate so validation sees the bar rebuilt from the new ask and bid
        // prices.
        editBar.recalculate(instr);
      }
      // An invalid bar stops here and nothing is saved; the dialog takes input again.
      if (!editBar.validate(instr)) {
        setProcessing(false);
        return;
      }

      // Loading and saving run off the UI thread; the error alert and the reset of the processing
      // and busy flags are sent back through UIUtil.runLater, and the finally block resets them on
      // failure as well as success.
      Scheduler.runAsync(() -> {
        try {
          final var bars = collectAdjustedBars(editBar, instr);
          // The last argument is true unless the chart is in replay mode; the same flag is passed
          // when a bar is removed.
          DataStartLookup.saveBars(instr, bars, !panel.getDataSource().isReplayMode());
          panel.refresh();
        }
        catch(final MWException ex) {
          ex.printStackTrace();
          UIUtil.runLater(() -> new Alert(Alert.AlertType.ERROR, ex.getMessage()).show());
        }
        finally {
          UIUtil.runLater(() -> {
            setProcessing(false);
            setBusy(false);
          });
        }
      });
    });

    removeBtn.setOnAction(ev -> {
      // The bar is removed only after the user confirms.
      confirm("TITLE_CONFIRM_REMOVE_BAR", "MSG_CONFIRM_REMOVE_BAR", confirmEv -> {
        InstrumentViews.removeBar(panel, editBar, instr, !panel.getDataSource().isReplayMode());
        setBusy(false);
      });
    });
  }

  /**
   * Casts the spinner's value factory, so this works only with a DoubleSpinnerValueFactory.
   */
  private void setSpinnerRange(final Spinner spinner, final double min, final double max) {
    ((DoubleSpinnerValueFactory)spinner.getValueFactory()).setMax(max);
    ((DoubleSpinnerValueFactory)spinner.getValueFactory()).setMin(min);
  }

  /** Loads the underlying data bars of the edited bar and fits their prices into the edited values. */
  private List collectAdjustedBars(final Bar2 origBar, final MWInstrument instr) {
    // When the bar is already base size, the edited bar alone is saved; otherwise the base bars
    // inside its time span are loaded and clamped so together they match the edited prices.
    final var tick = ThemeManager.toBaseBarSize(origBar.getBarSize(), instr);
    if (tick == origBar.getBarSize()) {
      return Util.list(origBar);
    }
    final var req = new BarDataRequest(null, instr, tick, false);
    // The range runs from the bar's start time to 1000 before its end time; an empty result skips
    // the loop and returns an empty list.
    final var bars = DataStartLookup.getBars(req, origBar.getStartTime(), origBar.getEndTime() - 1000);
    for(final Bar2 b : (List<Bar2>)bars) {
      // The first and last base bars are found by reference, so only the first takes the edited
      // open and only the last takes the edited close.
      final boolean first = b == bars.get(0);
      final boolean last = b == bars.get(bars.size() - 1);
      if (b instanceof BaseBar) {
        if (first && b.getOpen() != origBar.getOpen()) b.setOpen(origBar.getOpen());
        // A high or low outside the edited range is replaced by the edited bound; e.g. with edited
        // low 10 and high 12, a base high of 12.5 becomes 12 and a base low of 9 becomes 10.
        if (b.getHigh() > origBar.getHigh() || b.getHigh() < origBar.getLow()) b.setHigh(origBar.getHigh());
        if (b.getLow() < origBar.getLow() || b.getLow() > origBar.getHigh()) b.setLow(origBar.getLow());
        if (last && b.getClose() != origBar.getClose()) b.setClose(origBar.getClose());
  
        // After the high and low move, open and close are pulled back inside the base bar's own
        // range, e.g. an open of 12.3 above a new high of 12 becomes 12.
        if (b.getOpen() > b.getHigh()) b.setOpen(b.getHigh());
        if (b.getOpen() < b.getLow()) b.setOpen(b.getLow());
        if (b.getClose() > b.getHigh()) b.setClose(b.getHigh());
        if (b.getClose() < b.getLow()) b.setClose(b.getLow());
      }
      else if (b instanceof BidAskBar) {
        // Ask prices
        if (first && b.getAskOpen() != origBar.getAskOpen()) b.setAskOpen(origBar.getAskOpen());
        if (b.getAskHigh() > origBar.getAskHigh() || b.getAskHigh() < origBar.getAskLow()) b.setAskHigh(origBar.getAskHigh());
        if (b.getAskLow() < origBar.getAskLow() || b.getAskLow() > origBar.getAskHigh()) b.setAskLow(origBar.getAskLow());
        if (last && b.getAskClose() != origBar.getAskClose()) b.setAskClose(origBar.getAskClose());
        if (b.getAskOpen() > b.getAskHigh()) b.setAskOpen(b.getAskHigh());
        if (b.getAskOpen() < b.getAskLow()) b.setAskOpen(b.getAskLow());
        if (b.getAskClose() > b.getAskHigh()) b.setAskClose(b.getAskHigh());
        if (b.getAskClose() < b.getAskLow()) b.setAskClose(b.getAskLow());
  
        // Bid prices
        if (first && b.getBidOpen() != origBar.getBidOpen()) b.setBidOpen(origBar.getBidOpen());
        if (b.getBidHigh() > origBar.getBidHigh() || b.getBidHigh() < origBar.getBidLow()) b.setBidHigh(origBar.getBidHigh());
        if (b.getBidLow() < origBar.getBidLow() || b.getBidLow() > origBar.getBidHigh()) b.setBidLow(origBar.getBidLow());
        if (last && b.getBidClose() != origBar.getBidClose()) b.setBidClose(origBar.getBidClose());
        if (b.getBidOpen() > b.getBidHigh()) b.setBidOpen(b.getBidHigh());
        if (b.getBidOpen() < b.getBidLow()) b.setBidOpen(b.getBidLow());
        if (b.getBidClose() > b.getBidHigh()) b.setBidClose(b.getBidHigh());
        if (b.getBidClose() < b.getBidLow()) b.setBidClose(b.getBidLow());
  
        // Recalculates each bid/ask base bar after its prices change.
        b.recalculate(instr);
      } 
    }
    return bars;
  }
}
