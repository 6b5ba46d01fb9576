/*
 * General tab for zones. It holds bound boxes for zone label type, brace type and orientation,
 * plus two spinners for the zone's top and bottom values. The spinners are not bound to
 * properties: they start from the TOP_LEFT and BOTTOM_RIGHT coordinate values and are compared and
 * written back by hand in isChanged and applyChanges.
 */
package app.studies.settings;

import app.drawing.ZoneComponent;
import config.ConfigDialog;
import config.ConfigPage;

import com.melsanex.common.Enums.Orientation;
import com.melsanex.platform.common.Enums;

import javafx.scene.control.Spinner;

class ZoneGeneralTab extends ConfigPage {
  private Spinner topValue;
  private Spinner bottomValue;
  final ZoneSettingsPage owner;

  public ZoneGeneralTab(ZoneSettingsPage owner, ConfigDialog dialog) {
    this.owner = owner;
    super(dialog, "TAB_GENERAL", "MSG_COMPONENT_GENERAL");
  }

  @Override
  protected void buildControls() {
    ZoneComponent zone = (ZoneComponent)owner.getSettings();
    topValue = spinner(owner.getSettingsModel(), zone.getCoordinate(Enums.Coordinate.TOP_LEFT).getValue());
    bottomValue = spinner(owner.getSettingsModel(), zone.getCoordinate(Enums.Coordinate.BOTTOM_RIGHT).getValue());

    addLabeled("LBL_ZONE_TYPE", comboBox(owner.getSettings(), "zoneType", Enums.ZoneLabelType.values()));
    addLabeled("LBL_BRACE_TYPE", comboBox(owner.getSettings(), "braceType", Enums.BraceType.values()));
    // Orientation is limited to LEFT and RIGHT here.
    addLabeled("LBL_ORIENTATION", comboBox(owner.getSettings(), "orientation", new Orientation[] {Orientation.LEFT, Orientation.RIGHT}));
    addLabeled("LBL_TOP_VALUE", topValue);
    addLabeled("LBL_BOTTOM_VALUE", bottomValue);
  }

  @Override
  protected boolean isChanged() {
    ZoneComponent zone = (ZoneComponent)owner.getSettings();
    // Compares the raw spinner values, before any swap, with the stored coordinates.
    if (zone.getCoordinate(Enums.Coordinate.TOP_LEFT).getValue() != com.melsanex.common.Util.toDouble(topValue.getValue())) return true;
    if (zone.getCoordinate(Enums.Coordinate.BOTTOM_RIGHT).getValue() != com.melsanex.common.Util.toDouble(bottomValue.getValue())) return true;
    return super.isChanged();
  }

  @Override
  protected void applyChanges() {
    // The bound settings are stored first, and the two coordinates are set afterwards.
    super.applyChanges();
    ZoneComponent zone = (ZoneComponent)owner.getSettings();
    double top = com.melsanex.common.Util.toDouble(topValue.getValue());
    double bottom = com.melsanex.common.Util.toDouble(bottomValue.getValue());
    // Makes TOP_LEFT receive the larger value; for example, top 10 and bottom 20 become 20 and 10,
    // and equal values are left as they are.
    if (top < bottom) {
      double tmp = top;
      top = bottom;
      bottom = tmp;
    }
    // Both values pass through the study's toPrice before they are stored.
    zone.getCoordinate(Enums.Coordinate.TOP_LEFT).setValue(owner.getStudy().getStudy().toPrice(top));
    zone.getCoordinate(Enums.Coordinate.BOTTOM_RIGHT).setValue(owner.getStudy().getStudy().toPrice(bottom));
  }
}
