package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.common.Enums.ServiceType;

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
public class MWInstrument extends base.DataBean
{
  private static final Map<Integer, MWInstrument> registry = new ConcurrentHashMap<>();

  private final String symbol;
  private InstrumentType type;
  /** The exchange (group) and currency, which a service may correct once it knows the instrument better. */
  private String exchange;
  private String currency;
  private int id;
  private String serviceId, baseSymbol, symbolDisplay, symbolData, productCode, symbolDir, primaryExchange;
  private String sourceDescription, title, description, customDefinition, underlying, tradingHoursID, displayMask;
  private String historicalSymbol, historicalExchange, serviceMapConfig, sectorId, industryGroupId;
  private Date expiryDate;
  private double minTick, pointSize, PLDivisor = 1, priceMagnifier = 1, displayMultiplier = 1, contractValue, pointValue, baseCost, unitCost;
  private Double strikePrice;
  private OptionType optionType;
  private int contractSize, unitSize = 1;
  // intraday data unless the instrument record turns it off (INTRADAY_DATA is empty for older records)
  private boolean tickOverride, supportsExtendedData, showExtendedData, localDataOnly, intradayData = true, useDefaultCommission = true;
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

  /** An instrument of a service's connection. */
  public MWInstrument(String symbol, InstrumentType type, String exchange, String currency, ConnectionID source)
  {
    this(symbol, type, exchange, currency);
    this.source = source;
  }

  /** Registers the instrument under its ID, replacing one registered before. */
  public static void register(MWInstrument instrument) { registry.put(instrument.getId(), instrument); }

  public static MWInstrument get(int id) { return registry.get(id); }

  public static List<MWInstrument> getAll() { return new ArrayList<>(registry.values()); }

  /** Registers an instrument made by a service, giving it an ID of its own (below zero, apart from the database's). */
  /** The registered instrument for the one given: itself once it is registered. */
  public static MWInstrument create(MWInstrument instrument)
  {
    if (instrument == null) return null;
    return get(instrument.getId()) == instrument ? instrument : createAndRegister(instrument);
  }

  public static MWInstrument createAndRegister(MWInstrument instrument)
  {
    synchronized (registry)
    {
      if (instrument.getId() == 0) instrument.setId(Math.min(-1, registry.keySet().stream().mapToInt(Integer::intValue).min().orElse(0) - 1));
      register(instrument);
    }
    return instrument;
  }

  /** The registered instrument of the symbol from the service, or null. */
  public static MWInstrument get(String symbol, ServiceType sourceType)
  {
    for (MWInstrument i : registry.values()) if (i.symbol.equals(symbol) && i.getSourceType() == sourceType) return i;
    return null;
  }

  /** The registered instrument of the symbol and exchange from the service, or null. */
  public static MWInstrument get(String symbol, String exchange, ServiceType sourceType)
  {
    for (MWInstrument i : registry.values())
      if (i.symbol.equals(symbol) && i.getSourceType() == sourceType && (exchange == null || exchange.isEmpty() || exchange.equals(i.exchange))) return i;
    return null;
  }

  // As brokers name their connection (getServiceId)
  public static MWInstrument get(String symbol, ConnectionID source) { return get(symbol, source == null ? null : source.getServiceType()); }
  public static MWInstrument getStrict(String symbol, ConnectionID source) { return getStrict(symbol, source == null ? null : source.getServiceType()); }
  public String getSymbol(ConnectionID source) { return getSymbol(source == null ? null : source.getServiceType()); }
  public String getHistoricalSymbol(ConnectionID source) { return getHistoricalSymbol(source == null ? null : source.getServiceType()); }
  public String getExchange(ConnectionID source) { return getExchange(source == null ? null : source.getServiceType()); }

  /** The registered instrument of exactly this symbol from the service, or null. */
  public static MWInstrument getStrict(String symbol, ServiceType sourceType)
  {
    for (MWInstrument i : registry.values()) if (i.symbol.equals(symbol) && i.getSourceType() != null && i.getSourceType() == sourceType) return i;
    return null;
  }

