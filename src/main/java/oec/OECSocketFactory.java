/*
 * Answers every capability question of ServiceSettings with a fixed value: each supports flag and
 * hasPositions and hasTradeHistory return true, and the instrument types, order types, TIFs and
 * bar sizes are constant lists. No answer depends on state, so a new instance answers as any other
 * does.
 */
package oec;

import com.melsanex.common.ComboItem;
import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.srvc.ServiceSettings;

import java.util.List;

/** What the OEC connection offers and what its login asks for: user name, password and the environment (Sim, Live or API). */
public class OECSocketFactory extends ServiceSettings
{
  /**
   * Hands the superclass the OEC service type.
   */
  public OECSocketFactory() { super(ServiceType.OEC); }

  @Override public boolean supportsEnvironments() { return true; }
  /**
   * Each environment item carries the same text twice, and a new list is built on every call.
   */
  @Override public List getEnvironments() { return Util.list(new ComboItem("Sim", "Sim"), new ComboItem("Live", "Live"), new ComboItem("API", "API")); }

  @Override public boolean supportsTrading() { return true; }
  @Override public boolean supportsRealTimeData() { return true; }
  @Override public boolean supportsHistoricalData() { return true; }
  @Override public boolean supportsOptions() { return true; }
  @Override public boolean supportsFutures() { return true; }
  @Override public boolean supportsBracketOrders() { return true; }
  @Override public boolean supportsOcoOrders() { return true; }
  @Override public boolean supportsTrailingStops() { return true; }
  @Override public boolean supportsOrderModification() { return true; }
  @Override public boolean supportsMultipleAccounts() { return true; }
  @Override public boolean supportsSymbolSearch() { return true; }
  /**
   * Depth is offered for every instrument; the argument is not looked at.
   */
  @Override public boolean supportsDepth(MWInstrument instrument) { return true; }
  @Override public boolean hasPositions() { return true; }
  @Override public boolean hasTradeHistory() { return true; }

  @Override public InstrumentType[] getInstrumentTypes() { return new InstrumentType[] { InstrumentType.FUTURE, InstrumentType.FUTURE_OPTION, InstrumentType.CASH, InstrumentType.SPREAD }; }
  /**
   * The instrument is not looked at, so every instrument gets the same six order types, in a new
   * array each call.
   */
  @Override public OrderType[] getOrderTypes(MWInstrument instrument) { return new OrderType[] { OrderType.MKT, OrderType.LMT, OrderType.STP, OrderType.STPLMT, OrderType.MIT, OrderType.TRAIL }; }
  /**
   * Neither argument is looked at: every instrument and order type gets the same four TIFs.
   */
  @Override public TIF[] getTIFs(MWInstrument instrument, OrderType type) { return new TIF[] { TIF.DAY, TIF.GTC, TIF.IOC, TIF.FOK }; }
  /** Minute bars and daily (1440) bars. */
  @Override public int[] getBarSizes(MWInstrument instrument) { return new int[] { 1, 5, 15, 30, 60, 1440 }; }
}
