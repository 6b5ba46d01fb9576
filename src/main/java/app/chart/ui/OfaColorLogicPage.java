/*
 * Edits the chart's exit colour settings: the value-area and cluster-area percentages, the colour
 * logic choice, and a buy, sell and neutral colour for each of four groups (POC, cluster, value
 * and VWAP). Each group has its own enabled checkbox. createControls reads the data source's
 * ExitSettings once to seed the controls and lay them out in rows. updateEnabledState greys out a
 * group's colours when its checkbox is cleared, hasChanges compares the controls with that same
 * ExitSettings, and save writes them back. save never writes into the shared OFASettings exit
 * object, while resetDefaults hands the data source's object to OFASettings and clears the data
 * source's reference.
 */
package app.chart.ui;

import com.melsanex.common.Util;
import com.melsanex.platform.databean.ofa.ExitSettings;
import com.melsanex.platform.databean.ofa.OFAEnums;
import com.melsanex.platform.databean.ofa.OFAEnums.ColorLogic;
import com.melsanex.platform.databean.ofa.OFASettings;
import com.melsanex.platform.ui.draw.BarDataSource;

import controls.ColorButton;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;

public class OfaColorLogicPage extends OfaSettingsPage {

  /**
   * Declared without a type argument, so getValue() returns Object and save must cast it to
   * ColorLogic.
   */
  private ComboBox logicCombo;
  private Spinner valueAreaSpinner;
  private Spinner clusterAreaSpinner;
  /**
   * One checkbox per colour group; each one decides only whether its own three colour buttons are
   * disabled.
   */
  private CheckBox pocEnabled, clusterEnabled, valueEnabled, vwapEnabled;
  private ColorButton pocBuyColor, pocSellColor, pocNeutralColor;
  private ColorButton clusterBuyColor, clusterSellColor, clusterNeutralColor;
  private ColorButton valueBuyColor, valueSellColor, valueNeutralColor;
  private ColorButton vwapBuyColor, vwapSellColor, vwapNeutralColor;

  public OfaColorLogicPage(OfaSettingsContext context) {
    super(context, "TITLE_OFA_COLOR_LOGIC", "MSG_OFA_COLOR_SETTINGS");
  }

  @Override
  protected void createControls() {
    // The controls are seeded from whatever ExitSettings the data source returns now, which may be
    // the shared default object; this method reads it but never writes to it.
    ExitSettings settings = getContext().getDataSource().getExitSettings();
    valueAreaSpinner = addSpinner(settings.getValueAreaPercent(), 0.1, 100, 0.1);
    clusterAreaSpinner = addSpinner(settings.getClusterAreaPercent(), 0.1, 100, 0.1);
    logicCombo = addComboBox(OFAEnums.ColorLogic.values(), settings.getColorLogic());
    // All four checkboxes carry the same LBL_ENABLED caption, so they are told apart only by the
    // row each is placed in below.
    pocEnabled = addCheckBox("LBL_ENABLED", settings.isPocEnabled());
    clusterEnabled = addCheckBox("LBL_ENABLED", settings.isClusterEnabled());
    valueEnabled = addCheckBox("LBL_ENABLED", settings.isValueEnabled());
    vwapEnabled = addCheckBox("LBL_ENABLED", settings.isVwapEnabled());
    pocBuyColor = addColorButton(settings.getPocBuyColor());
    pocSellColor = addColorButton(settings.getPocSellColor());
    pocNeutralColor = addColorButton(settings.getPocNeutralColor());
    clusterBuyColor = addColorButton(settings.getClusterBuyColor());
    clusterSellColor = addColorButton(settings.getClusterSellColor());
    clusterNeutralColor = addColorButton(settings.getClusterNeutralColor());
    valueBuyColor = addColorButton(settings.getValueBuyColor());
    valueSellColor = addColorButton(settings.getValueSellColor());
    valueNeutralColor = addColorButton(settings.getValueNeutralColor());
    vwapBuyColor = addColorButton(settings.getVwapBuyColor());
    vwapSellColor = addColorButton(settings.getVwapSellColor());
    vwapNeutralColor = addColorButton(settings.getVwapNeutralColor());

    // Rows are added only after every control exists, and the order of these addRow calls is the
    // order on screen.
    addRow("LBL_VALUE_AREA_PERCENT", valueAreaSpinner);
    addRow("LBL_CLUSTER_AREA_PERCENT", clusterAreaSpinner);
    addRow("LBL_OFA_COLOR_LOGIC", logicCombo);
    // The row label names only the buy colour; the sell and neutral buttons get inline labels, and
    // the group's enabled checkbox ends the box.
    addRow("LBL_OFA_POC_BUY_COLOR", createBox(pocBuyColor, createLabel("LBL_OFA_SELL"), pocSellColor, createLabel("LBL_OFA_NEUTRAL"), pocNeutralColor, pocEnabled));
    addRow("LBL_OFA_CLUSTER_BUY_COLOR", createBox(clusterBuyColor, createLabel("LBL_OFA_SELL"), clusterSellColor, createLabel("LBL_OFA_NEUTRAL"), clusterNeutralColor, clusterEnabled));
    addRow("LBL_OFA_VALUE_BUY_COLOR", createBox(valueBuyColor, createLabel("LBL_OFA_SELL"), valueSellColor, createLabel("LBL_OFA_NEUTRAL"), valueNeutralColor, valueEnabled));
    addRow("LBL_OFA_VWAP_BUY_COLOR", createBox(vwapBuyColor, createLabel("LBL_OFA_SELL"), vwapSellColor, createLabel("LBL_OFA_NEUTRAL"), vwapNeutralColor, vwapEnabled));
  }

