package com.melsanex.platform.sdk.common;

import com.melsanex.platform.databean.MWInstrument;

/** An instrument as a study setting names it. */
public interface Instrument
{
  MWInstrument getInstrument();

  /** A value of the instrument (a price) as text. */
  default String format(double value) { return getInstrument().formatValue(value); }
}
