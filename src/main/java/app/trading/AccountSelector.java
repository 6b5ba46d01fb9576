package app.trading;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.AccountService;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.ComboBox;

/** Picks the account a trading panel places its orders for, among the accounts that trade its instrument. */
public class AccountSelector extends ComboBox<Account>
{
  private final ObjectProperty<MWInstrument> instrument = new SimpleObjectProperty<>();
  private final Runnable accountsListener = () -> UIUtil.runOnFxThread(this::refresh);
  private final ChangeListener<MWInstrument> instrumentListener = (obs, o, n) -> refresh();

  public AccountSelector()
  {
    setFocusTraversable(false);
    refresh();
    instrument.addListener(instrumentListener);
    AccountService.addListener(accountsListener);
  }

  public ObjectProperty instrumentProperty() { return instrument; }

  public ObjectProperty<Account> selectedAccountProperty() { return valueProperty(); }

  public Account getSelectedAccount() { return getValue(); }

  public void selectAccount(Account account) { setValue(account); }

  /** Lists the accounts again; a selected account that is gone gives way to the first one. */
  private void refresh()
  {
    Account selected = getValue();
    getItems().setAll(AccountService.getVisibleAccounts(instrument.get()));
    if (selected != null && getItems().contains(selected)) setValue(selected);
    else setValue(getItems().isEmpty() ? null : getItems().get(0));
  }

  public void destroy()
  {
    instrument.removeListener(instrumentListener);
    AccountService.removeListener(accountsListener);
  }
}
