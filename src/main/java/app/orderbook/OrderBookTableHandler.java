/*
 * Handles mouse input on the depth ladder's table. Zoom scrolls change the ladder's row-height
 * setting, and other scrolls go to the base handler. A context request builds a new menu through
 * the ladder's owning panel, with preferences, instrument editing, an optional cross-trade toggle
 * and display toggles. Every change made here writes to the ladder's settings and then calls
 * notifyUpdated, rather than touching the ladder's fields directly.
 */
package app.orderbook;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.InstrumentViews;
import com.melsanex.platform.common.PlatformFlags;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.SymbolUtil;
import com.melsanex.platform.ui.table.PropertyTableMouseHandler;
import com.melsanex.platform.ui.table.Table;

import controls.ColumnMenuItemSource;

import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

import prefs.ValueWrapperInfo;

class OrderBookTableHandler extends PropertyTableMouseHandler {
    /**
     * Gives access to the ladder's settings, row height, owning panel and ticker.
     */
    final DepthLadderTable depthLadder;

    public OrderBookTableHandler(DepthLadderTable ladder, Node node, Table table) {
        super(node, table);
        this.depthLadder = ladder;
    }

    @Override
    public void handleScroll(ScrollEvent e) {
        // A zoom scroll changes row height by exactly one per event, up or down by the sign of
        // deltaY, whatever the scroll distance, and not without a vertical delta; any other
        // scroll keeps the base behaviour.
        if (UIUtil.isZoomScroll(e)) {
            if (e.getDeltaY() == 0) return;
            int i = 1;
            if (e.getDeltaY() < 0) i = -1;
            // The new height is the current rowHeight plus or minus one, so 20 becomes 21 on an
            // upward zoom. It is stored as a setting rather than assigned on the ladder.
            depthLadder.settings.set("rowHeight", new ValueWrapperInfo(depthLadder.rowHeight + i));
            depthLadder.settings.notifyUpdated();
        }
        else super.handleScroll(e);
    }

    @Override
    public void showContextMenu(MouseEvent e) {
        // The menu is built anew on each request, so check marks reflect the settings at that
        // moment.
        ContextMenu menu = new ContextMenu();
        OrderBookPanel c = depthLadder.context;
        c.addMenuItem(menu, "ORDER_BOOK_PREFERENCES", Icon.PREFERENCES, ae -> c.showSettings());
        // The instrument is captured when the menu opens, so Edit Instrument acts on it even if
        // the ladder's instrument later changes.
        MWInstrument instr = depthLadder.ticker.getInstrument();
        c.addMenuItem(menu, "EDIT_INSTRUMENT", ae -> InstrumentViews.editInstrument(instr));
        // Cross Trade
        if (!c.hasParentWindow() && SymbolUtil.hasCrossInstrument(instr) && PlatformFlags.isCrossTradeEnabled()) {
            MWInstrument xtInst = SymbolUtil.getCrossInstrument(instr);
            if (xtInst != null) {
                c.addCheckItem(menu, ThemeManager.getString("LBL_CROSS_TRADE", xtInst.getSymbol()), c.isCrossTrade(),
                        ae -> c.setCrossTrade(!c.isCrossTrade()));
            }
        }

        // Each toggle rereads its setting at click time, writes the negation, then notifies.
        c.addCheckItem(menu, "LBL_SHOW_TB", depthLadder.settings.is("tb"), ae -> {
            depthLadder.settings.set("tb", !depthLadder.settings.is("tb"));
            depthLadder.settings.notifyUpdated();
        });

        c.addCheckItem(menu, "LBL_SHOW_QS", depthLadder.settings.is("qs"), ae -> {
            depthLadder.settings.set("qs", !depthLadder.settings.is("qs"));
            depthLadder.settings.notifyUpdated();
        });
        c.addCheckItem(menu, "LBL_SHOW_HEADER", depthLadder.settings.is("header"), ae -> {
            depthLadder.settings.set("header", !depthLadder.settings.is("header"));
            depthLadder.settings.notifyUpdated();
        });

        c.addCheckItem(menu, "LBL_SHOW_TOTALS", depthLadder.settings.is("totals"), ae -> {
            depthLadder.settings.set("totals", !depthLadder.settings.is("totals"));
            depthLadder.settings.notifyUpdated();
        });

        // The bottom panel uses dedicated accessors instead of a keyed flag, but it follows the
        // same flip-and-notify pattern.
        c.addCheckItem(menu, "LBL_SHOW_BOTTOM_PANEL", depthLadder.settings.isBottomPanelVisible(), ae -> {
            depthLadder.settings.setBottomPanelVisible(!depthLadder.settings.isBottomPanelVisible());
            depthLadder.settings.notifyUpdated();
        });


        // The panel must implement ColumnMenuItemSource for this cast. The menu opens at the
        // mouse's screen position, anchored to that node.
        menu.show(((ColumnMenuItemSource) c).getAnchorNode(), e.getScreenX(), e.getScreenY());
    }
}
