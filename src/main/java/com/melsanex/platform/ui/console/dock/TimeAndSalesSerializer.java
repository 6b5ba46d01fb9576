/*
 * Builds time and sales panels from either an XML element or JSON, and writes them back as JSON
 * holding the instrument and the settings object. Both readers return null when time and sales is
 * disabled. Both pass the instrument through expiry resolution before building the settings.
 */
package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.ui.dock.DockPanel;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.AccountState;
import com.melsanex.platform.databean.MWInstrument;

import app.trading.InstrumentPanelSettings;

import org.json.JSONObject;
import org.w3c.dom.Element;

class TimeAndSalesSerializer implements ConsolePanelFactory {
    @Override
    public DockPanel fromXml(Element element) {
        if (!AccountState.isTimeSalesEnabled()) return null;
        // The XML form keeps the symbol and exchange as attributes on a ts child of the element.
        Element tse = XmlUtil.findChild("ts", element);
        MWInstrument instrument = MWInstrument.get(tse.getAttribute("symbol"), tse.getAttribute("exchange"));
        instrument = MWInstrument.resolveExpiredContract(instrument);
        InstrumentPanelSettings tss = new InstrumentPanelSettings(instrument);
        return new com.melsanex.platform.ui.console.dock.TimeAndSalesPanel(tss);
    }
    @Override
    public String serialize(DockPanel panel) {
        InstrumentPanelSettings tss = (InstrumentPanelSettings)panel.getContent();
        // The instrument and settings are stored under instr and settings, the keys that fromJson
        // reads back.
        return join(new String[]{instrumentEntry("instr", tss.getInstrument()), jsonEntry("settings", tss)});
    }
    @Override
    public DockPanel fromJson(JSONObject json) {
        if (!AccountState.isTimeSalesEnabled()) return null;
        MWInstrument instr = MWInstrument.resolveExpiredContract(readInstrument(json, "instr"));
        InstrumentPanelSettings tss = new InstrumentPanelSettings(instr);
        // Saved settings are read into the object after it has been created for the resolved
        // instrument.
        tss.fromJSON(json.obj("settings"));
        return new TimeAndSalesPanel(tss);
    }
}
