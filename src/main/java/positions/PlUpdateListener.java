package positions;

import com.melsanex.platform.databean.MWInstrument;

/** Told the profit or loss of an account's position in an instrument, as prices and fills change it. */
public interface PlUpdateListener
{
  void plUpdated(MWInstrument instrument, String accountID, double pl);
}
