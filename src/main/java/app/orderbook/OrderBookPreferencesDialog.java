/*
 * Builds the order-book preferences dialog around a LadderSettings instance and an OrderBookPanel.
 * A defaults menu saves, applies or resets the global order-book defaults, moving settings into
 * the panel through JSON. The pages added depend on whether trading is enabled and on the
 * account's bid/ask mode.
 */
package app.orderbook;

import pages.ItemAdder;

import com.melsanex.platform.common.AccountState;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.AccountService;

import dialogs.PreferencesPage;

import app.trading.BidAskColumnsPage;
import app.trading.DepthPage;
import app.trading.QuoteColumnsPage;

import javafx.scene.control.MenuButton;

import org.json.JSONObject;

public class OrderBookPreferencesDialog extends PreferencesPage {
  private OrderBookPanel settings;

  public OrderBookPreferencesDialog(LadderSettings globalSettings, OrderBookPanel settings) {
    super(globalSettings, "TITLE_ORDER_BOOK_PREFERENCES");
    this.settings = settings;
  }

  @Override
  protected void buildComponents() {
    MenuButton defaultsBtn = new MenuButton(translate("BTN_DEFAULTS"));
    addMenuItem(defaultsBtn.getItems(), "BTN_SAVE_DEFAULTS", e -> {
      // Pending edits are committed first so the clone stored as the global default includes them;
      // storing a clone keeps later edits in this dialog out of the stored defaults.
      commitChanges();
      GlobalSettings.setOrderBookSettings((LadderSettings)currentSettings.clone());
    });
    // Applying defaults loads the global defaults into the panel through a JSON round trip, then
    // clears the modified flag.
    addMenuItem(defaultsBtn.getItems(), "BTN_APPLY_DEFAULTS", e -> { settings.fromJSON(new JSONObject(GlobalSettings.getOrderBookSettings().toJsonStr())); setModified(false); });
    // Resetting first replaces the global defaults with a new LadderSettings, then applies them to
    // the panel the same way.
    addMenuItem(defaultsBtn.getItems(), "BTN_RESET_DEFAULTS", e -> { GlobalSettings.setOrderBookSettings(new LadderSettings()); settings.fromJSON(new JSONObject(GlobalSettings.getOrderBookSettings().toJsonStr())); setModified(false); });

    addButtons(okButton, cancelButton, defaultsBtn, createCloseButton());
  }

  @Override
  public int getPreferredWidth() {
    return 650;
  }

  @Override
  public int getPreferredHeight() {
    return 600;
  }

  @Override
  protected void addPages(ItemAdder items) {
    // The market-makers page is added only when trading is enabled for a null instrument, and it
    // is given globalSettings cast to LadderSettings.
    if (AccountService.isTradingEnabled((MWInstrument)null))
      items.add(new MarketMakersTab(this, (LadderSettings)globalSettings));

    // Exactly one column page is added: the bid/ask page in bid/ask mode, otherwise the quote
    // columns page.
    if (AccountState.isBidAskMode())
      items.add(new BidAskColumnsPage(globalSettings));
    else
      items.add(new QuoteColumnsPage(globalSettings));

    // The depth page is always added, after the other pages.
    items.add(new DepthPage());
  }
}
