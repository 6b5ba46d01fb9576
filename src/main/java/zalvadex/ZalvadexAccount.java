package zalvadex;

import com.melsanex.platform.databean.Account;

/** An exchange account linked to Zalvadex: its exchange, API key and whether it is active and may trade. */
public class ZalvadexAccount extends Account {
  private String exchangeName, apiKey;
  private boolean active, tradeEnabled;

  public ZalvadexAccount(String id) { super(id); }

  public String getExchangeName() { return exchangeName; }
  public void setExchangeName(String exchangeName) { this.exchangeName = exchangeName; }
  public String getApiKey() { return apiKey; }
  public void setApiKey(String apiKey) { this.apiKey = apiKey; }
  public boolean isActive() { return active; }
  public void setActive(boolean active) { this.active = active; }
  public boolean isTradeEnabled() { return tradeEnabled; }
  public void setTradeEnabled(boolean tradeEnabled) { this.tradeEnabled = tradeEnabled; }
}
