/*
 * Supplies the ServiceSettings answers for the Coinbase Pro service type. Login needs a pass
 * phrase, a Live or Sandbox environment can be chosen, and the methods return fixed capability
 * flags, column sets and default instruments. It mirrors CoinbaseAdvancedService closely, but with
 * four default pairs, the exchange spelled Coinbase, no 30 bar size, and order modification and
 * margin trading explicitly off. Nothing here holds state; each list or array is rebuilt on every
 * call.
 */
package coinbase;

import com.melsanex.common.ComboItem;
import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.Columns;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TableColumnInfo;
import com.melsanex.platform.service.GraphComponent;
import com.melsanex.platform.service.SymbolGroup;
import com.melsanex.platform.service.srvc.ServiceSettings;

import java.util.ArrayList;
import java.util.List;

public class CoinbaseProService extends ServiceSettings {
  
  /**
   * Bound to the COINBASE service type, which is separate from the COINBASE_ADV type of the
   * Advanced settings.
   */
  public CoinbaseProService() {super(Enums.ServiceType.COINBASE);}
  @Override public boolean supportsTrading() { return true; }  
  @Override public String getLoginMessageKey() { return "MSG_LOGIN_COINBASE_PRO"; }
  @Override public boolean supportsRealTimeData() { return true; }  
  /**
   * Demo accounts are reported unsupported, even though a sandbox environment is offered below.
   */
  @Override public boolean supportsDemoAccount() { return false; }
  @Override public boolean supportsHistoricalData() { return true; }
  /**
   * Unlike the Advanced settings, login here asks for a pass phrase, labelled from the
   * LBL_PASS_PHRASE resource string. API key and secret requirements are not overridden in this
   * class.
   */
  @Override public boolean requiresPassPhrase() { return true; }
  @Override public String getPassPhraseLabel() { return getString("LBL_PASS_PHRASE"); }
  @Override public boolean supportsEnvironments() { return true; }

  @Override
  public List getEnvironments() {
    // Environment choices pair a display label with the value LIVE or SANDBOX.
    return Util.list(new ComboItem("Live", "LIVE"), new ComboItem("Sandbox", "SANDBOX"));
  }
  
  @Override
  public Enums.InstrumentType[] getInstrumentTypes() { return new Enums.InstrumentType[] {Enums.InstrumentType.CRYPTO_CURRENCY}; }
  
  
  @Override
  public TableColumnInfo[] getTickColumns() {
    return Columns.Tick.COINBASE;
  }

  @Override
  public List getExchanges() {
    // The exchange is spelled Coinbase here, while the Advanced settings use COINBASE; the default
    // instruments below use the same Coinbase spelling through ex.
    return Util.list(new ComboItem("Coinbase", "Coinbase"));
  }

  @Override
  public String[] getDefaultSymbols() {
    // Default symbols are kept apart from the instrument and group lists, so each must be edited
    // on its own.
    return new String[] {"BTC/USD", "BTC/GBP", "BTC/EUR", "BAT/USDC", "ETH/BTC"};
  }

  @Override
  public List getDefaultInstruments() {
    List ret = new ArrayList();
    String ex = "Coinbase";
    ret.add(createInstrument("BTC/USD", "Bitcoin/USD", ex, .01));
    ret.add(createInstrument("BTC/GBP", "Bitcoin/GBP", ex, .01));
    ret.add(createInstrument("BTC/EUR", "Bitcoin/EUR", ex, .01));
    ret.add(createInstrument("ETH/BTC", "Etherium/Bitcoin", ex, .00001));
    return ret;
  }

  @Override
  public List getDefaultSymbolGroups() {
    // The single group lists exactly the four default instruments.
    return Util.list(new SymbolGroup("Coinbase",  
        "BTC/USD", "BTC/GBP", "BTC/EUR", "ETH/BTC")); 
  }

  @Override
  public List getDefaultGraphComponents() {
    List ret = new ArrayList();
    // Graph component defaults match CoinbaseAdvancedService entry for entry.
    ret.add(new GraphComponent(Enums.InstrumentType.CRYPTO_CURRENCY, "BTC/USD", Enums.TIF.GTC, .005f, .001f, 500, false));
    ret.add(new GraphComponent(Enums.InstrumentType.CRYPTO_CURRENCY, "BTC/EUR", Enums.TIF.GTC, .005f, .001f, 500, false));
    ret.add(new GraphComponent(Enums.InstrumentType.CRYPTO_CURRENCY, "BTC/GBP", Enums.TIF.GTC, .005f, .001f, 500, false));
    ret.add(new GraphComponent(Enums.InstrumentType.CRYPTO_CURRENCY, "ETH/BTC", Enums.TIF.GTC, .01f, .0001f, 50, false));
    return ret;
  }

