package com.melsanex.platform.databean;

/** Hears of changes to an instrument's definition (its tick, hours, contract, ...). */
public interface InstrumentListener
{
  default void instrumentChanged(MWInstrument instrument) { }
}
