package setting;

/** A setting's value as one of the settings maps keeps it. */
public class SettingValue
{
  private final Object value;

  public SettingValue(Object value) { this.value = value; }

  public Object getValue() { return value; }
}
