package controls;

import com.melsanex.platform.sdk.common.Enums.BarData;

import javafx.scene.control.ComboBox;

/** A choice of the prices bars are built from: trades, bids, asks or midpoints. */
public class BarDataSelector extends ComboBox<BarData>
{
  public BarDataSelector(BarData data)
  {
    getItems().setAll(BarData.values());
    setValue(data == null ? BarData.PRICE : data);
  }

  public BarData getSelectedData() { return getValue(); }
}