  /** The instrument's values changed: it is registered again, and its listeners hear of it. */
  public static void update(MWInstrument instrument)
  {
    register(instrument);
    instrument.firePropertyChange("instrument", null, instrument);
    for (InstrumentListener l : instrument.instrumentListeners) l.instrumentChanged(instrument);
  }

  /** The service the instrument comes from, or null. */
  public ServiceType getSourceType() { return source == null ? null : source.getServiceType(); }

  /** The symbol the service knows the instrument by. */
  public String getSymbol(ServiceType sourceType) { return symbol; }

  /** Written out: lombok makes no getter beside another method of the name. */
  public String getSymbol() { return symbol; }

  /** The symbol the service's history knows the instrument by: the historical symbol when set. */
  public String getHistoricalSymbol(ServiceType sourceType) { return historicalSymbol != null && !historicalSymbol.isEmpty() ? historicalSymbol : symbol; }

  /** The exchange as the service names it. */
  public String getExchange(ServiceType sourceType) { return exchange; }

  /** The expiry as a time, 0 when none. */
  public long getExpiryTime() { return expiryDate == null ? 0 : expiryDate.getTime(); }

  public boolean isIndex() { return type == InstrumentType.INDEX; }

  /** The symbol news of the instrument is filed under: its symbol. */
  public String getNewsSymbol() { return symbol; }

  /** Takes the underlying, expiry, put or call and strike of a parsed option symbol; null changes nothing. */
  public void updateFrom(OptionInfo info)
  {
    if (info == null) return;
    underlying = info.underlying;
    expiryDate = new Date(info.expires);
    optionType = info.putCall;
    strikePrice = info.strikePrice;
  }

  /** Marks a batch of instrument updates (see update); they take effect as they come. */
  public static void beginUpdate() { }
  public static void endUpdate() { }

  public boolean isStock() { return type == InstrumentType.STOCK; }

  /** A currency pair (forex). */
  public boolean isCash() { return type == InstrumentType.CASH; }

  /** True once the instrument's expiry date has passed. */
  public boolean isExpired() { return expiryDate != null && expiryDate.getTime() < System.currentTimeMillis(); }

  /** The first registered instrument of the symbol, or null. */
  public static MWInstrument get(String symbol) { return get(symbol, (String) null); }

  /** The instrument an element of the legacy settings names by its attributes symbol and exchange; null when unknown. */
  public static MWInstrument read(org.w3c.dom.Element e) { return get(e.getAttribute("symbol"), e.getAttribute("exchange")); }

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

  /**
   * The key an instrument is known by across the program: the symbol without dashes, a dot, and
   * the service the instrument comes from (the form the services look instruments up by), else
   * the exchange when there is one.
   */
  public String getKey()
  {
    String sym = symbol.replace("-", "");
    if (getSourceType() != null) return sym + "." + getSourceType().getName();
    return exchange == null || exchange.isEmpty() ? sym : sym + "." + exchange;
  }

  /** The registered instrument with the key, or null. */
  public static MWInstrument getByKey(String key)
  {
    for (MWInstrument i : registry.values()) if (i.getKey().equals(key)) return i;
    return null;
  }

  /** The price in whole ticks. */
  public int priceToInt(float price) { return minTick > 0 ? (int)Math.round(price / minTick) : Math.round(price * 100); }

  public float priceFromInt(int ticks) { return minTick > 0 ? round((float)(ticks * minTick)) : ticks / 100f; }

  /** The price rounded to the nearest tick, without float noise. */
  public float round(float price)
  {
    if (minTick <= 0 || Float.isNaN(price) || Float.isInfinite(price)) return price;
    return (float)com.melsanex.common.Util.roundDouble(Math.round(price / minTick) * minTick, com.melsanex.common.Util.getPlaces((float)minTick));
  }

  /** The price with as many decimals as the tick has. */
  public String formatShort(float price) { return formatPriceWith(price, (float)minTick, com.melsanex.common.Util.getPlaces((float)minTick)); }

  public String formatPriceWith(float price, float tick, int places)
  {
    if (!com.melsanex.common.Util.isValidNumber(price)) return Float.toString(price);
    return new java.math.BigDecimal(Float.toString(price)).setScale(places, java.math.RoundingMode.HALF_UP).toPlainString();
  }

