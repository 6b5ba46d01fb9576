/*
 * Builds a settings page with minimum and maximum trade-size spinners and their enable checkboxes,
 * an aggregation period with its checkbox, and an order-id aggregation option. The trade-size
 * values are read from dialog.context and written back to it when the dialog applies. The
 * aggregation controls are created from the TSSettings object by property name.
 */
package app.trading;

import com.melsanex.common.Util;
import com.melsanex.platform.databean.TSSettings;
import com.melsanex.platform.service.AccountService;

import config.ConfigDialog;
import config.ConfigPage;

import javafx.scene.control.Spinner;

/** The filter tab of the settings dialog */
class FilterTab extends ConfigPage {
	final BaseSettings dialog;

	public FilterTab(BaseSettings dialog, ConfigDialog configDialog) {
		super(configDialog, "TAB_FILTER");
		this.dialog = dialog;
	}

	@Override
	protected void buildControls() {
		TSSettings set = dialog.context.getSettings();

		// The spinner kind depends on the instrument's quantity increment after
		// Util.roundDouble(qty, 8). An increment of 1 gives integer spinners that step by 1, while
		// an increment of 0.25 is below 1 and is passed as the last spinnerDecimal argument.
		var qty = dialog.context.getInstrument().getQuantityInc();
		var digits = Util.roundDouble(qty, 8);
		Spinner minTradeSize, maxTradeSize;
		// Whole quantities use an integer step, fractional ones step by the quantity increment
		if (digits >= 1) {
			minTradeSize = spinner(dialog.context.getMinTradeSize(), 0, 999999, 1);
			maxTradeSize = spinner(dialog.context.getMaxTradeSize(), 0, 999999, 1);
		}
		else {
			minTradeSize = spinnerDecimal(dialog.context.getMinTradeSize(), 0, 999999, digits);
			maxTradeSize = spinnerDecimal(dialog.context.getMaxTradeSize(), 0, 999999, digits);
		}
		var minTradeSizeEnabled = checkBox("LBL_ENABLED", dialog.context.isMinEnabled());
		var maxTradeSizeEnabled = checkBox("LBL_ENABLED", dialog.context.isMaxEnabled());

		var aggregatePeriod = spinner(set, "aggPeriod", 1, 9999, 1);
		var aggregateEnabled = checkBox(set, "aggregate", "LBL_ENABLED");
		var aggOid = checkBox(set, "aggOid");

		// Each value control is disabled while its checkbox is cleared.
		enableBinding(() -> {
			minTradeSize.setDisable(!minTradeSizeEnabled.isSelected());
			maxTradeSize.setDisable(!maxTradeSizeEnabled.isSelected());
			aggregatePeriod.setDisable(!aggregateEnabled.isSelected());
		});

		// Only the trade-size values, converted with Util.toFloat, and their enable flags are
		// written here; this callback does not touch the aggregation controls.
		onApply(() -> {
			dialog.context.setMinTradeSize(Util.toFloat(minTradeSize.getValue()));
			dialog.context.setMaxTradeSize(Util.toFloat(maxTradeSize.getValue()));
			dialog.context.setMinEnabled(minTradeSizeEnabled.isSelected());
			dialog.context.setMaxEnabled(maxTradeSizeEnabled.isSelected());
		});

		// Rows are laid out in the order of the addRow calls below, starting from row 0.
		row = 0;
		addRow("LBL_TS_MIN_TRADE_SIZE", hbox(minTradeSize, minTradeSizeEnabled));
		addRow("LBL_TS_MAX_TRADE_SIZE", hbox(maxTradeSize, maxTradeSizeEnabled));
		addRow("LBL_TS_AGGREGATE_PERIOD", hbox(aggregatePeriod, aggregateEnabled));
		if (AccountService.isRithmic())
			addRow("LBL_TS_AGG_OID", hbox(aggOid, label("LBL_TS_AGG_OID_RITHMIC")));
	}
}
