package app.drawing;

import com.melsanex.common.Enums.Orientation;
import com.melsanex.platform.common.Enums.BraceType;
import com.melsanex.platform.common.Enums.ZoneLabelType;
import com.melsanex.platform.databean.Settings;

/** A price zone between a top (TOP_LEFT) and a bottom (BOTTOM_RIGHT) value, marked by a brace and a label on one side. */
public class ZoneComponent extends DrawingSettings
{
  protected ZoneComponent() {}

  @Override
  public String getTypeName() { return "zone"; }

  @Override
  public boolean isMultiPoint() { return true; }

  public ZoneLabelType getZoneType() { return (ZoneLabelType) get("zoneType"); }
  public BraceType getBraceType() { return (BraceType) get("braceType"); }
  public Orientation getOrientation() { return (Orientation) get("orientation"); }

  @Override
  public Settings.Definition getDefinition() { return DEFINITION; }

  private static final Settings.Definition DEFINITION = definition("zoneType", ZoneLabelType.PRICE, "braceType", BraceType.CURLY,
      "orientation", Orientation.RIGHT);
}
