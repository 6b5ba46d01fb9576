package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;

/** A tradable instrument of the workspace, registered by its ID once loaded. */
@Getter @Setter
public class MWInstrument
{
  private static final Map<Integer, MWInstrument> registry = new ConcurrentHashMap<>();

  private final String symbol;
  private final InstrumentType type;
  private final String exchange;
  private final String currency;
  private int id;
  private String serviceId, baseSymbol, symbolDisplay, symbolData, productCode, symbolDir, primaryExchange;
  private String sourceDescription, title, description, customDefinition, underlying, tradingHoursID, displayMask;
  private String historicalSymbol, historicalExchange, serviceMapConfig, sectorId, industryGroupId;
  private Date expiryDate;
  private double minTick, pointSize, PLDivisor = 1, priceMagnifier = 1, displayMultiplier = 1, contractValue, pointValue, baseCost, unitCost;
  private Double strikePrice;
  private OptionType optionType;
  private int contractSize, unitSize = 1;
  private boolean tickOverride, supportsExtendedData, showExtendedData, localDataOnly, intradayData, useDefaultCommission = true;
  private TimeZone timeZone;
  private ConnectionID source, realTimeSource, historicalSource, newsSource;
  @Getter(lombok.AccessLevel.NONE) @Setter(lombok.AccessLevel.NONE)
  private final Map<String, java.io.File> analysisDirMap = new ConcurrentHashMap<>();

  public MWInstrument(String symbol, InstrumentType type, String exchange, String currency)
  {
    this.symbol = symbol;
    this.type = type;
    this.exchange = exchange;
    this.currency = currency;
  }

  /** Registers the instrument under its ID, replacing one registered before. */
  public static void register(MWInstrument instrument) { registry.put(instrument.getId(), instrument); }

  public static MWInstrument get(int id) { return registry.get(id); }

  public static List<MWInstrument> getAll() { return new ArrayList<>(registry.values()); }

  /** The first registered instrument of the symbol, or null. */
  public static MWInstrument get(String symbol) { return get(symbol, null); }

  /** The registered instrument of the symbol on the exchange (any exchange when empty), or null. */
  public static MWInstrument get(String symbol, String exchange)
  {
    for (MWInstrument i : registry.values())
      if (i.symbol.equals(symbol) && (exchange == null || exchange.isEmpty() || exchange.equals(i.exchange))) return i;
    return null;
  }

  public boolean hasIntradayData() { return intradayData; }

  /** The root symbol shared by all contracts of a future (ES for ESZ5): the base symbol, else the symbol. */
  public String getCommonBase() { return baseSymbol != null && !baseSymbol.isEmpty() ? baseSymbol : symbol; }

  /** Forgets the analysis folders found for the instrument, so they are looked up again. */
  public void clearAnalysisDirMap() { analysisDirMap.clear(); }

  @Override
  public String toString() { return symbol; }
}
