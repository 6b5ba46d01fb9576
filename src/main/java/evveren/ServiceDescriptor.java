package evveren;

import com.melsanex.common.ComboItem;
import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.srvc.ServiceSettings;

import java.util.List;

/**
 * What the EvveRen connection offers: quotes, history, ticks, news, a symbol search and option
 * chains over its line protocol. It has no login of its own; the server is host:port (setting
 * evveren.url).
 */
public class ServiceDescriptor extends ServiceSettings
{
  public ServiceDescriptor() { super(ServiceType.EVVEREN); }

  @Override public String getLoginMessageKey() { return "MSG_LOGIN_EVVEREN"; }
  @Override public boolean requiresUserName() { return false; }
  @Override public boolean hasServer() { return true; }
  @Override public List getServers() { String s = System.getProperty("evveren.url", "127.0.0.1:7300"); return Util.list(new ComboItem(s, s)); }

  @Override public boolean supportsRealTimeData() { return true; }
  @Override public boolean supportsHistoricalData() { return true; }
  @Override public boolean supportsSymbolSearch() { return true; }
  @Override public boolean supportsOptions() { return true; }
  @Override public boolean supportsNews() { return true; }

  @Override public InstrumentType[] getInstrumentTypes() { return new InstrumentType[] { InstrumentType.STOCK, InstrumentType.OPTION }; }
  @Override public int[] getBarSizes(MWInstrument instrument) { return new int[] {1, 5, 15, 30, 60, 1440}; }
}
