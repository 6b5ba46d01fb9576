package app.indicators;

import com.melsanex.platform.common.MessageBundle;
import com.melsanex.platform.databean.IndicatorHome;
import com.melsanex.platform.sdk.common.IndicatorInfo;

import javafx.scene.control.CheckBox;

/** Whether a value (e.g. a band's) is marked by an indicator on the price axis. */
public class IndicatorPicker extends CheckBox
{
  private final String name;

  public IndicatorPicker(String name)
  {
    super(MessageBundle.format("LBL_SHOW_INDICATOR"));
    this.name = name;
  }

  /** The indicator as set: an IndicatorInfo of the picker's name. */
  public IndicatorInfo getValue() { return IndicatorHome.of(name, isSelected()); }

  /** Shows an indicator (an IndicatorInfo or a flag). */
  public void setValue(Object v)
  {
    if (v instanceof IndicatorInfo i) setSelected(i.isEnabled());
    else setSelected(Boolean.TRUE.equals(v));
  }
}
