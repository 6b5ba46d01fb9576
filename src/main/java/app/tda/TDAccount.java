package app.tda;

import com.melsanex.platform.databean.Account;

import lombok.Getter;
import lombok.Setter;

/**
 * An account of the TD Ameritrade login: its streamer identity (cdi, company, segment), whether it
 * is the login's associated account, and the balances the XML API reports beside the account's
 * own (buying powers, and the initial values of the day).
 */
@Getter @Setter
public class TDAccount extends Account
{
  private String cdi, company, segment;
  private boolean associated;
  private double optionBuyingPower, stockBuyingPower, dayTradingBuyingPower;
  private double initialCashBalance, initialMarginBalance, initialMarginEquity, initialAccountValue, balance;

  public TDAccount(String id) { super(id); }
}
