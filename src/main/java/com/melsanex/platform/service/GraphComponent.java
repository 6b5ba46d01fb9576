package com.melsanex.platform.service;

import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.TIF;

import lombok.Getter;

/**
 * The order defaults a service offers for a symbol: the TIF, the limit and stop offsets, the
 * quantity, and whether the offsets count in ticks.
 */
@Getter
public class GraphComponent
{
  private final InstrumentType instrumentType;
  private final String symbol;
  private final TIF tif;
  private final float limitOffset, stopOffset;
  private final int quantity;
  private final boolean ticks;

  public GraphComponent(InstrumentType instrumentType, String symbol, TIF tif, float limitOffset, float stopOffset, int quantity, boolean ticks)
  {
    this.instrumentType = instrumentType;
    this.symbol = symbol;
    this.tif = tif;
    this.limitOffset = limitOffset;
    this.stopOffset = stopOffset;
    this.quantity = quantity;
    this.ticks = ticks;
  }
}
