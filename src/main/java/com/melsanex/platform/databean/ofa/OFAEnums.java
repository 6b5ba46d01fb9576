package com.melsanex.platform.databean.ofa;

/** The enumerations of the order-flow algorithms. */
public class OFAEnums
{
  /** The volume-profile values an entry, a stop or a position size can be set off: ticks, or the lower/upper standard deviation. */
  public enum VPVariable
  {
    TICKS, LSD, USD;

    /** The variable of that name, or null for an empty or unknown name. */
    public static VPVariable read(String name)
    {
      for (VPVariable v : values()) if (v.name().equals(name)) return v;
      return null;
    }
  }

  /** The value a stop is moved to or a position is sized off. */
  public enum StopVariable { TICKS, LSD, USD }

  /** What colours an order-flow bar's rows: the delta of bids and asks, the volume, or both. */
  public enum ColorLogic { DELTA, VOLUME, DELTA_VOLUME }
}