  @Override
  public boolean supportsOptions() { return false; }

  @Override
  public boolean supportsFutures() { return false; }

  @Override
  public boolean supportsBracketOrders() { return false; }

  @Override
  public boolean supportsTrailingStops() { return false; }

  @Override
  public boolean supportsFractionalQuantity() { return true; }

  @Override
  public boolean supportsShortSelling() { return false; }

  /**
   * Order modification and margin trading are declared off here; the Advanced settings do not
   * override either.
   */
  @Override
  public boolean supportsOrderModification() { return false; }

  @Override
  public boolean supportsMarginTrading() { return false; }

  @Override
  public boolean supportsMultipleAccounts() { return false; }

  @Override
  public boolean hasBalances() { return true; }

  @Override
  public boolean hasTradeHistory() { return true; }

  @Override
  public boolean hasPositions() { return false; }

  @Override
  public boolean hasOrderHistory() { return true; }
  
  @Override
  public TableColumnInfo[] getBalanceColumns() {
    return Columns.Balance.COINBASE;
  }

  @Override
  public boolean supportsSymbolSearch() { return false; }
  @Override
  public boolean supportsNews() { return false; }
  

  @Override
  public Enums.OrderType[] getOrderTypes(MWInstrument instr) {
    // Market, limit and stop-limit are offered for every instrument, and getTIFs below gives the
    // same three time-in-force values for every order type.
    return new Enums.OrderType[] { Enums.OrderType.MKT, Enums.OrderType.LMT, Enums.OrderType.STPLMT };
  }


  @Override
  public Enums.TIF[] getTIFs(MWInstrument instr, Enums.OrderType type) {
    return new Enums.TIF[] { Enums.TIF.GTC, Enums.TIF.IOC, Enums.TIF.FOK };
  }
  
  @Override
  public TableColumnInfo[] getWatchListColumns() {
    TableColumnInfo cols[] = { Columns.Instrument.SYMBOL, Columns.Instrument.TITLE, Columns.Instrument.TYPE, Columns.Instrument.EXCHANGE, Columns.Instrument.DESCRIPTION, Columns.Instrument.NOTES,
        Columns.Ticker.VOLUME, Columns.Ticker.LAST_PRICE, Columns.Ticker.LAST_SIZE, Columns.Ticker.MIDPOINT, Columns.Ticker.LAST_TIMESTAMP, 
        Columns.Ticker.BID_PRICE, Columns.Ticker.BID_SIZE, Columns.Ticker.ASK_PRICE, Columns.Ticker.ASK_SIZE,
        Columns.Ticker.HIGH, Columns.Ticker.LOW, Columns.Ticker.OPEN, Columns.Ticker.CLOSE, 
        Columns.Ticker.CHANGE, Columns.Ticker.CHANGE_PER, 
        Columns.Ticker.INV_CHANGE, Columns.Ticker.INV_CHANGE_PER, 
        Columns.Ticker.PERCENT_OFF_HIGH, Columns.Ticker.PERCENT_OFF_LOW, Columns.Ticker.PERCENT_OFF_OPEN,
        Columns.Ticker.DAY_RANGE, Columns.Ticker.DAY_RANGE_PERCENT };
    return cols;
  }

  @Override
  public TableColumnInfo[] getQuoteColumns() {
    // The quote table shows a shorter subset of the watch-list ticker columns.
    TableColumnInfo cols[] = { Columns.Instrument.SYMBOL, Columns.Instrument.DESCRIPTION, 
        Columns.Ticker.LAST_PRICE, Columns.Ticker.BID_PRICE, Columns.Ticker.ASK_PRICE, Columns.Ticker.LAST_TIMESTAMP, Columns.Ticker.CHANGE,
        Columns.Ticker.CHANGE_PER, Columns.Ticker.OPEN, Columns.Ticker.HIGH, Columns.Ticker.LOW, Columns.Ticker.VOLUME };
    return cols;
  }

  @Override
  public TableColumnInfo[] getTradeHistoryColumns() {
    return Columns.TradeHistory.COINBASE;
  }

  @Override
  public boolean supportsDepth(MWInstrument instr) {
    return true;
  }
  @Override
  public int[] getBarSizes(MWInstrument instr) {
    // Bar sizes are 1, 5 and 1440, without the 30 that the Advanced settings add.
    return new int[] {1, 5, 1440};
  }
}
