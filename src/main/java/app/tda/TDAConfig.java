package app.tda;

import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.service.srvc.ServiceSettings;

/**
 * The settings of the TD Ameritrade connection (TDAService): it logs in with the authorization
 * code of the account's OAuth login, entered in the password field; it trades stocks and options
 * and streams quotes, depth and news.
 */
public class TDAConfig extends ServiceSettings
{
  public TDAConfig() { super(ServiceType.TDA); }

  @Override public String getLoginMessageKey() { return "MSG_LOGIN_TDA"; }
  @Override public boolean requiresUserName() { return false; }
  @Override public boolean requiresPassword() { return true; }
  @Override public String getPasswordLabel() { return getString("LBL_AUTH_CODE"); }

  @Override public boolean supportsTrading() { return true; }
  @Override public boolean supportsRealTimeData() { return true; }
  @Override public boolean supportsHistoricalData() { return true; }
  @Override public boolean supportsOptions() { return true; }
  @Override public boolean supportsSymbolSearch() { return true; }
  @Override public boolean supportsNews() { return true; }
  @Override public boolean supportsTrailingStops() { return true; }
  @Override public boolean supportsOrderModification() { return true; }
  @Override public boolean supportsMultipleAccounts() { return true; }
  @Override public boolean hasBalances() { return true; }
  @Override public boolean hasPositions() { return true; }
  @Override public boolean hasTradeHistory() { return true; }
  @Override public InstrumentType[] getInstrumentTypes() { return new InstrumentType[] { InstrumentType.STOCK, InstrumentType.OPTION, InstrumentType.MUTUAL_FUND, InstrumentType.BOND, InstrumentType.INDEX }; }
}
