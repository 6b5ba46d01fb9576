package styles;

import com.melsanex.platform.databean.Settings;

import java.awt.Color;

/** The icon drawn at the top or bottom of a futures rollover line: on or off, its colour and size. */
public class RollMarker extends Settings
{
  public boolean isEnabled() { return is("enabled"); }
  public void setEnabled(boolean b) { set("enabled", b); }
  public Color getColor() { return (Color) get("color"); }
  public int getSize() { return ((Number) get("size")).intValue(); }

  @Override
  protected Definition getDefinition() { return DEFINITION; }

  private static final Definition DEFINITION = new Definition()
  {
    @Override
    protected void doMapping()
    {
      map("enabled", false);
      map("color", new Color(200, 120, 0));
      map("size", 8);
    }
  };
}
