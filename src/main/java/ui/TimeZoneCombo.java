package ui;

import com.melsanex.platform.common.MessageBundle;

import java.util.Arrays;
import java.util.TimeZone;

import javafx.scene.control.ComboBox;

/** A choice of time zone by ID; the first entry is the default zone (getTimeZone null). */
public class TimeZoneCombo extends ComboBox<String>
{
  private final String defaultEntry = MessageBundle.format("LBL_DEFAULT_TIME_ZONE");

  public TimeZoneCombo(TimeZone zone)
  {
    getItems().add(defaultEntry);
    String[] ids = TimeZone.getAvailableIDs();
    Arrays.sort(ids);
    getItems().addAll(ids);
    setValue(zone == null ? defaultEntry : zone.getID());
  }

  /** The zone chosen, or null for the default. */
  public TimeZone getTimeZone() { return getValue() == null || getValue().equals(defaultEntry) ? null : TimeZone.getTimeZone(getValue()); }
}
