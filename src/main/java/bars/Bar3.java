package bars;

import com.melsanex.platform.sdk.common.BarSize;

/** A daily bar, as the services that send daily history make it. */
public class Bar3 extends BaseBar
{
  public Bar3(BarSize barSize, long startTime) { super(barSize, startTime); }

  /** The day's settlement price, where the service sends one. */
  private float settlement;

  public float getSettlement() { return settlement; }
  public void setSettlement(float settlement) { this.settlement = settlement; }
}
