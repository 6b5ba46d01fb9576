/*
 * Hosts an order book panel in a chart window. The constructor builds the panel, menu bar, info,
 * tool and status parts, and the listeners, then registers the window. Instrument changes update
 * the title and notify the instrument linker unless the restoring flag is raised, as it is while
 * an instrument is set from a constructor argument or saved JSON. rebuildLayout stacks the
 * optional menu bar, the growing order book and the optional status container. getNVPs and
 * fromJSON save and restore the link, instrument and panel settings.
 */
package app.orderbook;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.common.InstrumentLinker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.ui.component.InfoPanel;
import com.melsanex.platform.ui.component.StatusPanel;
import com.melsanex.platform.ui.component.ToolBarPanel;

import app.trading.TradeContext;

import frame.ChartRegistry;
import frame.ChartWindow;
import frame.ConsoleFrame;
import frame.ContextPane;
import frame.FeatureGate;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.MenuBar;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

/**
 * Order book window
 */
public class OrderBookPanel2 extends ChartWindow implements ChartRegistry {
    private MenuBar menuBar;
    private ContextPane container;
    private InfoPanel infoPanel;
    private ToolBarPanel toolBar;
    private StatusPanel statusBar;
    private OrderBookPanel orderBook ;
    /**
     * True while the instrument is set programmatically, so the instrument listener skips its
     * title update and linker notification.
     */
    private boolean restoring;

    public OrderBookPanel2() {
        restoring = false;

        setIcon(Icon.BOOK);
        this.container = new ContextPane();
        this.infoPanel = new InfoPanel();
        this.statusBar = new StatusPanel();

        this.toolBar = new ToolBarPanel(this.chartLinkProperty(), false);

        this.container.setOnContextMenuRequested(e -> onContextMenu(e));

        // The panel starts with no instrument; the bidirectional binding keeps it in step with the
        // inherited settings property.
        orderBook = new OrderBookPanel((MWInstrument)null);
        orderBook.instrumentProperty().bindBidirectional(settings);
        menuBar = new OrderBookMenuBar(this, this, orderBook);

        this.statusBarVisibleProperty().addListener((obs, oldVal, newVal) -> this.rebuildLayout());
        this.menuBarVisibleProperty().addListener((obs, oldVal, newVal) -> this.rebuildLayout());
        this.instrumentProperty().addListener((obs, oldVal, newVal) -> {
            // ignore if restoring
            if (restoring) return;

            // The title update is deferred to a later UI pass, while the linker is told of the new
            // value at once.
            UIUtil.runLater(() -> updateTitle());
            InstrumentLinker.instrumentChanged(this, (MWInstrument) newVal);
        });
        chartLinkProperty().addListener((obs, oldVal, cl) -> {
            // A null link falls back to the book icon; otherwise the link's own icon is shown.
            if (cl == null) setIcon(Icon.BOOK);
            else setIcon(((ChartLink)cl).getFXIcon());
        });

        this.setDefaultSize(550, 600);
        this.setMinimumSize(300, 300);
        this.initWindow();

        ChartRegistry.register(this);
        orderBook.setCompactMode(true);
    }

    public OrderBookPanel2(MWInstrument instr) {
        this();

        // With restoring raised the listener does nothing, so the title is set directly here and
        // the linker gets no notification for the initial instrument.
        restoring = true;
        setInstrument(instr);
        updateTitle();
        restoring = false;

        this.rebuildLayout();
    }

    @Override
    public void requestInitialFocus() {
        orderBook.focusInstrumentSelector();
    }

    @Override
    protected String getTypeId() {
        return "order_book";
    }

    @Override
	public TradeContext getTradeContext() {
        return orderBook;
    }

    @Override
    public Node getContentNode() {
        return orderBook;
    }

    @Override
    public void destroy() {
        orderBook.destroy();
        this.infoPanel.destroy();
        ChartRegistry.unregister(this);
        super.destroy();
    }

    public OrderBookPanel getOrderBook() {
        return orderBook;
    }

    @Override
    public List getTradePanels() {
        // Yields an empty list when there is no panel, otherwise a one-element list.
        return orderBook == null ? new ArrayList() : Util.list(orderBook);
    }

    @Override
    public List getNVPs() {
        List nvpList = super.getNVPs();

        // Saved under the keys link, instr and settings, the same keys fromJSON reads back.
        nvpList.add(nvp("link", getChartLink()));
        nvpList.add(nvp("instr", orderBook.getInstrument()));
        nvpList.add(jsonNvp("settings", orderBook.toJSON()));

        return nvpList;
    }

    @Override
    public void fromJSON(JSONObject json) {
        // Panel settings are restored first; if the link cannot be read, the exception is
        // swallowed and the current link stays.
        orderBook.fromJSON(json.obj("settings"));
        try {
            setChartLink(ChartLink.fromString(json.str("link")));
        }
        catch (Exception ex) {

        }


        // ignore updates from restoring
        restoring = true;
        // The saved instrument passes through resolveExpiredContract before it is set. With
        // restoring raised the linker is not notified, so the title is updated here before the
        // flag drops and the superclass restore runs last.
        settings.set(MWInstrument.resolveExpiredContract(readInstrument(json, "instr")));
        updateTitle();
        restoring = false;

        super.fromJSON(json);
    }

    @Override
    protected void rebuildLayout() {
        // The window content is taken to be a VBox; its children are replaced wholesale below.
        VBox pane = (VBox) ((ConsoleFrame) this).getContent();

        // The status container is refilled only while the status bar shows. featurePanel goes
        // between the info panel and the spacer before the tool bar only when FeatureGate is
        // enabled.
        if (isStatusBarVisible()) {
            List children = Util.list(this.createSpacer(5),
                    this.infoPanel);
            if (FeatureGate.isEnabled()) {
                children.add(this.featurePanel);
            }

            children.add(this.createSpacer(5));
            children.add(this.toolBar);
            children.add(this.createFiller());
            children.add(this.statusBar);
            children.add(this.createSpacer(5));

            this.container.getChildren().setAll(children);
        }

        List list = new ArrayList();
        if (this.isMenuBarVisible()) {
            list.add(this.menuBar);
        }

        // The order book takes all spare height between the optional menu bar above and the
        // optional status container below.
        VBox.setVgrow(orderBook, javafx.scene.layout.Priority.ALWAYS);
        list.add(orderBook);

        if (isStatusBarVisible()) {
            list.add(this.container);
        }

        // setAll replaces every child, so a part hidden since the last rebuild is removed from the
        // pane.
        pane.getChildren().setAll(list);
    }

    @Override
    public void updateTitle() {
        // With account A1 and symbol ES the title text is "A1 - ES". With no instrument it is just
        // the account, with no account just the symbol, and with neither an empty string.
        String acctName = orderBook.getAccount() == null ? "" : orderBook.getAccount().toString();
        String symbol = "";
        MWInstrument instr = this.getInstrument();
        if (instr == null) {
            if (!Util.isEmpty(acctName)) {
                symbol = acctName;
            }
        } else {
            if (!Util.isEmpty(acctName)) {
                symbol = acctName + " - " + instr.getSymbol();
            } else {
                symbol = instr.getSymbol();
            }
        }

        setTitle(this.getText("TITLE_ORDER_BOOK", symbol));
    }
}
