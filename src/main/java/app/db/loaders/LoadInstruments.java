/*
 * Builds an MWInstrument for each accepted INSTRUMENT row, after first reading EXCHANGE and
 * CURRENCY into ID-to-symbol maps so that each row's foreign keys turn into symbols without a
 * join. Rows with a non-empty CUSTOM_DEFINITION are kept only when
 * AccountState.allowsCustomSymbols() is true. Nullable numeric columns are told apart from zero
 * with ResultSet.wasNull, which reports on the column read just before it, so each getter and its
 * wasNull check must stay adjacent. Source-file columns are also registered with DataStartLookup,
 * so a load changes that lookup as well as returning the list.
 */
package app.db.loaders;

import com.melsanex.common.Util;
import com.melsanex.platform.common.AccountState;
import com.melsanex.platform.common.DatabaseManager;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.databean.ConnectionID;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.DataStartLookup;
import com.melsanex.platform.service.DisableAction;
import db.DbUtil;
import db.TransactionalCommand;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class LoadInstruments extends TransactionalCommand<List<MWInstrument>> {

  @Override
  protected List<MWInstrument> runWithConnection(Connection conn) throws SQLException {
    // Without the table the method logs a warning and returns an empty list, so the EXCHANGE and
    // CURRENCY queries are never run.
    if (!DatabaseManager.tableExists(conn, "INSTRUMENT")) {
      Util.log.warning("GetAllInstrumentsCmd::execute() INSTRUMENT table does not exist!");
      return new ArrayList<>();
    }

    List<MWInstrument> instruments = new ArrayList<>();
    // Keyed by ID; if two rows share an ID, HashMap.put keeps the later one.
    Map<Integer, String> exchanges = new HashMap<>();

    ResultSet rs = DbUtil.executeQuery(conn, "SELECT ID, SYMBOL FROM EXCHANGE");
    while (rs.next()) exchanges.put(rs.getInt("ID"), rs.getString("SYMBOL"));
    rs.close();

    Map<Integer, String> currencies = new HashMap<>();
    rs = DbUtil.executeQuery(conn, "SELECT ID, SYMBOL FROM CURRENCY");
    while (rs.next()) currencies.put(rs.getInt("ID"), rs.getString("SYMBOL"));
    rs.close();

    //Now load the instruments
    rs = DbUtil.executeQuery(conn, "SELECT ID, UNDERLYING, SYMBOL, BASE_SYMBOL, OPTION_BASE_SYMBOL,"
        + " SYMBOL_DISPLAY, SYMBOL_DATA, PRODUCT_CODE, SYMBOL_DIR, SERVICE_ID, "
        + " EXCHANGE_ID, PRIMARY_EXCHANGE_ID, EXPIRY_DATE, TRADING_HOURS_ID, "
        + " DAILY_LIMIT, THIRTY_MIN_LIMIT, FIVE_MIN_LIMIT, ONE_MIN_LIMIT,"
        + " CURRENCY_ID, INSTRUMENT_TYPE, CUSTOM_TITLE, CUSTOM_DESCRIPTION,"
        + " DESCRIPTION, CUSTOM_DEFINITION, MARKET_NAME, MARKET_DEPTH,"
        + " TRADING_CLASS, MIN_TICK, "
        + " TICK_OVERRIDE, POINT_SIZE, PRICE_MAGNIFIER, PL_DIVISOR, CONTRACT_SIZE, CONTRACT_VALUE, POINT_VALUE, DISPLAY_MULTIPLIER, DISPLAY_MASK, "
        + " STRIKE_PRICE, OPTION_TYPE, FISCAL_END, MATURITY_DATE, INTEREST_RATE, SIC, NAICS, EXTENDED_DATA, SHOW_EXTENDED_DATA, "
        + " HISTORICAL_SYMBOL, HISTORICAL_EXCHANGE, "
        + " LOCAL_DATA, INTRADAY_DATA, TIMEZONE, USE_DEFAULT_COMMISSION, BASE_COST, UNIT_COST, UNIT_SIZE, "
        + " SRC_FILE_DAILY, SRC_FILE_DAILY_TS, SRC_FILE_INTRADAY, SRC_FILE_INTRADAY_TS,"
        + " SOURCE, RT_SRC, HIST_SRC, NEWS_SRC, SERVICE_MAP, SECTOR_ID, INDUSTRY_GROUP_ID"
        + " FROM INSTRUMENT");
    while (rs.next()) {
      int id = rs.getInt("ID");

      //Resolve the currency symbol
      String curSymbol = currencies.get(rs.getInt("CURRENCY_ID"));
      // A CURRENCY_ID with no matching row falls back to USD, and the instrument is still built; a
      // NULL column reads as 0 through getInt and resolves the same way unless a currency has ID
      // 0.
      if (Util.isEmpty(curSymbol)) {
        curSymbol = "USD";
        System.err.println("unresolved currency: " + rs.getInt("CURRENCY_ID"));
      }
      //Resolve the exchange symbol
      int exchangeID = rs.getInt("EXCHANGE_ID");
      // A NULL EXCHANGE_ID leaves the symbol null without logging, while a non-null ID with no
      // EXCHANGE row also yields null but is reported on stderr.
      String exchangeSymbol = null;
      if (!rs.wasNull()) {
        exchangeSymbol = exchanges.get(exchangeID);
        if (exchangeSymbol == null) System.err.println("unresolved exchange: " + exchangeID);
      }

      //Skip custom symbols unless they are allowed
      String customDefinition = rs.getString("CUSTOM_DEFINITION");
      // A custom row is skipped entirely, so it never reaches the returned list.
      if (AccountState.allowsCustomSymbols() || Util.isEmpty(customDefinition)) {
        String type = rs.getString("INSTRUMENT_TYPE");
        // The stored name CRYTO_CURRENCY is rewritten to CRYPTO_CURRENCY before
        // InstrumentType.valueOf, which throws IllegalArgumentException for any name outside the
        // enum and so ends the whole load.
        if (Util.compare(type, "CRYTO_CURRENCY")) type = "CRYPTO_CURRENCY";
        MWInstrument instr = new MWInstrument(rs.getString("SYMBOL"),
            InstrumentType.valueOf(type), exchangeSymbol, curSymbol);

        //Set all the fields
        instr.setId(id);
        instr.setServiceId(rs.getString("SERVICE_ID"));
        instr.setBaseSymbol(rs.getString("BASE_SYMBOL"));
        instr.setSymbolDisplay(rs.getString("SYMBOL_DISPLAY"));
        instr.setSymbolData(rs.getString("SYMBOL_DATA"));
        instr.setProductCode(rs.getString("PRODUCT_CODE"));
        instr.setSymbolDir(rs.getString("SYMBOL_DIR"));
        instr.setExpiryDate(rs.getDate("EXPIRY_DATE"));
        //Set primary exchange if we have one
        int primaryExchangeID = rs.getInt("PRIMARY_EXCHANGE_ID");
        // The primary exchange is set only for a non-null ID that maps to a non-empty symbol;
        // otherwise the bean keeps its own default.
        if (!rs.wasNull()) {
          String primaryExchangeSymbol = exchanges.get(primaryExchangeID);
          if (!Util.isEmpty(primaryExchangeSymbol)) {
            instr.setPrimaryExchange(primaryExchangeSymbol);
          }
        }

        instr.setSourceDescription(rs.getString("DESCRIPTION"));
        instr.setTitle(rs.getString("CUSTOM_TITLE"));
        instr.setDescription(rs.getString("CUSTOM_DESCRIPTION"));
        if (!Util.isEmpty(customDefinition)) instr.setCustomDefinition(customDefinition);
        String ul = rs.getString("UNDERLYING");
        if (!Util.isEmpty(ul)) instr.setUnderlying(ul);
        instr.setTradingHoursID(rs.getString("TRADING_HOURS_ID"));
        instr.setMinTick(rs.getDouble("MIN_TICK"));
        // Only a value that Util.compare matches to Y turns the override on; NULL and every other
        // value give false.
        if (Util.compare(rs.getString("TICK_OVERRIDE"), "Y"))
          instr.setTickOverride(true);
        else
          instr.setTickOverride(false);

        double pointSize = rs.getDouble("POINT_SIZE");
        // A NULL POINT_SIZE is stored as -1 rather than the 0.0 that getDouble returns, so "not
        // set" stays distinct from zero.
        if (!rs.wasNull())
          instr.setPointSize(pointSize);
        else
          instr.setPointSize(-1);

        instr.setStrikePrice(rs.getDouble("STRIKE_PRICE"));
        // The setter runs first and wasNull second, so a NULL strike price is overwritten with
        // null instead of remaining 0.0.
        if (rs.wasNull()) instr.setStrikePrice(null);

        String optionType = rs.getString("OPTION_TYPE");
        // The value is trimmed so that surrounding spaces do not make OptionType.valueOf throw.
        if (!Util.isEmpty(optionType)) instr.setOptionType(OptionType.valueOf(Util.trim(optionType)));

        instr.setPLDivisor(rs.getDouble("PL_DIVISOR"));
        // PL_DIVISOR, PRICE_MAGNIFIER and DISPLAY_MULTIPLIER each default to 1 when NULL, where
        // getDouble alone would give 0.0.
        if (rs.wasNull()) instr.setPLDivisor(1);

        instr.setPriceMagnifier(rs.getDouble("PRICE_MAGNIFIER"));
        if (rs.wasNull()) instr.setPriceMagnifier(1);

        instr.setDisplayMultiplier(rs.getDouble("DISPLAY_MULTIPLIER"));
        if (rs.wasNull()) instr.setDisplayMultiplier(1);

        instr.setContractSize(rs.getInt("CONTRACT_SIZE"));
        if (rs.wasNull()) instr.setContractSize(0);

        instr.setContractValue(rs.getDouble("CONTRACT_VALUE"));
        instr.setPointValue(rs.getDouble("POINT_VALUE"));
        instr.setDisplayMask(rs.getString("DISPLAY_MASK"));

        String extData = rs.getString("EXTENDED_DATA");
        // These flags are set only when the column has text, leaving the bean's defaults for empty
        // or NULL values.
        if (!Util.isEmpty(extData)) instr.setSupportsExtendedData(Util.toBoolean(extData));
        extData = rs.getString("SHOW_EXTENDED_DATA");
        if (!Util.isEmpty(extData)) instr.setShowExtendedData(Util.toBoolean(extData));

        extData = rs.getString("HISTORICAL_SYMBOL");
        if (!Util.isEmpty(extData)) instr.setHistoricalSymbol(extData);
        extData = rs.getString("HISTORICAL_EXCHANGE");
        if (!Util.isEmpty(extData)) instr.setHistoricalExchange(extData);

        extData = rs.getString("LOCAL_DATA");
        if (!Util.isEmpty(extData)) instr.setLocalDataOnly(Util.toBoolean(extData));
        extData = rs.getString("INTRADAY_DATA");
        if (!Util.isEmpty(extData)) instr.setIntradayData(Util.toBoolean(extData));

        extData = rs.getString("TIMEZONE");
        if (!Util.isEmpty(extData)) instr.setTimeZone(TimeZone.getTimeZone(extData));

        extData = rs.getString("USE_DEFAULT_COMMISSION");
        // Unlike the other flags, an empty USE_DEFAULT_COMMISSION is forced to true rather than
        // left at the bean default.
        if (Util.isEmpty(extData)) instr.setUseDefaultCommission(true);
        else
          instr.setUseDefaultCommission(Util.toBoolean(extData));

        instr.setBaseCost(rs.getDouble("BASE_COST"));
        instr.setUnitCost(rs.getDouble("UNIT_COST"));

        instr.setUnitSize(rs.getInt("UNIT_SIZE"));
        // A NULL UNIT_SIZE becomes 1 instead of the 0 that getInt returns.
        if (rs.wasNull()) instr.setUnitSize(1);

        extData = rs.getString("SRC_FILE_DAILY");
        if (!Util.isEmpty(extData)) {
          // A NULL SRC_FILE_DAILY_TS reads as 0 through getLong; an interval parsed as 0 is
          // replaced.
          DisableAction da = new DisableAction(extData, rs.getLong("SRC_FILE_DAILY_TS"));
          if (da.getInterval() == 0) da.setInterval(1440); //Assume daily (1440 minutes)
          DataStartLookup.addSourceFile(instr, da);
        }

        extData = rs.getString("SRC_FILE_INTRADAY");
        // The intraday source file keeps whatever interval DisableAction produced, with no default
        // applied.
        if (!Util.isEmpty(extData))
          DataStartLookup.addSourceFile(instr, new DisableAction(extData, rs.getLong("SRC_FILE_INTRADAY_TS")));

        extData = rs.getString("SOURCE");
        // Each source column is looked up through ConnectionID.get only when non-empty; otherwise
        // the instrument keeps its default source.
        if (!Util.isEmpty(extData)) instr.setSource(ConnectionID.get(extData));
        extData = rs.getString("RT_SRC");
        if (!Util.isEmpty(extData)) instr.setRealTimeSource(ConnectionID.get(extData));
        extData = rs.getString("HIST_SRC");
        if (!Util.isEmpty(extData)) instr.setHistoricalSource(ConnectionID.get(extData));
        extData = rs.getString("NEWS_SRC");
        if (!Util.isEmpty(extData)) instr.setNewsSource(ConnectionID.get(extData));

        extData = rs.getString("SERVICE_MAP");
        if (!Util.isEmpty(extData)) instr.setServiceMapConfig(extData);
        extData = rs.getString("SECTOR_ID");
        if (!Util.isEmpty(extData)) instr.setSectorId(extData);
        extData = rs.getString("INDUSTRY_GROUP_ID");
        if (!Util.isEmpty(extData)) instr.setIndustryGroupId(extData);

        instruments.add(instr);
      }
    }
    rs.close();
    return instruments;
  }

}
