/*
 * Saves an order book panel as its instrument key plus the view's JSON settings, and rebuilds it
 * from that JSON through a chain of instrument lookups. It returns null when the order book is not
 * enabled.
 */
package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.Util;
import com.melsanex.common.ui.dock.DockPanel;
import com.melsanex.platform.common.AccountState;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.ui.console.ConsoleManager;

import org.json.JSONObject;

class OrderBookPanelSerializer implements ConsolePanelFactory {
    @Override
    public String serialize(DockPanel panel) {
        app.orderbook.OrderBookPanel ob = (app.orderbook.OrderBookPanel)panel.getContent();
        return join(new String[]{entry("instrKey", ob.getInstrument().getKey()), entry("settings", ob.toJSON())});
    }
    @Override
    public DockPanel fromJson(JSONObject json) {
        if (!AccountState.isOrderBookEnabled()) return null;
        MWInstrument instr = null;
        String key = json.str("instrKey");
        if (!Util.isEmpty(key)) {
            String defaultKey = key;
            // The fallback key is the part before the first dot; for example, ABC.XYZ gives ABC. A
            // key with no dot, or one that starts with a dot, stays whole.
            if (key.indexOf(".") > 0) defaultKey = key.substring(0, key.indexOf("."));
            instr = MWInstrument.getByKey(key);
            // When the exact key is unknown, the shortened key is looked up and a new instrument
            // is created from the match.
            if (instr == null) {
                instr = findInstrument(defaultKey);
                if (instr != null) instr = MWInstrument.create(instr);
            }
            instr = MWInstrument.resolveExpiredContract(instr);
            // If expiry resolution leaves nothing, a last lookup uses the full saved key. If every
            // lookup fails, the console default instrument is used, so a panel is still built.
            if (instr == null) {
                instr = findInstrument(json.str("instrKey"));
                if (instr != null) instr = MWInstrument.create(instr);
            }
        }
        if (instr == null) instr = ConsoleManager.getInstance().getDefaultInstrument();

        app.orderbook.OrderBookPanel ob = new app.orderbook.OrderBookPanel(instr);
        // Saved settings are applied to the view before it is wrapped in the panel.
        ob.fromJSON(json.obj("settings"));
        return new OrderBookPanel(ob);
    }
}
