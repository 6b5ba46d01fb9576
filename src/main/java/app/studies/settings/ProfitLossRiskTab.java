/*
 * Builds the risk and price tab of the profit/loss dialog. Account size, quantity, risk and target
 * percentages are bound to the settings by property name. The entry, stop and target prices use
 * unbound spinners that are written back by an apply action and compared by a change check. An
 * enable rule switches between fixed-quantity and risk-based sizing.
 */
package app.studies.settings;

import com.melsanex.common.Util;
import com.melsanex.platform.ui.draw.Graph;

import app.drawing.ProfitLossSettings;
import config.ConfigDialog;
import config.ConfigPage;
import controls.QuantityPanel;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;

class ProfitLossRiskTab extends ConfigPage {

  final ProfitLossSettingsDialog owner;

  ProfitLossRiskTab(ProfitLossSettingsDialog owner, ConfigDialog dialog) {
    super(dialog, "TAB_GENERAL", "MSG_COMPONENT_GENERAL");
    this.owner = owner;
  }

  @Override
  protected void buildContent() {
    Graph graph = owner.getGraph();
    ProfitLossSettings settings = (ProfitLossSettings)owner.getSettings();
    // The risk mode box holds the booleans true and false, shown through the formatter below
    // rather than as raw values.
    ComboBox<?> riskBox = createComboBox(owner.getSettings(), "riskPercent", Util.list(true, false));
    // True shows the percentage-of-account label and false the fixed-amount label; the value is
    // read through Util.toBoolean.
    setFormatter(riskBox, value -> {
      return translate(Util.toBoolean(value) ? "LBL_PERCENTAGE_OF_ACCOUNT" : "LBL_FIXED_AMOUNT");
    });
    // Account size ranges from 0 to 99999999 in 0.01 steps, while risk value starts at 0.01, so it
    // cannot be zero.
    Spinner<?> accountSizeSpinner = createSpinner(owner.getSettings(), "accountSize", 0d, 99999999d, 0.01);
    CheckBox useActiveAcctBox = createCheckBox(owner.getSettings(), "useActiveAccount", "LBL_USE_ACTIVE_ACCOUNT");
    CheckBox fixedQuantityBox = createCheckBox(owner.getSettings(), "fixedQuantity", "LBL_FIXED_QUANTITY");
    Spinner<?> riskValueSpinner = createSpinner(owner.getSettings(), "riskValue", 0.01, 9999999.0, 0.01);
    Spinner<?> target1PerSpinner = createSpinner(owner.getSettings(), "target1Per", 0.01, 100.0, 0.01);
    Spinner<?> target2PerSpinner = createSpinner(owner.getSettings(), "target2Per", 0.01, 100.0, 0.01);
    QuantityPanel quantityPanel = createQuantityPanel(owner.getSettings(), "quantity", graph.getInstrument());
    Spinner<?> entryPriceSpinner = createPriceSpinner(graph.getPriceScale(), settings.getEntryPrice());
    Spinner<?> stopPriceSpinner = createPriceSpinner(graph.getPriceScale(), settings.getStopPrice());
    Spinner<?> target1PriceSpinner = createPriceSpinner(graph.getPriceScale(), settings.getTarget1Price());
    Spinner<?> target2PriceSpinner = createPriceSpinner(graph.getPriceScale(), settings.getTarget2Price());
    Spinner<?> target3PriceSpinner = createPriceSpinner(graph.getPriceScale(), settings.getTarget3Price());

    addLabeledRow("LBL_ACCOUNT_BALANCE", createRow(accountSizeSpinner, useActiveAcctBox));
    addLabeledRow("LBL_QUANTITY", createRow(quantityPanel, fixedQuantityBox));
    addLabeledRow("LBL_RISK", createRow(riskValueSpinner, riskBox));
    // The target 1 percentage row appears only when a second target exists, and the target 2
    // percentage row only when a third exists.
    if (settings.hasTarget2()) addLabeledRow("LBL_TARGET1_PER", createRow(target1PerSpinner, unitLabel("LBL_PERCENT")));
    if (settings.hasTarget3()) addLabeledRow("LBL_TARGET2_PER", createRow(target2PerSpinner, unitLabel("LBL_PERCENT")));
    addLabeledRow("LBL_PLC_ENTRY_PRICE", entryPriceSpinner);
    addLabeledRow("LBL_PLC_STOP_PRICE", stopPriceSpinner);
    addLabeledRow("LBL_PLC_TARGET1_PRICE", target1PriceSpinner);
    if (settings.hasTarget2()) addLabeledRow("LBL_PLC_TARGET2_PRICE", target2PriceSpinner);
    if (settings.hasTarget3()) addLabeledRow("LBL_PLC_TARGET3_PRICE", target3PriceSpinner);

    // Fixed quantity enables the quantity panel and disables the risk value and risk mode, so only
    // one sizing method can be edited at a time. Using the active account disables manual account
    // size.
    addEnableRule(() -> {
      quantityPanel.setDisable(!fixedQuantityBox.isSelected());
      accountSizeSpinner.setDisable(useActiveAcctBox.isSelected());
      riskValueSpinner.setDisable(fixedQuantityBox.isSelected());
      riskBox.setDisable(fixedQuantityBox.isSelected());
    });
    // All five prices are written back, including target 2 and target 3 whose rows may not be
    // shown. Those spinners still hold the values they were created with.
    addApplyAction(() -> {
      settings.setEntryPrice(Util.toDouble(entryPriceSpinner.getValue()));
      settings.setStopPrice(Util.toDouble(stopPriceSpinner.getValue()));
      settings.setTarget1Price(Util.toDouble(target1PriceSpinner.getValue()));
      settings.setTarget2Price(Util.toDouble(target2PriceSpinner.getValue()));
      settings.setTarget3Price(Util.toDouble(target3PriceSpinner.getValue()));
    });
    // Returns true at the first price that differs from its spinner. No rounding is applied, so
    // the comparison is exact on doubles.
    addChangeCheck(() -> {
      if (settings.getEntryPrice() != Util.toDouble(entryPriceSpinner.getValue())) return true;
      if (settings.getStopPrice() != Util.toDouble(stopPriceSpinner.getValue())) return true;
      if (settings.getTarget1Price() != Util.toDouble(target1PriceSpinner.getValue())) return true;
      if (settings.getTarget2Price() != Util.toDouble(target2PriceSpinner.getValue())) return true;
      if (settings.getTarget3Price() != Util.toDouble(target3PriceSpinner.getValue())) return true;
      return false;
    });
  }
}
