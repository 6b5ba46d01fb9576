package com.t4login.api;

import java.util.List;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public interface MarketPickerHandler
{
  void onMarketPickerList(String exchangeId, String contractId, List<MarketPickerMarket> markets);
}
