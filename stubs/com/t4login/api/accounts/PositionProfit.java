package com.t4login.api.accounts;

import java.util.List;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public class PositionProfit
{
  private final List<MatchedTrade> matchedTrades;

  public PositionProfit(List<MatchedTrade> matchedTrades) { this.matchedTrades = matchedTrades; }

  public List<MatchedTrade> getMatchedTrades() { return matchedTrades; }
}
