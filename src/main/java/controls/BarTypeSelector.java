package controls;

import com.melsanex.platform.common.Enums.BarType;

import javafx.scene.control.ComboBox;

/** A choice of how bars are drawn (candles, OHLC bars, a line, ...); with all set, "no bars" is offered too. */
public class BarTypeSelector extends ComboBox<BarType>
{
  public BarTypeSelector(BarType type, boolean all)
  {
    for (BarType t : BarType.values()) if (all || t != BarType.NO_BARS) getItems().add(t);
    setValue(type == null ? BarType.CANDLESTICK : type);
  }

  public BarType getSelectedType() { return getValue(); }
}
