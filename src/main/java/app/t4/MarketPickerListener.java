package app.t4;

import com.t4login.api.MarketPickerHandler;
import com.t4login.api.MarketPickerMarket;

import java.util.List;

/** Takes a contract's markets from the market picker and ends the search's wait for them. */
class MarketPickerListener implements MarketPickerHandler
{
  private final T4TradingDelegate delegate;

  MarketPickerListener(T4TradingDelegate delegate) { this.delegate = delegate; }

  @SuppressWarnings("unchecked")
  @Override
  public void onMarketPickerList(String exchangeId, String contractId, List<MarketPickerMarket> markets)
  {
    synchronized (delegate.pickerLock)
    {
      delegate.pickerMarkets.put(contractId, markets);
      delegate.pickerLock.notifyAll();
    }
  }
}
