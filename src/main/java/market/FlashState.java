package market;

import com.melsanex.platform.databean.MWInstrument;

/** The 52-week high and low of an instrument, as a feed reports them. */
public class FlashState
{
  private final MWInstrument instrument;
  private float high52Week, low52Week;

  public FlashState(MWInstrument instrument) { this.instrument = instrument; }

  public MWInstrument getInstrument() { return instrument; }
  public float getHigh52Week() { return high52Week; }
  public void setHigh52Week(float v) { high52Week = v; }
  public float getLow52Week() { return low52Week; }
  public void setLow52Week(float v) { low52Week = v; }
}
