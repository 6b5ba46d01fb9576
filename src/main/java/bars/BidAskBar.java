package bars;

import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;

/** A bar of bid and ask prices (bars of the BID_ASK size); its trade prices are their midpoints. */
public class BidAskBar extends BaseBar
{
  public BidAskBar(BarSize barSize, long startTime) { super(barSize, startTime); }

  /** True when the bid and ask prices are positive and their opens and closes lie within their highs and lows. */
  @Override
  public boolean isValid(MWInstrument instrument)
  {
    return valid(getOpenBid(), getHighBid(), getLowBid(), getCloseBid()) && valid(getOpenAsk(), getHighAsk(), getLowAsk(), getCloseAsk());
  }

  private static boolean valid(float open, float high, float low, float close)
  {
    return low > 0 && high >= low && open >= low && open <= high && close >= low && close <= high;
  }
}
