/*
 * Builds the order book window's menu bar as four dynamic menus, each given a callback that fills
 * its item list. The file and options fillers are overridden here. They add window-creation
 * actions, preferences, order presets, visibility toggles and, behind platform checks, the
 * menu-bar action and a chart-link submenu. Every options item reads from or acts on the order
 * book panel kept at construction.
 */
package app.orderbook;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.Util;
import com.melsanex.common.ui.util.DynamicMenu;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.PlatformFlags;

import command.MenuAction;

import frame.WindowMenuBar;

import java.util.List;

import app.trading.InstrumentConfigDialog;

class OrderBookMenuBar extends WindowMenuBar {
    private OrderBookPanel orderBook;

    public OrderBookMenuBar(OrderBookPanel2 frame, OrderBookPanel2 window, OrderBookPanel panel) {
        super(window, null);

        // Only the panel is kept; the options menu reads its instrument, settings dialog and
        // visibility properties.
        this.orderBook = panel;

        DynamicMenu fileMenu = new DynamicMenu(label("LBL_FILE"), items -> addFileMenu(items));
        DynamicMenu optionsMenu = new DynamicMenu(label("LBL_OPTIONS"), items -> addOptionsMenu(items));
        DynamicMenu windowMenu = new DynamicMenu(label("LBL_WINDOW"), items -> addWindowMenu(items));
        DynamicMenu helpMenu = new DynamicMenu(label("LBL_HELP"), items -> addHelpMenu(items));

        this.getMenus().setAll(fileMenu, optionsMenu, windowMenu, helpMenu);
    }

    @Override
    protected void addFileMenu(javafx.collections.ObservableList items) {
        addActions(items, Action.NEW_CHART_WINDOW,
                Action.NEW_DOM_WINDOW,
                Action.NEW_ORDER_BOOK_WINDOW,
                Action.NEW_TS_WINDOW);
        addSeparator((List) items);

        // Exit closes the owner window handed to the superclass.
        addItem(items, "EXIT", t -> {
            owner.close();
        });
    }

    @Override
    protected void addOptionsMenu(javafx.collections.ObservableList items) {
        addItem(items, "PREFERENCES", Icon.PREFERENCES, t -> {
            orderBook.showSettings();
        });

        // A new presets dialog is built on each selection, using the panel's instrument at that
        // moment.
        addItem(items, "LBL_ORDER_PRESETS", t -> {
            (new InstrumentConfigDialog(orderBook.getInstrument())).show();
        });
        addSeparator((List) items);

        // Show menu bar
        if (!Util.isMacOSX()) {
            // The show-menu-bar action is added on every system except Mac OS X.
            addActions(items, new MenuAction[]{Action.SHOW_MENU_BAR});
        }

        // These check items are bound to the panel's own visibility properties, so toggling them
        // changes the panel directly.
        addCheckItem(items, "LBL_ob_SHOW_TB", orderBook.toolBarVisibleProperty());
        addCheckItem(items, "LBL_ob_SHOW_QS", orderBook.quickSendVisibleProperty());

        addActions(items, new MenuAction[]{Action.SHOW_STATUS_BAR});

        // The chart link submenu appears only when the platform flag is on.
        if (PlatformFlags.isChartLinkEnabled()) {
            // The submenu is created only inside this check, so it does not exist at all when the
            // flag is off.
            com.melsanex.platform.common.InstrumentViews.addChartLinkItems(addSubMenu(items, "LBL_CHART_LINK"),
                    owner);
        }
    }

}
