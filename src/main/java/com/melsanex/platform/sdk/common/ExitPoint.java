package com.melsanex.platform.sdk.common;

import java.util.Objects;

/** A strategy's exit: so many lots taken out at so many pips of profit. */
public class ExitPoint
{
  private final int pips, lots;
  private final boolean enabled;

  public ExitPoint(int pips, int lots, boolean enabled)
  {
    this.pips = pips;
    this.lots = lots;
    this.enabled = enabled;
  }

  public int getPips() { return pips; }
  public int getLots() { return lots; }
  public boolean isEnabled() { return enabled; }

  @Override
  public boolean equals(Object o) { return o instanceof ExitPoint e && pips == e.pips && lots == e.lots && enabled == e.enabled; }

  @Override
  public int hashCode() { return Objects.hash(pips, lots, enabled); }
}
