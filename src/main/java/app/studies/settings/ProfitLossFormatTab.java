/*
 * Builds the format tab of the profit/loss dialog. It adds fill colors, line styles and fonts for
 * each target level, entry and stop, plus text alignment. It then adds a grid of label-related and
 * figure checkboxes. Rows for target 2 and target 3 appear only when the settings report those
 * targets. The label options depend on the show-labels box through an enable rule.
 */
package app.studies.settings;

import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.sdk.common.FontInfo;

import app.drawing.ProfitLossSettings;
import config.ConfigDialog;
import config.ConfigPage;
import controls.FontButton;

import javafx.scene.control.CheckBox;
import javafx.scene.layout.GridPane;

class ProfitLossFormatTab extends ConfigPage {
  final ProfitLossSettingsDialog owner;

  ProfitLossFormatTab(ProfitLossSettingsDialog owner, ConfigDialog dialog) {
    super(dialog, "TAB_FORMAT", "MSG_COMPONENT_FORMAT");
    this.owner = owner;
  }

  @Override
  protected void buildContent() {
    ProfitLossSettings settings = (ProfitLossSettings)owner.getSettings();
    // With a second target the first target is labelled as "target 1"; otherwise it uses the plain
    // "target" label key.
    addRow(label(settings.hasTarget2() ? "LBL_TARGET1_FILL" : "LBL_TARGET_FILL"), createColorEditor(owner.getSettings(), "target1Fill"));
    // Target 2 and target 3 rows are added independently, each on its own flag.
    if (settings.hasTarget2()) addRow(label("LBL_TARGET2_FILL"), createColorEditor(owner.getSettings(), "target2Fill"));
    if (settings.hasTarget3()) addRow(label("LBL_TARGET3_FILL"), createColorEditor(owner.getSettings(), "target3Fill"));
    addRow(label("LBL_STOP_FILL"), createColorEditor(owner.getSettings(), "stopFill"));
    addRow(label(settings.hasTarget2() ? "LBL_TARGET1_LINE" : "LBL_TARGET_LINE"), createLineEditor(owner.getSettings(), "target1Line", owner.getDefaults(), false));
    if (settings.hasTarget2()) addRow(label("LBL_TARGET2_LINE"), createLineEditor(owner.getSettings(), "target2Line", owner.getDefaults(), false));
    if (settings.hasTarget3()) addRow(label("LBL_TARGET3_LINE"), createLineEditor(owner.getSettings(), "target3Line", owner.getDefaults(), false));
    addRow(label("LBL_ENTRY_LINE"), createLineEditor(owner.getSettings(), "entryLine", owner.getDefaults(), false));
    addRow(label("LBL_STOP_LINE"), createLineEditor(owner.getSettings(), "stopLine", owner.getDefaults(), false));
    addRow(label(settings.hasTarget2() ? "LBL_TARGET1_FONT" : "LBL_TARGET_FONT"), createFontEditor(owner.getSettings(), "target1Font"));
    if (settings.hasTarget2()) addRow(label("LBL_TARGET2_FONT"), createFontEditor(owner.getSettings(), "target2Font"));
    if (settings.hasTarget3()) addRow(label("LBL_TARGET3_FONT"), createFontEditor(owner.getSettings(), "target3Font"));
    addRow(label("LBL_ENTRY_FONT"), createFontEditor(owner.getSettings(), "entryFont"));
    addRow(label("LBL_STOP_FONT"), createFontEditor(owner.getSettings(), "stopFont"));
    addRow(label("LBL_TEXT_ALIGN"), createAlignEditor(owner.getSettings(), "textAlign"));

    // This box controls whether the six label detail boxes below can be used.
    CheckBox showBox = createCheckBox(owner.getSettings(), "showLabels", "LBL_PL_SHOW_LABELS");
    addRow(label(""), showBox);

    CheckBox compactBox = createCheckBox(owner.getSettings(), "compact", "LBL_COMPACT");
    CheckBox acctBalanceBox = createCheckBox(owner.getSettings(), "showAcctBalance", "LBL_SHOW_ACCT_BALANCE");
    CheckBox openPnlBox = createCheckBox(owner.getSettings(), "showOpenPnl", "LBL_SHOW_OPEN_PNL");
    CheckBox pnlAmountBox = createCheckBox(owner.getSettings(), "showPnlAmount", "LBL_SHOW_PNL_AMOUNT");
    CheckBox pnlPerBox = createCheckBox(owner.getSettings(), "showPnlPercent", "LBL_SHOW_PNL_PERCENT");
    CheckBox qtyBox = createCheckBox(owner.getSettings(), "showQuantity", "LBL_SHOW_QUANTITY");
    // Each detail box is disabled when the whole page is disabled or the show-labels box is
    // unchecked, so unchecking show-labels greys out all six.
    addEnableRule(() -> {
      compactBox.setDisable(isDisable() || !showBox.isSelected());
      acctBalanceBox.setDisable(isDisable() || !showBox.isSelected());
      openPnlBox.setDisable(isDisable() || !showBox.isSelected());
      pnlAmountBox.setDisable(isDisable() || !showBox.isSelected());
      pnlPerBox.setDisable(isDisable() || !showBox.isSelected());
      qtyBox.setDisable(isDisable() || !showBox.isSelected());
    });
    // The grid has three rows. The first two hold the six label detail boxes, three per row. The
    // third holds lock, hidden, underlay and extend, which are outside the enable rule.
    GridPane pane = createGridPane();
    int row = 0;
    pane.addRow(row++, compactBox, acctBalanceBox, openPnlBox);
    pane.addRow(row++, pnlAmountBox, pnlPerBox, qtyBox);
    // These four checkboxes are bound directly and are not kept as locals, because no rule refers
    // to them.
    pane.addRow(row++, createCheckBox(owner.getSettings(), "locked", "LBL_LOCK_FIGURE"), createCheckBox(owner.getSettings(), "hidden", "LBL_HIDDEN"), createCheckBox(owner.getSettings(), "underlay", "LBL_UNDERLAY"), createCheckBox(owner.getSettings(), "extended", "LBL_EXTEND_PL_RIGHT"));
    addRow(label(""), pane);
  }

  /**
   * Overrides the base font editor for every font row on this tab, since buildContent calls
   * createFontEditor through this class.
   */
  @Override
  public FontButton createFontEditor(Settings settings, String name) {
    // The FontInfo is read before the button is created, so its color fields can be checked for
    // null.
    FontInfo fi = (FontInfo)settings.get(name);
    FontButton fBtn = super.createFontEditor(settings, name);
    // A font with no color or background color shows the dialog defaults' text colors on the
    // button instead.
    if (fi.getColor() == null) fBtn.setForeground(owner.getDefaults().TEXT_FOREGROUND);
    if (fi.getBgColor() == null) fBtn.setBackground(owner.getDefaults().TEXT_BACKGROUND);
    // Hides color choice on the button but allows size and style to be edited.
    fBtn.setShowColor(false);
    fBtn.setShowSize(true);
    fBtn.setShowStyle(true);
    return fBtn;
  }
}