  /** A value of the instrument (a price, or a study value on its chart) as text, with the tick's decimals. */
  public String formatValue(double value) { return formatShort((float) value); }

  /** A value is usable when it is a real, non-zero number. */
  public boolean isValueValid(double value) { return isValueValid((float) value); }

  /** The value rounded to the nearest tick. */
  public double round(double value) { return round((float) value); }

  /** The instrument as the account trades it: the instrument itself. */
  public MWInstrument getAcctInstrument(Account account) { return this; }

  /** The contract that replaced an expired one: its active contract; null for null. */
  public static MWInstrument resolveExpiredContract(MWInstrument instrument) { return instrument == null ? null : instrument.getActiveContract(); }

  /** A price is usable when it is a real, non-zero number. */
  public boolean isValueValid(float value) { return value != 0 && !Float.isNaN(value) && !Float.isInfinite(value); }

  public boolean isOption() { return type == InstrumentType.OPTION || type == InstrumentType.FUTURE_OPTION; }

  public MWInstrument getUnderlyingInstrument() { return underlying == null ? null : get(underlying); }

  /** The contract traded for the instrument; the instrument itself, as no continuous contracts are kept. */
  public MWInstrument getActiveContract() { return this; }

  public boolean isLevel1PriceSupported() { return true; }

  /** Crypto currencies trade in fractions of a unit. */
  public boolean supportsFractionalVolume() { return type == InstrumentType.CRYPTO_CURRENCY; }

  /** The order preset of the instrument, else the one of its type, or null. */
  public OrderPreset getOrderPreset()
  {
    OrderPreset typePreset = null;
    for (OrderPreset p : presets.ListenerRegistry.getPresets()) {
      if (p.getInstrument() != null && p.getInstrument().getKey().equals(getKey())) return p;
      if (p.getInstrument() == null && p.getInstrumentType() == type) typePreset = p;
    }
    return typePreset;
  }

  /** The smallest step of an order quantity: a thousandth of a unit for fractional instruments. */
  public float getQuantityInc()
  {
    OrderPreset p = getOrderPreset();
    if (p != null && p.getQuantityInc() > 0) return p.getQuantityInc();
    return supportsFractionalVolume() ? 0.001f : 1f;
  }

  public float getMinQuantity() { return getQuantityInc(); }

  public float getDefaultQuantity()
  {
    OrderPreset p = getOrderPreset();
    return p != null && p.getQuantity() > 0 ? p.getQuantity() : getMinQuantity();
  }

  public com.melsanex.platform.common.Enums.TIF getDefaultTIF()
  {
    OrderPreset p = getOrderPreset();
    return p != null && p.getTif() != null ? p.getTif() : com.melsanex.platform.common.Enums.TIF.GTC;
  }

  /** The quantities offered as presets: the preset's list, else 1, 2, 3, 5, 10 and 15 steps. */
  public List<Float> getPresetQuantities()
  {
    OrderPreset p = getOrderPreset();
    if (p != null && p.getQuantities() != null && !p.getQuantities().isEmpty()) return new ArrayList<>(p.getQuantities());
    List<Float> list = new ArrayList<>();
    float inc = getQuantityInc();
    for (int n : new int[] {1, 2, 3, 5, 10, 15}) list.add((float)com.melsanex.common.Util.roundDouble(n * inc, 8));
    return list;
  }

  /** The value of a quantity at a price in the instrument's money (no rates are kept to convert it). */
  public double calcPnLAndConvert(float price, float quantity, String currency)
  {
    return price * quantity * (pointValue > 0 ? pointValue : 1);
  }

  /** The symbol as shown to the user: the display symbol, else the symbol. */
  public String getSymbolDisplay() { return symbolDisplay != null && !symbolDisplay.isEmpty() ? symbolDisplay : symbol; }

  @Override
  public String toString() { return symbol; }

  // ---- sessions (charts): the flag sessionOnly asks for the regular session only ----

  /** The trading hours of the instrument, or null when none are known (it trades around the clock). */
  public TradingHours getTradingHours() { return TradingHours.get(tradingHoursID); }

