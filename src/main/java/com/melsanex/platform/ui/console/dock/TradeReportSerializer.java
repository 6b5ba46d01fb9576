/*
 * Saves a trade report panel as the settings' own JSON, and rebuilds it by loading that JSON into
 * new settings. It returns null when trade reports are not enabled.
 */
package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.ui.dock.DockPanel;
import com.melsanex.platform.common.AccountState;

import org.json.JSONObject;

class TradeReportSerializer implements ConsolePanelFactory {

    @Override
    public String serialize(DockPanel panel) {
        tradereport.TradeReportSettings trs = (tradereport.TradeReportSettings)panel.getContent();
        return trs.toJSON();
    }
    @Override
    public DockPanel fromJson(JSONObject json) {
        if (!AccountState.isTradeReportEnabled()) return null;
        tradereport.TradeReportSettings trs = new tradereport.TradeReportSettings();
        trs.fromJSON(json);
        return new TradeReportPanel(trs);
    }
}
