package bars;

import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.ofa.EntrySettings;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;

/** What a bar builder needs to know of the bars it builds: instrument, size, data and session. */
public interface BarDataSource
{
  MWInstrument getInstrument2();
  BarSize getBarSize();
  BarData getBarData();
  BarType getBarType();

  /** The order flow settings of order flow bars. */
  EntrySettings getProbe();

  /** The price step of the bars (a tick, or a point for sizes counted in points). */
  float getTickSize();

  /** True when only the regular session is shown. */
  boolean isExtendedHours();

  long getCurrentTime();
}
