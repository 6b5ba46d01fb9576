/*
 * Answers the platform's capability questions for the T4 service with constant values. No method
 * reads state or its arguments, so every instrument, order type and session gets the same answers.
 * Anything not overridden here keeps ServiceSettings' answer.
 */
package app.t4;

import com.melsanex.common.ComboItem;
import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.srvc.ServiceSettings;

import java.util.List;

/**
 * What the T4 connection offers: a login with firm, user name and password on the live,
 * simulator or test environment; futures trading with attached and OCO orders, real-time quotes
 * and depth, minute and daily history, and a contract search.
 */
public class ServiceDescriptor extends ServiceSettings
{
  public ServiceDescriptor() { super(ServiceType.T4); }

  @Override public boolean hasFirm() { return true; }
  @Override public boolean supportsEnvironments() { return true; }
  /**
   * Three choices in this order, each a display name paired with an upper-case code.
   */
  @Override public List getEnvironments() { return Util.list(new ComboItem("Live", "LIVE"), new ComboItem("Simulator", "SIMULATOR"), new ComboItem("Test", "TEST")); }

  @Override public boolean supportsTrading() { return true; }
  @Override public boolean supportsRealTimeData() { return true; }
  @Override public boolean supportsHistoricalData() { return true; }
  @Override public boolean supportsFutures() { return true; }
  @Override public boolean supportsBracketOrders() { return true; }
  @Override public boolean supportsOcoOrders() { return true; }
  @Override public boolean supportsOrderModification() { return true; }
  @Override public boolean supportsMultipleAccounts() { return true; }
  @Override public boolean supportsSymbolSearch() { return true; }
  /**
   * Depth is offered for every instrument; the argument is not consulted.
   */
  @Override public boolean supportsDepth(MWInstrument instrument) { return true; }
  @Override public boolean hasPositions() { return true; }
  @Override public boolean hasTradeHistory() { return true; }

  /**
   * Futures are the only instrument type offered.
   */
  @Override public InstrumentType[] getInstrumentTypes() { return new InstrumentType[] {InstrumentType.FUTURE}; }
  /**
   * The same four types for every instrument; no trailing stop is listed.
   */
  @Override public OrderType[] getOrderTypes(MWInstrument instrument) { return new OrderType[] {OrderType.MKT, OrderType.LMT, OrderType.STP, OrderType.STPLMT}; }
  /**
   * The list does not vary with the order type, so a MKT order is offered GTC and FOK just like a
   * limit order.
   */
  @Override public TIF[] getTIFs(MWInstrument instrument, OrderType type) { return new TIF[] {TIF.DAY, TIF.GTC, TIF.IOC, TIF.FOK}; }
  /**
   * 1440 is 24 × 60 minutes, the daily bar beside the one-minute bar.
   */
  @Override public int[] getBarSizes(MWInstrument instrument) { return new int[] {1, 1440}; }
}
