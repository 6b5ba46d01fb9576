/*
 * Describes a trading connection to the platform by overriding ServiceSettings queries with fixed
 * answers. These give the features it supports and the instrument types, order types, time in
 * force values and bar sizes it offers. It also supplies a starter list of three forex pairs, each
 * built by pair. Every query builds a new array or list on each call, so a caller that changes one
 * does not affect the next call.
 */
package app.fix;

import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.ConnectionID;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.srvc.ServiceSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * What the MB Trading connection offers: a login with user name and password, quotes, minute,
 * day and tick history, and orders over FIX for stocks, options, futures and forex. Its forex
 * pairs are known in advance (the service's symbol table).
 */
public class ServiceDescriptor extends ServiceSettings {

	public ServiceDescriptor() { super(ServiceType.MB_TRADING); }

	@Override public boolean supportsTrading() { return true; }
	@Override public boolean supportsRealTimeData() { return true; }
	@Override public boolean supportsHistoricalData() { return true; }
	@Override public boolean supportsOptions() { return true; }
	@Override public boolean supportsFutures() { return true; }
	@Override public boolean supportsOcoOrders() { return true; }
	@Override public boolean supportsTrailingStops() { return true; }
	@Override public boolean supportsShortSelling() { return true; }
	@Override public boolean supportsOrderModification() { return true; }
	@Override public boolean supportsMultipleAccounts() { return true; }
	@Override public boolean supportsSymbolSearch() { return true; }
	@Override public boolean hasPositions() { return true; }

	@Override
	public InstrumentType[] getInstrumentTypes() {
		return new InstrumentType[] {InstrumentType.STOCK, InstrumentType.OPTION, InstrumentType.FUTURE, InstrumentType.CASH, InstrumentType.INDEX};
	}

	@Override
	public OrderType[] getOrderTypes(MWInstrument instrument) {
		// The same order types are returned whatever instrument is passed, because the instrument
		// is not read.
		return new OrderType[] {OrderType.MKT, OrderType.LMT, OrderType.STP, OrderType.STPLMT, OrderType.TRAIL, OrderType.LIT};
	}

	@Override
	public TIF[] getTIFs(MWInstrument instrument, OrderType type) {
		// The time in force list ignores both the instrument and the order type.
		return new TIF[] {TIF.DAY, TIF.DAY_PLUS, TIF.GTC, TIF.ATO, TIF.IOC, TIF.GTD};
	}

	@Override
	public int[] getBarSizes(MWInstrument instrument) { return new int[] {1, 5, 15, 30, 60, 1440}; }

	/** The forex pairs, in the group FX, priced in the second currency. */
	@Override
	public List getDefaultInstruments() {
		List list = new ArrayList();
		list.add(pair("EUR/USD", "Euro/US Dollar", 0.00001));
		list.add(pair("GBP/USD", "British Pound/US Dollar", 0.00001));
		list.add(pair("USD/JPY", "US Dollar/Japanese Yen", 0.001));
		return list;
	}

	private MWInstrument pair(String symbol, String description, double tick) {
		// substring(4) takes the text after the slash as the currency, so "USD/JPY" gives "JPY". A
		// symbol shorter than four characters would throw StringIndexOutOfBoundsException.
		MWInstrument i = new MWInstrument(symbol, InstrumentType.CASH, "FX", symbol.substring(4), ConnectionID.get(getType()));
		i.setDescription(description);
		i.setMinTick(tick);
		// The point size is ten ticks, so 0.00001 gives 0.0001 and 0.001 gives 0.01, within double
		// rounding.
		i.setPointSize(tick * 10);
		return i;
	}
}
