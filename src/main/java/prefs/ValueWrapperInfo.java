/*
 * Keeps an on/off flag and one double. getNVPs saves them under the keys enabled and value, and
 * fromJSON reads them back under the same keys. The typed getters only convert that double.
 */
package prefs;

import com.melsanex.platform.common.ConfigSource;

import java.util.List;

import org.json.JSONObject;

/** A number setting that can be switched off (a fixed row height, a depth limit...). */
public class ValueWrapperInfo implements ConfigSource
{
  private boolean enabled;
  private double value;

  /** An enabled setting of the value. */
  public ValueWrapperInfo(double value) { this(true, value); }

  public ValueWrapperInfo(boolean enabled, double value)
  {
    this.enabled = enabled;
    this.value = value;
  }

  public ValueWrapperInfo(JSONObject json) { fromJSON(json); }

  public boolean isEnabled() { return enabled; }
  public double value() { return value; }
  public double getDouble() { return value; }
  /**
   * Narrowing to float can drop digits that the double still holds.
   */
  public float getFloat() { return (float)value; }
  /**
   * Rounds to the nearest whole number instead of cutting off the fraction, so 2.5 gives 3 and 2.4
   * gives 2.
   */
  public int getInt() { return (int)Math.round(value); }

  @Override
  public List getNVPs() { return java.util.Arrays.asList(nvp("enabled", enabled), nvp("value", value)); }

  @Override
  public void fromJSON(JSONObject json)
  {
    enabled = json.is("enabled");
    value = json.getDouble("value");
  }

  @Override
  public boolean equals(Object o) { return o instanceof ValueWrapperInfo v && v.enabled == enabled && v.value == value; }

  @Override
  public int hashCode() { return java.util.Objects.hash(enabled, value); }
}
