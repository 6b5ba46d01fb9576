package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.OptionType;

/** The parts of an option contract: its underlying, expiry (ms), put or call, and strike price. */
public class OptionInfo
{
  public String underlying;
  public long expires;
  public OptionType putCall;
  public double strikePrice;
}
