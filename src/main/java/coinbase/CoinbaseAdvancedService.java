/*
 * Describes the Coinbase Advanced connection to the platform through ServiceSettings overrides.
 * These set which credentials login needs, which features, order types and time-in-force values
 * trading offers, and which default instruments, symbol groups, graph components and table columns
 * apply. Every method returns a constant or a freshly built list or array and keeps no state, so
 * they may be called in any order. The methods that take an instrument ignore it and give the same
 * answer for every pair.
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

public class CoinbaseAdvancedService extends ServiceSettings {
  
  /**
   * Ties these settings to the COINBASE_ADV service type, distinct from the COINBASE type used by
   * CoinbaseProService.
   */
  public CoinbaseAdvancedService() {super(Enums.ServiceType.COINBASE_ADV);}
  /**
   * Login asks for an API key and secret but, per requiresUserName below, no user name.
   */
  @Override public boolean requiresApiKey() { return true; }  
  @Override public boolean requiresApiSecret() { return true; }
  @Override public String getLoginMessageKey() { return "MSG_LOGIN_COINBASE"; }
  @Override public boolean supportsTrading() { return true; }
  
  @Override
  public boolean supportsRealTimeData() { return true; }

  @Override
  public boolean supportsHistoricalData() { return true; }

  @Override
  public boolean requiresUserName() { return false; }

  @Override
  public Enums.InstrumentType[] getInstrumentTypes() { return new Enums.InstrumentType[] {Enums.InstrumentType.CRYPTO_CURRENCY}; }
  
  
  @Override
  public TableColumnInfo[] getTickColumns() {
    return Columns.Tick.COINBASE;
  }

  @Override
  public List getExchanges() {
    // The single exchange value COINBASE is the same string every default instrument below is
    // created with.
    return Util.list(new ComboItem("COINBASE", "COINBASE"));
  }

  @Override
  public String[] getDefaultSymbols() {
    // These five symbols are listed independently of getDefaultInstruments and
    // getDefaultSymbolGroups, so changing one list does not change the others.
    return new String[] {"BTC/USD", "BTC/GBP", "BTC/EUR", "BAT/USDC", "ETH/BTC"};
  }

  @Override
  public List getDefaultInstruments() {
    List ret = new ArrayList();
    String ex = "COINBASE";
    ret.add(createInstrument("BTC/USD", "Bitcoin / US Dollar", ex, .01));
    ret.add(createInstrument("BTC/GBP", "Bitcoin / GBP", ex, .01));
    ret.add(createInstrument("BTC/EUR", "Bitcoin / EUR", ex, .01));
    ret.add(createInstrument("ETH/USD", "Etherium / US Dollar", ex, .01));
    ret.add(createInstrument("ETH/BTC", "Etherium / Bitcoin", ex, .00001));

    // From here the exchange is passed as the literal COINBASE rather than ex; both hold the same
    // string, so all sixteen instruments share one exchange.
    ret.add(createInstrument("BTC/USDT", "Bitcoin / Tether", "COINBASE", .01));
    ret.add(createInstrument("ADA/USD", "Cardano / US Dollar", "COINBASE", .0001));
    ret.add(createInstrument("ADA/BTC", "Cardano / Bitcoin", "COINBASE", .00000001));
    ret.add(createInstrument("DOGE/USD", "Dogecoin / US Dollar", "COINBASE", .00001));
    ret.add(createInstrument("DOGE/BTC", "Dogecoin / Bitcoin", "COINBASE", .00000001));
    ret.add(createInstrument("SOL/USD", "Solana / US Dollar", "COINBASE", .01));
    ret.add(createInstrument("SOL/BTC", "Solana / Bitcoin", "COINBASE", .0000001));
    ret.add(createInstrument("MATIC/USD", "Polygon / US Dollar", "COINBASE", .0001));

    ret.add(createInstrument("LTC/USD", "Litecoin / US Dollar", "COINBASE", .01));
    ret.add(createInstrument("DOT/USD", "Polkadot / US Dollar", "COINBASE", .001));
    ret.add(createInstrument("LINK/USD", "Chainlink / US Dollar", "COINBASE", .001));
    return ret;
  }

  @Override
  public List getDefaultSymbolGroups() {
    // One group named Coinbase holding fifteen of the default symbols.
    return Util.list(new SymbolGroup("Coinbase",  
        "BTC/USD", 
        "BTC/USDT", 
        "BTC/GBP", 
        "BTC/EUR", 
        "ETH/BTC",  

        "ADA/USD",
        "ADA/BTC",
        
        "DOGE/USD",
        "DOGE/BTC",
        
        "SOL/USD",
        "SOL/BTC",

        "MATIC/USD",
        "LTC/USD",

        "DOT/USD",
        "LINK/USD"
        ));
  }

  @Override
  public List getDefaultGraphComponents() {
    List ret = new ArrayList();
    // Graph components exist for only four pairs; the three BTC fiat pairs share one set of
    // numeric arguments, and ETH/BTC uses its own.
    ret.add(new GraphComponent(Enums.InstrumentType.CRYPTO_CURRENCY, "BTC/USD", Enums.TIF.GTC, .005f, .001f, 500, false));
    ret.add(new GraphComponent(Enums.InstrumentType.CRYPTO_CURRENCY, "BTC/EUR", Enums.TIF.GTC, .005f, .001f, 500, false));
    ret.add(new GraphComponent(Enums.InstrumentType.CRYPTO_CURRENCY, "BTC/GBP", Enums.TIF.GTC, .005f, .001f, 500, false));
    ret.add(new GraphComponent(Enums.InstrumentType.CRYPTO_CURRENCY, "ETH/BTC", Enums.TIF.GTC, .01f, .0001f, 50, false));
    return ret;
  }

  /**
   * Options, futures, bracket orders, trailing stops, short selling, OCO orders and multiple
   * accounts are all reported unsupported, while fractional quantities are allowed.
   */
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

  @Override
  public boolean supportsOcoOrders() { return false; }

  @Override
  public boolean supportsMultipleAccounts() { return false; }

  /**
   * Balances, trade history and order history are shown; positions are not.
   */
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
    // Market, limit and stop-limit are offered for every instrument.
    return new Enums.OrderType[] { Enums.OrderType.MKT, Enums.OrderType.LMT, Enums.OrderType.STPLMT };
  }


  @Override
  public Enums.TIF[] getTIFs(MWInstrument instr, Enums.OrderType type) {
    // The same three time-in-force values come back for every order type, market orders included.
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
    // The quote table uses a shorter subset of the watch-list ticker columns.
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
    // Adds 30 between 5 and 1440, compared with CoinbaseProService, which offers only 1, 5 and
    // 1440.
    return new int[] {1, 5, 30, 1440};
  }
}
