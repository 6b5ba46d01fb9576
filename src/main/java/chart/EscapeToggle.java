package chart;

import com.melsanex.platform.common.ThemeManager;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;

/**
 * Arms click trading on a ladder: while it is on, a click on a price row places an order there.
 * The Escape key turns it off.
 */
public class EscapeToggle extends ToggleButton
{
  private final ReadOnlyBooleanWrapper active = new ReadOnlyBooleanWrapper();

  public EscapeToggle()
  {
    super("\u26A1");
    setTooltip(new Tooltip(ThemeManager.translate("TT_CLICK_TRADING")));
    setFocusTraversable(false);
    setSelected(true);
    active.bind(selectedProperty());
  }

  public BooleanProperty enabledProperty() { return selectedProperty(); }

  /** True while clicks on the ladder trade. */
  public ReadOnlyBooleanProperty activeProperty() { return active.getReadOnlyProperty(); }
}