  /**
   * Each group's three buttons follow one checkbox and are disabled exactly when it is cleared;
   * clearing pocEnabled, for example, disables the three POC buttons and leaves the other groups
   * alone. The checkboxes themselves are never disabled here, so a group can always be switched
   * back on.
   */
  @Override
  public void updateEnabledState() {
    pocBuyColor.setDisable(!pocEnabled.isSelected());
    pocSellColor.setDisable(!pocEnabled.isSelected());
    pocNeutralColor.setDisable(!pocEnabled.isSelected());

    clusterBuyColor.setDisable(!clusterEnabled.isSelected());
    clusterSellColor.setDisable(!clusterEnabled.isSelected());
    clusterNeutralColor.setDisable(!clusterEnabled.isSelected());

    valueBuyColor.setDisable(!valueEnabled.isSelected());
    valueSellColor.setDisable(!valueEnabled.isSelected());
    valueNeutralColor.setDisable(!valueEnabled.isSelected());

    vwapBuyColor.setDisable(!vwapEnabled.isSelected());
    vwapSellColor.setDisable(!vwapEnabled.isSelected());
    vwapNeutralColor.setDisable(!vwapEnabled.isSelected());
  }

  @Override
  public void save() {
    // Values are always written into the data source's own object, never into the shared default.
    ExitSettings settings = getContext().getDataSource().getExitSettings();
    // never edit the shared defaults; give the data source its own settings first
    if (settings == OFASettings.getExitSettings()) {
      settings = new ExitSettings();
      getContext().getDataSource().setExitSettings(settings);
    }

    // The cast is needed because logicCombo is raw; the combo was filled only with ColorLogic
    // values.
    settings.setColorLogic((ColorLogic) logicCombo.getValue());
    settings.setPocEnabled(pocEnabled.isSelected());
    settings.setClusterEnabled(clusterEnabled.isSelected());
    settings.setValueEnabled(valueEnabled.isSelected());
    settings.setVwapEnabled(vwapEnabled.isSelected());
    settings.setValueAreaPercent(Util.toDouble(valueAreaSpinner.getValue()));
    settings.setClusterAreaPercent(Util.toDouble(clusterAreaSpinner.getValue()));
    settings.setPocBuyColor(pocBuyColor.getColor());
    settings.setPocSellColor(pocSellColor.getColor());
    settings.setPocNeutralColor(pocNeutralColor.getColor());
    settings.setClusterBuyColor(clusterBuyColor.getColor());
    settings.setClusterSellColor(clusterSellColor.getColor());
    settings.setClusterNeutralColor(clusterNeutralColor.getColor());
    settings.setValueBuyColor(valueBuyColor.getColor());
    settings.setValueSellColor(valueSellColor.getColor());
    settings.setValueNeutralColor(valueNeutralColor.getColor());
    settings.setVwapBuyColor(vwapBuyColor.getColor());
    settings.setVwapSellColor(vwapSellColor.getColor());
    settings.setVwapNeutralColor(vwapNeutralColor.getColor());
  }

  @Override
  public boolean hasChanges() {
    ExitSettings settings = getContext().getDataSource().getExitSettings();
    // Returns true as soon as one control differs, and || skips the remaining checks. Both sides
    // of each percentage pass through the same Util.roundDouble call with argument 1, so
    // floating-point noise does not count as a change. For example, 0.30000000000000004 against
    // 0.3 compares equal if that rounding keeps one decimal. The colour logic uses !=, which is
    // enough for enum constants; colours go through Util.compare.
    return Util.roundDouble(Util.toDouble(valueAreaSpinner.getValue()), 1) != Util.roundDouble(settings.getValueAreaPercent(), 1) ||
        Util.roundDouble(Util.toDouble(clusterAreaSpinner.getValue()), 1) != Util.roundDouble(settings.getClusterAreaPercent(), 1) ||
        logicCombo.getValue() != settings.getColorLogic() ||
        pocEnabled.isSelected() != settings.isPocEnabled() ||
        clusterEnabled.isSelected() != settings.isClusterEnabled() ||
        valueEnabled.isSelected() != settings.isValueEnabled() ||
        vwapEnabled.isSelected() != settings.isVwapEnabled() ||
        !Util.compare(pocBuyColor.getColor(), settings.getPocBuyColor()) ||
        !Util.compare(pocSellColor.getColor(), settings.getPocSellColor()) ||
        !Util.compare(pocNeutralColor.getColor(), settings.getPocNeutralColor()) ||
        !Util.compare(clusterBuyColor.getColor(), settings.getClusterBuyColor()) ||
        !Util.compare(clusterSellColor.getColor(), settings.getClusterSellColor()) ||
        !Util.compare(clusterNeutralColor.getColor(), settings.getClusterNeutralColor()) ||
        !Util.compare(valueBuyColor.getColor(), settings.getValueBuyColor()) ||
        !Util.compare(valueSellColor.getColor(), settings.getValueSellColor()) ||
        !Util.compare(valueNeutralColor.getColor(), settings.getValueNeutralColor()) ||
        !Util.compare(vwapBuyColor.getColor(), settings.getVwapBuyColor()) ||
        !Util.compare(vwapSellColor.getColor(), settings.getVwapSellColor()) ||
        !Util.compare(vwapNeutralColor.getColor(), settings.getVwapNeutralColor());
  }

  @Override
  public void resetDefaults() {
    // The data source's current ExitSettings becomes the shared OFASettings exit object, and then
    // the data source's own reference is nulled. The order matters: reading ds.getExitSettings()
    // after the null assignment would no longer return the object it held.
    BarDataSource ds = getContext().getDataSource();
    OFASettings.setExitSettings(ds.getExitSettings());
    ds.setExitSettings(null);
  }
}
