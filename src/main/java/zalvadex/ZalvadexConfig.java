/*
 * Declares what the Zalvadex connection offers by overriding the settings flags of
 * ServiceSettings. It has one constructor tied to ServiceType.ZALVADEX, each capability answer is
 * a fixed constant, and there is no state. The platform reads these answers instead of asking the
 * exchange.
 */
package zalvadex;

import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.srvc.ServiceSettings;

/** The Zalvadex connection: market data and balances, logged in with an API key and secret. */
public class ZalvadexConfig extends ServiceSettings {
  /**
   * Passes the service type so the base settings know which connection these answers describe.
   */
  public ZalvadexConfig() { super(ServiceType.ZALVADEX); }

  @Override public boolean requiresApiKey() { return true; }
  @Override public boolean supportsRealTimeData() { return true; }
  @Override public boolean supportsHistoricalData() { return true; }
  @Override public boolean supportsSymbolSearch() { return true; }
  /**
   * Depth is reported for every instrument, because the argument is never looked at.
   */
  @Override public boolean supportsDepth(MWInstrument instrument) { return true; }
  @Override public boolean hasBalances() { return true; }
  /**
   * A fresh one-element array comes back on each call, so a caller that changes it doesn't affect
   * later calls.
   */
  @Override public InstrumentType[] getInstrumentTypes() { return new InstrumentType[] { InstrumentType.CRYPTO_CURRENCY }; }
  /**
   * Returns a new array on each call with the same five sizes for every instrument, in ascending
   * order.
   */
  @Override public int[] getBarSizes(MWInstrument instrument) { return new int[] { 1, 5, 30, 120, 1440 }; }
}
