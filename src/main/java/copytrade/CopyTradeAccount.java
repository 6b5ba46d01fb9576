/*
 * Holds a copy-trade account's ID and quantity ratio, and converts both to and from a map keyed
 * "accountId" and "ratio".
 */
package copytrade;

import java.util.LinkedHashMap;
import java.util.Map;

/** An account whose trades are copied to this one: its ID and how its quantities are scaled. */
public class CopyTradeAccount extends com.melsanex.platform.databean.Account
{
  private String accountId;
  /**
   * Defaults to 1, and fromMap keeps that default when the map's ratio is missing or not a Number.
   */
  private double ratio = 1;

  public CopyTradeAccount() { super(null); }

  @Override
  public String getAccountID() { return accountId; }

  public double getRatio() { return ratio; }
  public void setRatio(double ratio) { this.ratio = ratio; }

  public Map<String, Object> toMap()
  {
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("accountId", accountId);
    map.put("ratio", ratio);
    return map;
  }

  public static CopyTradeAccount fromMap(Map<String, Object> map)
  {
    CopyTradeAccount a = new CopyTradeAccount();
    // A missing key leaves the ID null, and a value that is not a String fails the cast with a
    // ClassCastException.
    a.accountId = (String) map.get("accountId");
    if (map.get("ratio") instanceof Number n) a.ratio = n.doubleValue();
    return a;
  }
}
