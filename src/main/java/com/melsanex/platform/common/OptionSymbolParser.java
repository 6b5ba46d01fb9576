package com.melsanex.platform.common;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.OptionInfo;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads option symbols of the form the TD Ameritrade services use: the underlying, '_', the expiry
 * as MMddyy, C or P, and the strike (ABC_012025C17.5).
 */
public class OptionSymbolParser
{
  private static final Pattern SYMBOL = Pattern.compile("([^_]+)_(\\d{2})(\\d{2})(\\d{2})([CP])(\\d+(?:\\.\\d+)?)");

  /** The parts of the symbol, or null when it is no option symbol. The expiry is midnight (EST) of the day. */
  public static OptionInfo parse(String symbol, ServiceType source)
  {
    if (symbol == null) return null;
    Matcher m = SYMBOL.matcher(symbol.trim().toUpperCase());
    if (!m.matches()) return null;
    Calendar c = Calendar.getInstance(Util.EST);
    c.clear();
    c.set(2000 + Integer.parseInt(m.group(4)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)));
    OptionInfo oi = new OptionInfo();
    oi.underlying = m.group(1);
    oi.expires = c.getTimeInMillis();
    oi.putCall = m.group(5).equals("C") ? OptionType.CALL : OptionType.PUT;
    oi.strikePrice = Double.parseDouble(m.group(6));
    return oi;
  }
}
