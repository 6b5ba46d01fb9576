package bottompanel;

import com.melsanex.platform.common.Enums.TPWidget;
import com.melsanex.platform.databean.Settings;

import java.util.ArrayList;
import java.util.List;

/** The controls a trading panel's bottom panel shows, in order, when it is laid out as widgets. */
public class BottomPanelSettings extends Settings
{
  private static final Definition DEFINITION = new Definition()
  {
    @Override
    protected void doMapping()
    {
      map("widgets", List.of("QUANTITY", "TIF_CHOOSER", "BUY_MKT", "SELL_MKT", "BUY_BID", "SELL_ASK", "CANCEL_ALL", "FLATTEN"));
    }
  };

  @Override
  protected Definition getDefinition() { return DEFINITION; }

  public List<BottomPanelWidget> getWidgets()
  {
    List<BottomPanelWidget> list = new ArrayList<>();
    for (Object o : (List)get("widgets")) list.add(new BottomPanelWidget(TPWidget.valueOf(o.toString())));
    return list;
  }
}