  /** The instrument's time zone, else that of its trading hours, else the computer's. */
  public TimeZone resolveTimeZone()
  {
    if (timeZone != null) return timeZone;
    TradingHours h = getTradingHours();
    return h != null && h.getTimeZone() != null ? h.getTimeZone() : TimeZone.getDefault();
  }

  /** The start of the trading day of the time: its session's start, else its midnight. */
  public long getStartOfDay(long t, boolean sessionOnly)
  {
    TradingHours h = getTradingHours();
    return h != null ? h.getStartOfDay(t, !sessionOnly) : com.melsanex.common.Util.getMidnight(t, resolveTimeZone());
  }

  /** The end of the trading day of the time: its session's end, else the next midnight. */
  public long getEndOfDay(long t, boolean sessionOnly)
  {
    TradingHours h = getTradingHours();
    return h != null ? h.getEndOfDay(t, !sessionOnly) : com.melsanex.common.Util.getNextDayMidnight(t, resolveTimeZone());
  }

  /** The start of the first trading day that starts after the time. */
  public long getStartOfNextDay(long t, boolean sessionOnly)
  {
    TradingHours h = getTradingHours();
    return h != null ? h.getStartOfNextDay(t, !sessionOnly) : com.melsanex.common.Util.getNextDayMidnight(t, resolveTimeZone());
  }

  public long getEndOfNextDay(long t, boolean sessionOnly) { return getEndOfDay(getEndOfDay(t, sessionOnly) + 1, sessionOnly); }

  /** The start of the trading day before the one of the time. */
  public long getStartOfPreviousDay(long t, boolean sessionOnly) { return getStartOfDay(getStartOfDay(t, sessionOnly) - 1, sessionOnly); }

  public long getEndOfPreviousDay(long t, boolean sessionOnly)
  {
    long start = getStartOfDay(t, sessionOnly);
    long end = getEndOfDay(start - 1, sessionOnly);
    return end <= start ? end : start;
  }

  /** True when the instrument trades at the time; always without trading hours. */
  public boolean isInsideTradingHours(long t, boolean sessionOnly)
  {
    TradingHours h = getTradingHours();
    return h == null || h.isInside(t, !sessionOnly);
  }

  /** As isInsideTradingHours; the last flag (inclusive end) changes nothing for hours kept as sessions. */
  public boolean isInsideTradingHours(long t, boolean sessionOnly, boolean inclusive) { return isInsideTradingHours(t, sessionOnly); }

  /** True when the time falls on a day the instrument trades. */
  public boolean isInsideTradingDay(long t, boolean sessionOnly, boolean inclusive)
  {
    TradingHours h = getTradingHours();
    if (h == null) return true;
    return h.getHours(!sessionOnly, com.melsanex.common.Util.getDayOfWeekEnum(h.getCalendar(), t), t) != null;
  }

  /** True when extended hours data can be shown: where the instrument says so or has no trading hours. */
  public boolean isExtendedDataSupported() { return supportsExtendedData || getTradingHours() == null; }

  /** FALSE when the instrument has no extended hours at all, else null (the chart decides). */
  public Boolean supportsExtendedData() { return isExtendedDataSupported() ? null : Boolean.FALSE; }

  public boolean isFuture() { return type == InstrumentType.FUTURE; }

  /** A continuous contract made by the user from futures. */
  public boolean isCustomContinuous() { return isFuture() && customDefinition != null && !customDefinition.isEmpty(); }

  /** How the instrument's contracts roll; NONE without roll settings. */
  public com.melsanex.platform.common.Enums.RollMethod getRollMethod(RollSettings settings)
  {
    return settings == null || settings.getRollMethod() == null ? com.melsanex.platform.common.Enums.RollMethod.NONE : settings.getRollMethod();
  }

  /** True when bid and ask prices of the instrument are quoted. */
  public boolean isBidAskPriceSupported() { return type != InstrumentType.INDEX && type != InstrumentType.INDICATOR; }

  private final java.util.List<InstrumentListener> instrumentListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

  public void addListener(InstrumentListener l) { if (!instrumentListeners.contains(l)) instrumentListeners.add(l); }

  public void removeListener(InstrumentListener l) { instrumentListeners.remove(l); }
}
