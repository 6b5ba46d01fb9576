package fenlabex;

import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.srvc.ServiceSettings;

/**
 * What the FenlaBex connection offers: the local feed client's Level 1 quotes and news, Level 2
 * depth and history, on 127.0.0.1. The feed client holds the login, so none is asked for.
 */
public class ServiceDescriptor extends ServiceSettings
{
  public ServiceDescriptor() { super(ServiceType.FENLABEX); }

  @Override public String getLoginMessageKey() { return "MSG_LOGIN_FENLABEX"; }
  @Override public boolean requiresUserName() { return false; }

  @Override public boolean supportsRealTimeData() { return true; }
  @Override public boolean supportsHistoricalData() { return true; }
  @Override public boolean supportsFutures() { return true; }
  @Override public boolean supportsNews() { return true; }
  @Override public boolean supportsDepth(MWInstrument instrument) { return true; }

  @Override public InstrumentType[] getInstrumentTypes() { return new InstrumentType[] { InstrumentType.STOCK, InstrumentType.FUTURE, InstrumentType.INDEX, InstrumentType.OPTION }; }
  @Override public int[] getBarSizes(MWInstrument instrument) { return new int[] {1, 5, 15, 30, 60, 1440}; }
}
