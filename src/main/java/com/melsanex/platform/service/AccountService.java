package com.melsanex.platform.service;

import com.melsanex.platform.databean.MWInstrument;

import java.util.ArrayList;
import java.util.List;

/**
 * The service the user is logged in to, as the rest of the program asks about it. Until a login
 * connects one, none is: the account is no replay, live, demo or trial account, nothing is
 * supported and no symbols or columns are offered.
 */
public class AccountService
{
  public static boolean isReplay() { return false; }
  public static boolean isLive() { return false; }
  public static boolean isDemo() { return false; }
  public static boolean isTrial() { return false; }

  public static boolean supportsPositions() { return false; }
  public static boolean supportsBidAsk(MWInstrument instrument) { return false; }
  public static boolean supportsTickBars(MWInstrument instrument) { return false; }
  public static boolean supportsConstantVolume(MWInstrument instrument) { return false; }
  public static boolean supportsVolumeBars(MWInstrument instrument) { return false; }

  /** The symbols of the account's instruments. */
  public static List<String> getInstrumentSymbols() { return new ArrayList<>(); }

  /** The watch list columns the service offers by default. */
  public static List getDefaultTableColumns() { return new ArrayList<>(); }
}
