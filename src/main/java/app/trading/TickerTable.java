/*
 * A ticker table whose column set and preferred width depend on whether the account has full
 * quotes. It shows either a given list of rows or one instrument; for an option, the underlying's
 * live ticker is placed above the option. Column widths are recomputed after every content change.
 */
package app.trading;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.databean.Columns;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TableColumnInfo;
import com.melsanex.platform.databean.TableConfig;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.service.AccountService;

import controls.ColumnMenuItemSource;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.TableView;

public class TickerTable extends TableView implements ColumnMenuItemSource {
  public TickerTable() {
    // The column definitions are cloned before the TableConfig is built, so configuring this table
    // works on a copy of the shared Columns arrays.
    TableConfig cols = new TableConfig((TableColumnInfo[])Util.clone(AccountService.hasFullQuotes((MWInstrument)null) ? Columns.Ticker.QUOTE_ALL : Columns.Ticker.QUOTE_BA_ONLY));
    this.setStyle("-fx-border-width: 0;");
    getStyleClass().add("hidden-hscroll");
    setPlaceholder(new Label());
    cols.configure(this);
    // The full-quote column set gets 625 scaled pixels and the bid/ask-only set gets 525.
    setPrefWidth(scaled(AccountService.hasFullQuotes((MWInstrument)null) ? 625 : 525));
    UIUtil.resizeTable(this);
    installColumnMenu(this);
  }

  public void setRows(List rows) {
    getItems().setAll(rows);
    // Columns are resized after each row change so widths follow the new content.
    UIUtil.resizeTable(this);
  }

  public void setInstrument(Instrument inst) {
    List instruments = new ArrayList();
    instruments.add(inst);

    if (inst instanceof LiveTicker) {
      MWInstrument instrument = ((LiveTicker)inst).getInstrument();
      if (instrument.isOption()) {
        try {
          // The underlying is inserted at index 0 so it is listed before the option.
          instruments.add(0, LiveTicker.get(instrument.getUnderlyingInstrument()));
        }
        catch (Exception e) {
          // If the underlying's ticker cannot be loaded, the stack trace is printed and the table
          // still shows the option alone.
          e.printStackTrace();
        }
      }
    }

    getItems().setAll(instruments);
    UIUtil.resizeTable(this);
  }
}
