/*
 * Declares what the broker connection offers the platform: trading with order changes, several
 * accounts and positions, plus real-time, historical and symbol-search data, all for stocks only.
 */
package tordaria;

import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.srvc.ServiceSettings;

/** The TordaRia connection: a stock broker, logged in with a user name and password. */
public class ConnectionSettings extends ServiceSettings {
	public ConnectionSettings() { super(ServiceType.TORDARIA); }

	@Override public boolean supportsTrading() { return true; }
	@Override public boolean supportsRealTimeData() { return true; }
	@Override public boolean supportsHistoricalData() { return true; }
	@Override public boolean supportsSymbolSearch() { return true; }
	@Override public boolean supportsOrderModification() { return true; }
	@Override public boolean supportsMultipleAccounts() { return true; }
	@Override public boolean hasPositions() { return true; }
	/**
	 * Stock is the only instrument type, so symbol searches offer no other type.
	 */
	@Override public InstrumentType[] getInstrumentTypes() { return new InstrumentType[] { InstrumentType.STOCK }; }
	/**
	 * The instrument argument is ignored, so every instrument gets the same four order types; a
	 * new array is built on each call.
	 */
	@Override public OrderType[] getOrderTypes(MWInstrument instrument) { return new OrderType[] { OrderType.MKT, OrderType.LMT, OrderType.STP, OrderType.STPLMT }; }
	@Override public TIF[] getTIFs(MWInstrument instrument, OrderType type) { return new TIF[] { TIF.DAY, TIF.GTC }; }
	/**
	 * The same bar sizes apply to every instrument.
	 */
	@Override public int[] getBarSizes(MWInstrument instrument) { return new int[] { 1, 5, 30, 120, 1440 }; }
}
