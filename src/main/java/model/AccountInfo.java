package model;

import lombok.Getter;
import lombok.Setter;

/** An account as a broker delegate reports it: id, name, status, balance, currency, firm, realized P&L. */
@Getter @Setter
public class AccountInfo
{
  private final String id;
  private String name, status, currency, firm;
  private double balance, realizedPnl;

  public AccountInfo(String id) { this.id = id; }
}
