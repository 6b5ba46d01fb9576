/*
 * Settings tab for the order book's depth, where each control is bound to a key of the inherited
 * settings: four numeric spinners and a rounding choice over every TPRMethod, then four on/off
 * check boxes.
 */
package app.trading;

import com.melsanex.platform.common.Enums.TPRMethod;

import controls.ContentPanel;

/** How the order book shows the depth: levels, tick grouping and rounding, split orders, update rate, bars. */
public class DepthPage extends ContentPanel
{
  public DepthPage() { super("TAB_DEPTH"); }

  @Override
  protected void buildControls()
  {
    // Restarts the row counter so the controls stack from the top of the grid in the order
    // written.
    row = 0;
    grid.addRow(row++, label("LBL_MAX_LEVELS"), spinner(settings, "maxLevels", 1, 500, 1));
    grid.addRow(row++, label("LBL_TICK_GROUPING"), spinner(settings, "tickGrouping", 1, 1000, 1));
    grid.addRow(row++, label("LBL_ROUNDING"), comboBox(settings, "rounding", TPRMethod.values()));
    grid.addRow(row++, label("LBL_UPDATE_INTERVAL"), spinner(settings, "updateInterval", 10, 10000, 10));
    grid.addRow(row++, checkBox(settings, "splitOrders", "LBL_SPLIT_ORDERS"));
    grid.addRow(row++, checkBox(settings, "depthBars", "LBL_DEPTH_BARS"));
    grid.addRow(row++, checkBox(settings, "quantityBars", "LBL_QUANTITY_BARS"));
    grid.addRow(row++, checkBox(settings, "volumeFormat", "LBL_VOLUME_FORMAT"));
  }
}
