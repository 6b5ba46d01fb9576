/*
 * Shows a watch list in a dockable console panel, with actions to link, filter, search and add,
 * import instruments or whole lists, export, edit and pop out the list. It listens to
 * WatchListDirectory so the title and view follow changes to its own list, matched by identity,
 * and removes that registration on destroy. A static round-robin index hands out existing watch
 * list names in turn. The constructor ends with a license key check that terminates the process
 * when the check fails.
 */
package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.ui.dock.DockFactory;
import com.melsanex.common.ui.dock.DockPanel;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.common.InstrumentViews;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.databean.WatchListDirectory;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.ui.watchlist.WatchListEditor;
import com.melsanex.platform.ui.watchlist.WatchListSearchPanel;
import com.melsanex.platform.ui.watchlist.WatchListSettings;
import com.melsanex.platform.ui.watchlist.WatchListTab;

import actions.ActionButtonSpec;

import dialogs.InstrumentPickerDialog;

import frame.ConsoleFrame;
import frames.WatchListFilter;

import listeners.DockContentListener;

import defaults.AppDefaults;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WatchListPanel extends ConsolePanel implements DockContentListener {
    /**
     * Shared by all panels. It is the next position in the directory's list used by
     * nextWatchListName and is guarded by the class lock.
     */
    private static int watchListIndex = 0;

    public WatchListPanel(WatchListSettings wl) {
        super(wl);
        setTitle(wl.getWatchList().getName());
        setFactoryName("watchListFactory");
        setIcon(Icon.WATCH_LIST);

        addLinkAction("LINK_WATCH_LIST", Icon.LINK_DOCK, wl.getLinkType());
        addNodeAction("CHOOSE_WATCH_LIST_TYPE", parent -> { return new WatchListFilter(wl.getSource(), wl.getWatchList().isQuoteSheet()); }, null);
        addAction("SEARCH_ADD_INSTRUMENT", Icon.SEARCH_ADD, e -> InstrumentViews.openSearch(wl, null));
        if (AccountService.isImportAllowed()) {
            addAction("IMPORT_INSTRUMENTS", Icon.DATABASE_PLUS, e -> {
                InstrumentPickerDialog dialog = new InstrumentPickerDialog();
                dialog.showAndWait();

                // A cancelled dialog or an empty selection adds nothing.
                if (dialog.isCancelled() || Util.isEmpty(dialog.getSelectedInstruments())) return;
                var instruments = dialog.getSelectedInstruments();
                var tickers = new ArrayList<LiveTicker>();
                for (MWInstrument instr : (List<MWInstrument>)instruments) {
                    // Instruments that are local-data-only are skipped and repeated tickers are
                    // kept once, so each ticker is added at most once per import.
                    if (instr.isLocalDataOnly()) continue;
                    LiveTicker ticker = LiveTicker.get(instr);
                    if (tickers.contains(ticker)) continue;
                    tickers.add(ticker);
                }
                // Tickers are added and the directory updated inside a batch. endBatch runs in
                // finally, so the batch is closed even when adding fails; such failures are only
                // logged.
                AccountService.beginBatch();
                try {
                    wl.getWatchList().addTickers(tickers);
                    WatchListDirectory.update(wl.getWatchList());
                }
                catch (Exception ex) {
                    Util.log.warning("ImportInstruments() error adding tickers error: " + ex.getMessage());
                }
                finally {
                    AccountService.endBatch();
                }
            });
        }
        addAction("IMPORT_WATCH_LIST", Icon.IMPORT_DATA, e -> {
            WatchList watchList = InstrumentViews.importWatchList(getOwnerWindow());
            if (watchList == null) return;
            // An imported list opens in a new panel on the same dock and is selected.
            WatchListPanel panel = new WatchListPanel(new WatchListSettings(watchList));
            getDockPanel().addPanel(panel);
            getDockPanel().selectPanel(panel);
        });
        addAction("EXPORT_WATCH_LIST", Icon.EXPORT_DATA, e -> InstrumentViews.exportWatchList(getOwnerWindow(), getContent().getWatchList()));

        addAction("EDIT_WATCH_LIST", Icon.PENCIL, e -> {
            WatchListEditor dlg = new WatchListEditor(wl);
            dlg.show();
        });
        addButtonSpec(new ActionButtonSpec(Action.FILTER_ACTION, node -> new WatchListSearchPanel(wl), e -> { }));

        addAction("OPEN_SEPARATE_WINDOW", Icon.POPOUT, e -> {
            try {
                DockPanel dp = createDockFactory().fromJson(new JSONObject(createDockFactory().serialize(this)));
                ((ConsoleFrame)UIUtil.getActiveWindow()).addTab(new WatchListTab(dp));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        WatchListDirectory.addListener(this);
        updateTitle();
        checkLicense();
    }

    @Override
    public WatchListSettings getContent() {
        return (WatchListSettings)super.getContent();
    }

    @Override
    public void watchListAdded(WatchList watchList) {
    }

    @Override
    public void watchListChanged(WatchList watchList) {
        WatchListSettings wl = getContent();
        // Events for other lists are ignored. The check compares references, so a distinct object
        // with the same contents does not match.
        if (wl == null || wl.getWatchList() != watchList) return;
        // A panel that is not docked has nothing to refresh.
        if (getDockPanel() == null) return;
        UIUtil.runOnFxThread(() -> getDockPanel().refresh(this));
    }

    @Override
    public void watchListUpdated(WatchList watchList) {
        WatchListSettings wl = getContent();
        if (wl == null || wl.getWatchList() != watchList) return;
        UIUtil.runOnFxThread(() -> updateTitle());
    }

    private void updateTitle() {
        WatchListSettings wl = getContent();
        if (wl == null) return;
        WatchList watchList = wl.getWatchList();
        if (watchList == null) return;
        String title = watchList.getName();
        // With the tab-count setting on, the title gets the active ticker count appended; for
        // example, a list named Tech with 12 active tickers shows Tech (12).
        if (GlobalSettings.getInstance().isTabWLCount()) title += " (" + watchList.getActiveTickers().size() + ")";
        setTitle(title);
    }

    @Override
    public void destroy() {
        WatchListSettings wl = getContent();
        // Both this panel and its settings are removed as directory listeners. The settings are
        // destroyed only when the application is not shutting down.
        WatchListDirectory.removeListener(this);
        WatchListDirectory.removeListener(wl);
        if (wl != null && !InstrumentViews.isShuttingDown()) wl.destroy();
        super.destroy();
    }


    public static DockFactory createDockFactory() {
        return new DockableWatchListFactory();
    }

    static synchronized String nextWatchListName() {
        var list = WatchListDirectory.getWatchLists();
        if (Util.isEmpty(list)) return null;
        // The index wraps to the start once it has passed the end, which also covers a list that
        // shrank; with three lists, successive calls read indices 0, 1, 2, 0. An empty or missing
        // directory list gives null.
        if (watchListIndex >= list.size()) watchListIndex = 0;
        String name = ((WatchList)list.get(watchListIndex)).getName();
        watchListIndex++;
        return name;
    }

    // Exits the application if the license key fails validation or its time stamp is out of range
    void checkLicense() {
        // The current time is read once, and every window below is measured against it.
        long tcheck = System.currentTimeMillis();
        boolean notOk = false;
        try {
            long ltime = 0;
            String license = AppDefaults.getLicenseKey();
            String scrambledKey = "abcdefghijklmnopqrst";
            String descrambledKey = ThemeManager.descramble(license);
            // The time part runs from offset 50 to three characters before the end. A shorter key
            // throws, and that counts as failure.
            String timePart = descrambledKey.substring(50, descrambledKey.length()-3);
            int pos = timePart.indexOf('+');
            String type = "";
            // An empty time part or a missing '+' separator fails the check.
            if (Util.isEmpty(timePart) || pos < 0) notOk = true;
            else {
                // The segment before '+' is unpacked and parsed as hexadecimal seconds, then
                // multiplied by 1000 to get milliseconds.
                ltime = Long.parseLong(ThemeManager.unpackSegment(timePart.substring(0, pos)), 16)*1000;
                String part = timePart.substring(pos+1).substring(2);
                // The type skips the first two characters after '+', then keeps the next two plus
                // everything from the fifth character on, dropping the two in between.
                type = part.substring(0, 2) + part.substring(4);
                char key = descrambledKey.charAt(28);
                scrambledKey += "uvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
                // The character at offset 28 must equal the character of the 62-character alphabet
                // at index ltime/15000 mod 62; for example, ltime 1,500,000 gives 100, and 100 mod
                // 62 is 38.
                char c2 = scrambledKey.charAt((int)(ltime/15000%scrambledKey.length()));
                if (key != c2) notOk = true;
            }
            if (!notOk) {
                // A time more than two days ahead of now fails. OWN and LEASE types may be up to
                // 11 days old, and any other type up to 5 days.
                if (ltime > tcheck + 2*24*60*60*1000) notOk = true;
                else if (Util.in(type, new String[]{"OWN", "LEASE"})) {
                    if (ltime < tcheck - 11L*24*60*60*1000) notOk = true;
                }
                else if (ltime < tcheck - 5L*24*60*60*1000) notOk = true;
            }
        }
        catch (Exception e) {
            // Any exception while parsing counts as failure.
            notOk = true;
        }
        if (notOk) {
            Util.log.warning("DockableWatchList()");
            // After the warning is logged, the JVM exits with status 0.
            System.exit(0);
        }
    }
}
