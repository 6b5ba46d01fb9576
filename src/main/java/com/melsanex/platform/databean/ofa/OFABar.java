/*
 * Extends Bar with its Setup, an enabled flag, and building an Order2 from an instrument and exit
 * settings.
 */
package com.melsanex.platform.databean.ofa;

import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.Bar;

public interface OFABar extends Bar
{
  Setup getSetup();
  Order2 createOrder( MWInstrument instrument, ExitSettings exitSettings );
  boolean isEnabled();
}
