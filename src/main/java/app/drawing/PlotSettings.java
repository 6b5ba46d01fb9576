package app.drawing;

import com.melsanex.platform.databean.Settings;

import org.json.JSONObject;

/** One plot (pane part) of a study, by name: shown or not, and its top and bottom insets in pixels. */
public class PlotSettings extends Settings
{
  public PlotSettings() {}

  public PlotSettings(JSONObject json) { fromJSON(json); }

  public String getName() { return (String) get("name"); }
  public void setName(String name) { set("name", name); }
  public void setEnabled(boolean b) { set("enabled", b); }
  public void setTopInset(int i) { set("topInset", i); }
  public void setBottomInset(int i) { set("bottomInset", i); }

  /** True when anything but the name differs from the defaults. */
  public boolean hasCustomValues()
  {
    PlotSettings d = new PlotSettings();
    d.setName(getName());
    return !equals(d);
  }

  public PlotSettings copy() { return (PlotSettings) clone(); }

  @Override
  protected Definition getDefinition() { return DEFINITION; }

  private static final Definition DEFINITION = new Definition()
  {
    @Override
    protected void doMapping()
    {
      map("name", "");
      map("enabled", true);
      map("topInset", 0);
      map("bottomInset", 0);
    }
  };
}
