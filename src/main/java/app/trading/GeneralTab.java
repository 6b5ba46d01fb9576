/*
 * Builds the general page of the settings dialog from the TSSettings object: end time, row count
 * and height, location, price and time formats, grid appearance, and lock and stripe options. Most
 * controls are created against set by property name. The end time uses a DateTimePicker and is
 * written back explicitly on apply.
 */
package app.trading;

import com.melsanex.common.ui.fx.DateTimePicker;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.Enums.TSPriceFormat;
import com.melsanex.platform.common.Enums.TSTimeFormat;
import com.melsanex.platform.databean.TSSettings;
import com.melsanex.platform.service.AccountService;

import controls.ColorButton;
import config.ConfigDialog;
import config.ConfigPage;

/** The general tab of the settings dialog */
class GeneralTab extends ConfigPage {
	final BaseSettings dialog;

	public GeneralTab(BaseSettings dialog, ConfigDialog configDialog) {
		super(configDialog, "TAB_GENERAL");
		this.dialog = dialog;
	}

	@Override
	protected void buildControls() {
		TSSettings set = dialog.context.getSettings();
		// A stored end time of 0 means none is set, so the picker starts at the current
		// AccountService time instead.
		long endTime = set.getEndTime();
		if (endTime == 0)
			endTime = AccountService.currentTime();

		DateTimePicker endTimePicker = new DateTimePicker(endTime, true);
		// The page is refreshed whenever a new time is picked.
		endTimePicker.valueProperty().addListener((v, o, t) -> refresh());

		var endTimeEnabled = checkBox(set, "endTimeEnabled", "LBL_ENABLED");
		var fixedRowHeightEnabled = checkBox(set, "fixedRowHeightEnabled", "LBL_ENABLED");
		var fixedRowHeight = spinner(set, "fixedRowHeight", 8, 99, 1);

		var gridEnabled = checkBox(set, "grid", "LBL_ENABLED");
		ColorButton gridColor = colorButton(set, "gridColor");
		var verticalWidth = spinner(set, "gridv", 0, 9, 1);
		var horizontalWidth = spinner(set, "gridh", 0, 9, 1);

		// The grid colour and both line widths share the single grid checkbox, so clearing it
		// disables all three.
		enableBinding(() -> {
			endTimePicker.setDisable(!endTimeEnabled.isSelected());
			fixedRowHeight.setDisable(!fixedRowHeightEnabled.isSelected());
			gridColor.setDisable(!gridEnabled.isSelected());
			verticalWidth.setDisable(!gridEnabled.isSelected());
			horizontalWidth.setDisable(!gridEnabled.isSelected());
		});

		row = 0;
		addRow("LBL_TS_END_TIME", hbox(endTimePicker, endTimeEnabled));
		addRow("LBL_TS_ROWS", spinner(set, "rows", 10, 99999, 1));
		addRow("LBL_ROW_HEIGHT", hbox(fixedRowHeight, fixedRowHeightEnabled));
		// The location choice is offered only when the context has an account.
		if (dialog.context.getAccount() != null)
			addRow("LBL_LOCATION", combo(set, "loc", Align.leftRight()));
		addRow("LBL_TS_PRICE_FORMAT", combo(set, "priceFormat", TSPriceFormat.values()));
		addRow("LBL_TS_TIME_FORMAT", combo(set, "timeFormat", TSTimeFormat.values()));
		addRow("LBL_TABLE_GRID", hbox(gridColor, gridEnabled));
		addRow("LBL_VERTICAL_WIDTH", verticalWidth);
		addRow("LBL_HORIZONTAL_WIDTH", horizontalWidth);
		addRow("", hbox(checkBox(set, "locked", "LBL_LOCKED"), checkBox(set, "stripe", "LBL_STRIPE_ROWS")));

		// A cleared end-time checkbox stores 0, the same value the check above treats as unset, so
		// the next opening starts the picker at the current time again.
		onApply(() -> {
			if (endTimeEnabled.isSelected())
				set.set("endTime", endTimePicker.getValue());
			else
				set.set("endTime", 0);
		});
	}
}
