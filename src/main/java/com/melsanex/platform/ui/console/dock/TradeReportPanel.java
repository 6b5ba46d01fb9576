/*
 * Hosts trade report settings in a dockable console panel whose title combines the translated
 * label, account and instrument. The constructor registers the panel as a listener on the
 * settings, adds a pop-out action and sets the first title. Destroy tears down the settings before
 * the panel.
 */
package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.ui.dock.DockFactory;
import com.melsanex.common.ui.dock.DockPanel;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.ui.watchlist.WatchListTab;

import frame.ConsoleFrame;

import listeners.DockContentListener;

import org.json.JSONObject;

public class TradeReportPanel extends ConsolePanel implements DockContentListener {

    public TradeReportPanel(tradereport.TradeReportSettings trs) {
        super(trs);
        // The panel is registered on its own content so changes in the settings can reach it.
        trs.addListener(this);
        setFactoryName("tradeReportFactory");
        setIcon(Icon.TRADE_REPORT);

        addAction("OPEN_SEPARATE_WINDOW", Icon.POPOUT, e -> {
            try {
                // The pop-out copy is rebuilt from JSON, so it holds the same values in a new
                // settings object created by the factory. Errors are only printed.
                DockPanel dp = createDockFactory().fromJson(new JSONObject(createDockFactory().serialize(this)));
                ((ConsoleFrame)UIUtil.getActiveWindow()).addTab(new WatchListTab(dp));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

        });
        updateTitle();
    }

    public void updateTitle() {
        var trs = getContent();
        String title = translate("LBL_TRADE_REPORT");
        // Each part is optional: with both an account and an instrument set, the title reads
        // label: account - symbol, and with neither it is just the label.
        Account acct = trs.getAccount();
        if (acct != null) title += ": " + acct.getDisplayName();
        MWInstrument instr = trs.getInstrument();
        if (instr != null) title += " - " + instr.getSymbolDisplay();
        setTitle(title);
    }

    @Override
    public tradereport.TradeReportSettings getContent() {
        return (tradereport.TradeReportSettings)super.getContent();
    }

    @Override
    public void destroy() {
        tradereport.TradeReportSettings trs = getContent();
        // The settings are destroyed before the base panel cleanup, and skipped when there is no
        // content.
        if (trs != null) trs.destroy();
        super.destroy();
    }

    public static DockFactory createDockFactory() {
        return new TradeReportSerializer();
    }
}
