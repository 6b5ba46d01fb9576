package bars;

import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;

import market.MarketTick;

/**
 * A bar of price data that starts at a time, as a chart's data builds it: prices of trades, bid
 * and ask, updated by ticks until the bar closes.
 */
public interface Bar2 extends Bar
{
  long getStartTime();

  /** A new open bar of the instrument starting at the time, at the prices given. */
  static Bar2 create(MWInstrument instrument, BarSize size, long start, float price, float bid, float ask)
  {
    BaseBar bar = new BaseBar(size, start, price, price, price, price, 0);
    bar.setInstrument(instrument);
    bar.setOpenBid(bid); bar.setHighBid(bid); bar.setLowBid(bid); bar.setCloseBid(bid);
    bar.setOpenAsk(ask); bar.setHighAsk(ask); bar.setLowAsk(ask); bar.setCloseAsk(ask);
    return bar;
  }

  float getClose();

  // ---- as the bar data editor reads and sets the prices ----

  float getOpen(); float getHigh(); float getLow();
  void setOpen(float v); void setHigh(float v); void setLow(float v); void setClose(float v);

  default float getBidOpen() { return getOpenBid(); }
  default float getBidHigh() { return getHighBid(); }
  default float getBidLow() { return getLowBid(); }
  default float getBidClose() { return getCloseBid(); }
  default float getAskOpen() { return getOpenAsk(); }
  default float getAskHigh() { return getHighAsk(); }
  default float getAskLow() { return getLowAsk(); }
  default float getAskClose() { return getCloseAsk(); }
  default void setBidOpen(float v) { setOpenBid(v); }
  default void setBidHigh(float v) { setHighBid(v); }
  default void setBidLow(float v) { setLowBid(v); }
  default void setBidClose(float v) { setCloseBid(v); }
  default void setAskOpen(float v) { setOpenAsk(v); }
  default void setAskHigh(float v) { setHighAsk(v); }
  default void setAskLow(float v) { setLowAsk(v); }
  default void setAskClose(float v) { setCloseAsk(v); }

  /** True when the prices are positive and open and close lie within high and low. */
  boolean isValid(MWInstrument instrument);

  /** As isValid. */
  default boolean validate(MWInstrument instrument) { return isValid(instrument); }

  /** As isValid. */
  default boolean matches(MWInstrument instrument) { return isValid(instrument); }

  /** Sets the trade prices to the midpoints of the bid and ask prices, rounded by the instrument. */
  default void recalculate(MWInstrument instrument)
  {
    setOpen(instrument.round((getOpenBid() + getOpenAsk()) / 2));
    setHigh(instrument.round((getHighBid() + getHighAsk()) / 2));
    setLow(instrument.round((getLowBid() + getLowAsk()) / 2));
    setClose(instrument.round((getCloseBid() + getCloseAsk()) / 2));
  }

  float getOpenBid(); float getHighBid(); float getLowBid(); float getCloseBid();
  float getOpenAsk(); float getHighAsk(); float getLowAsk(); float getCloseAsk();
  void setOpenBid(float v); void setHighBid(float v); void setLowBid(float v); void setCloseBid(float v);
  void setOpenAsk(float v); void setHighAsk(float v); void setLowAsk(float v); void setCloseAsk(float v);

  void setEndTime(long time);

  boolean isClosed();
  void setClosed(boolean closed);

  @Override
  Bar2 getPrevious();
  void setPrevious(Bar2 previous);

  /** The bar whose close percent-change bars are measured from. */
  void setPercentChangeBase(Bar2 base);

  void setInstrument(MWInstrument instrument);

  /** Opens the bar for live ticks of the ticker over the span. */
  void init(LiveTicker ticker, long start, long end);

  /** Takes the tick into the bar; true when the bar changed. */
  boolean update(MarketTick tick, MWInstrument instrument);

  /** The close by the data and the bar type. */
  float getValue(BarData data, BarType type);

  /** The longest gap to the next bar that still counts as continuous data. */
  long getMaxGap();
}
