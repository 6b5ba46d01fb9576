package com.melsanex.platform.service.srvc;

import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.service.DepthBook;

/** A service that streams market depth: the book it keeps for a ticker, and the word that it changed. */
public interface DataService
{
  DepthBook getDepthBook(LiveTicker ticker);

  void notifyDepthUpdate(LiveTicker ticker);
}
