package app.history;

import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.srvc.ServiceSettings;

/**
 * What the eSignal connection offers: a login with user name and password, real-time quotes and
 * depth, daily and intraday history and ticks, and a symbol search. It does not trade.
 */
public class ServiceDescriptor extends ServiceSettings
{
  public ServiceDescriptor() { super(ServiceType.ESIGNAL); }

  @Override public boolean supportsRealTimeData() { return true; }
  @Override public boolean supportsHistoricalData() { return true; }
  @Override public boolean supportsFutures() { return true; }
  @Override public boolean supportsSymbolSearch() { return true; }
  @Override public boolean supportsDepth(MWInstrument instrument) { return true; }

  @Override
  public InstrumentType[] getInstrumentTypes() { return ESignalService.INSTRUMENT_TYPES; }

  @Override
  public int[] getBarSizes(MWInstrument instrument) { return new int[] {1, 5, 15, 30, 60, 1440}; }
}
