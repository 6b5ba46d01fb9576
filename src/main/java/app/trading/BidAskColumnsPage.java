package app.trading;

import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.ui.table.ColumnValue;

import controls.ContentPanel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.CheckBox;

/**
 * The order book's columns: each is shown while its box is ticked. Shown columns keep their
 * order and width; a column ticked again is added at the end.
 */
public class BidAskColumnsPage extends ContentPanel
{
  /** The order book's columns (property names) in their usual order. */
  public static final List<String> COLUMNS = List.of("bidMM", "bidSum", "bidValue", "bidSize", "bidPrice", "askPrice", "askSize", "askValue", "askSum", "askMM");

  private final Map<String, CheckBox> boxes = new LinkedHashMap<>();

  public BidAskColumnsPage(Settings settings) { this(settings, "TAB_BID_ASK_COLUMNS"); }

  protected BidAskColumnsPage(Settings settings, String titleKey)
  {
    super(titleKey);
    setSettings(settings);
  }

  /** The columns offered, in their usual order. */
  protected List<String> columnNames() { return COLUMNS; }

  private List<ColumnValue> shown() { return ((TradingPanelSettings)settings).getColumnValues(); }

  @Override
  protected void buildControls()
  {
    row = 0;
    List<String> names = new ArrayList<>();
    for (ColumnValue v : shown()) names.add(v.getName());
    for (String c : columnNames()) {
      CheckBox box = new CheckBox(translate("COL_" + c));
      box.setSelected(names.contains(c));
      box.selectedProperty().addListener((o, a, b) -> markChanged());
      boxes.put(c, box);
      grid.addRow(row++, box);
    }
    onApply(this::save);
  }

  void save()
  {
    List<ColumnValue> list = new ArrayList<>();
    for (ColumnValue v : shown()) if (boxes.containsKey(v.getName()) && boxes.get(v.getName()).isSelected()) list.add(v);
    for (Map.Entry<String, CheckBox> e : boxes.entrySet()) {
      boolean listed = list.stream().anyMatch(v -> v.getName().equals(e.getKey()));
      if (e.getValue().isSelected() && !listed) list.add(new ColumnValue(e.getKey()));
    }
    settings.set("columns", list);
  }
}
