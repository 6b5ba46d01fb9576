package com.melsanex.platform.service.srvc;

import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.common.MessageBundle;
import com.melsanex.platform.databean.ConnectionID;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TableColumnInfo;
import com.melsanex.platform.service.SymbolUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * What a kind of connection offers and what its login asks for. A service's settings override
 * what differs from these defaults: by default a service supports nothing and logs in with a user
 * name and password. One that requires an API key logs in with the key and secret instead; a pass
 * phrase is asked for in the password field (under its own label), and a choice of environments
 * in the server box.
 */
public class ServiceSettings
{
  private final ServiceType type;

  public ServiceSettings(ServiceType type) { this.type = type; }

  public ServiceType getType() { return type; }

  /** The text of a message key of the program's messages. */
  public String getString(String key, Object... args) { return MessageBundle.format(key, args); }

  /** The name the user knows the service by (message SERVICE_&lt;type&gt;). */
  public String getDisplayName() { return getString("SERVICE_" + type.name()); }

  public String getLoginMessageKey() { return "MSG_LOGIN"; }

  // The login: which fields the dialog shows
  public boolean requiresPassPhrase() { return false; }
  /** A pass phrase comes with an API key. */
  public boolean requiresApiKey() { return requiresPassPhrase(); }
  public boolean requiresApiSecret() { return requiresApiKey(); }
  public boolean requiresUserName() { return !requiresApiKey(); }
  public boolean requiresPassword() { return requiresUserName(); }

  public boolean hasUsername() { return requiresUserName(); }
  public boolean hasPassword() { return requiresPassword() || requiresPassPhrase(); }
  public boolean hasApiKey() { return requiresApiKey(); }
  public boolean isApiKeyRequired() { return requiresApiKey(); }
  public boolean hasApiSecret() { return requiresApiSecret(); }
  public boolean hasServer() { return supportsEnvironments(); }
  public boolean hasFirm() { return false; }
  public boolean hasLocation() { return false; }
  public boolean hasConnectionType() { return false; }
  public boolean hasLoginNotices() { return false; }

  public boolean supportsEnvironments() { return false; }
  /** The environments to choose from, as ComboItems of label and value. */
  public List getEnvironments() { return new ArrayList(); }
  public List getServers() { return getEnvironments(); }
  public List<String> getLocations() { return new ArrayList<>(); }
  public String getDefaultLocation() { return null; }
  public List<String> getSystems(String location) { return new ArrayList<>(); }
  public String getDefaultSystem() { return null; }
  public List getConnectionTypes() { return new ArrayList(); }

  public String getUsernameLabel() { return getString("LBL_USERNAME"); }
  public String getPassPhraseLabel() { return getString("LBL_PASS_PHRASE"); }
  public String getPasswordLabel() { return requiresPassPhrase() ? getPassPhraseLabel() : getString("LBL_PASSWORD"); }
  public String getApiKeyLabel() { return getString("LBL_API_KEY"); }
  public String getApiSecretLabel() { return getString("LBL_API_SECRET"); }
  public String getServerLabel() { return getString(supportsEnvironments() ? "LBL_ENVIRONMENT" : "LBL_SERVER"); }
  public String getFirmLabel() { return getString("LBL_FIRM"); }
  public String getLocationLabel() { return getString("LBL_LOCATION"); }
  public String getSystemLabel() { return getString("LBL_SYSTEM"); }
  public String getConnectionTypeLabel() { return getString("LBL_CONNECTION_TYPE"); }

  public String getLinkUrl() { return null; }
  public String getLinkLabel() { return null; }
  public String getAltLinkUrl() { return null; }
  public String getAltLinkLabel() { return null; }
  public String getDeprecatedMessage() { return null; }

  // What the service offers
  public boolean supportsTrading() { return false; }
  public boolean supportsRealTimeData() { return false; }
  public boolean supportsHistoricalData() { return false; }
  public boolean supportsDemoAccount() { return false; }
  public boolean supportsOptions() { return false; }
  public boolean supportsFutures() { return false; }
  public boolean supportsBracketOrders() { return false; }
  public boolean supportsOcoOrders() { return false; }
  public boolean supportsTrailingStops() { return false; }
  public boolean supportsFractionalQuantity() { return false; }
  public boolean supportsShortSelling() { return false; }
  public boolean supportsOrderModification() { return false; }
  public boolean supportsMarginTrading() { return false; }
  public boolean supportsMultipleAccounts() { return false; }
  public boolean supportsSymbolSearch() { return false; }
  public boolean supportsNews() { return false; }
  public boolean supportsDepth(MWInstrument instrument) { return false; }
  public boolean hasBalances() { return false; }
  public boolean hasTradeHistory() { return false; }
  public boolean hasPositions() { return false; }
  public boolean hasOrderHistory() { return false; }

  public InstrumentType[] getInstrumentTypes() { return new InstrumentType[0]; }
  public OrderType[] getOrderTypes(MWInstrument instrument) { return new OrderType[0]; }
  public TIF[] getTIFs(MWInstrument instrument, OrderType type) { return new TIF[0]; }
  /** The bar lengths in minutes the service has history for. */
  public int[] getBarSizes(MWInstrument instrument) { return new int[0]; }
  public List getExchanges() { return new ArrayList(); }
  public String[] getDefaultSymbols() { return new String[0]; }
  /** The instruments a new connection starts with (see createInstrument). */
  public List getDefaultInstruments() { return new ArrayList(); }
  public List getDefaultSymbolGroups() { return new ArrayList(); }
  public List getDefaultGraphComponents() { return new ArrayList(); }

  public TableColumnInfo[] getTickColumns() { return new TableColumnInfo[0]; }
  public TableColumnInfo[] getBalanceColumns() { return new TableColumnInfo[0]; }
  public TableColumnInfo[] getWatchListColumns() { return new TableColumnInfo[0]; }
  public TableColumnInfo[] getQuoteColumns() { return new TableColumnInfo[0]; }
  public TableColumnInfo[] getTradeHistoryColumns() { return new TableColumnInfo[0]; }

  /** An instrument of the service's first instrument type, priced in ticks of the size, its currency the pair's base. */
  public MWInstrument createInstrument(String symbol, String description, String exchange, double tick)
  {
    InstrumentType[] types = getInstrumentTypes();
    MWInstrument i = new MWInstrument(symbol, types.length > 0 ? types[0] : InstrumentType.UNKNOWN, exchange, SymbolUtil.getBaseCurrency(symbol), ConnectionID.get(type));
    i.setDescription(description);
    i.setMinTick(tick);
    return i;
  }
}
