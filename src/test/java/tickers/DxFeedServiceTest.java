/*
 * Logs in to the dxFeed connection from the service registry and checks that a wrong password
 * throws and the demo pair succeeds. It then subscribes an SPY stock ticker and waits until
 * implied volatility arrives before checking the trade and option-statistic fields. After
 * unsubscribing, it reads the volume, waits, and expects the volume to be unchanged.
 */
package tickers;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.LoginCredentials;
import com.melsanex.platform.service.TickType;
import com.melsanex.platform.service.srvc.ConnectionService;
import com.melsanex.platform.service.srvc.ServiceRegistry;

import org.junit.jupiter.api.Test;

/** The dxFeed connection as the login opens it: watched instruments get trades and option statistics. */
class DxFeedServiceTest
{
  static LoginCredentials credentials(String user, String password)
  {
    LoginCredentials c = new LoginCredentials();
    c.setUsername(user);
    c.setPassword(password);
    return c;
  }

  @Test
  void watchedTickersReceiveTradesAndOptionStatistics() throws Exception
  {
    // Shortens the publish interval so the five-second wait below spans many updates.
    System.setProperty("dxfeed.period.ms", "50");
    ConnectionService connection = ServiceRegistry.get(ServiceType.DXFEED);
    assertThrows(MWException.class, () -> connection.login(credentials("demo", "wrong"), false));
    assertTrue(connection.login(credentials("demo", "demo123"), false));

    LiveTicker ticker = LiveTicker.get(new MWInstrument("SPY", InstrumentType.STOCK, "ARCA", "USD"));
    connection.getService().subscribe(ticker, false);
    // Polls every 20 ms for at most five seconds. A field not yet received reads as NaN, so the
    // loop ends as soon as volatility is set, and the assertions fail instead of hanging if it
    // never is.
    long end = System.currentTimeMillis() + 5000;
    while (Double.isNaN(ticker.get(TickType.IMPLIED_VOLATILITY)) && System.currentTimeMillis() < end) Thread.sleep(20);

    assertTrue(ticker.get(TickType.LAST_PRICE) > 0);
    assertTrue(ticker.get(TickType.VOLUME) >= ticker.get(TickType.LAST_SIZE));
    assertTrue(ticker.get(TickType.CALL_VOLUME) > 0 && ticker.get(TickType.PUT_VOLUME) > 0);
    assertTrue(ticker.get(TickType.IMPLIED_VOLATILITY) > 0);

    connection.getService().unsubscribe(ticker);
    double volume = ticker.get(TickType.VOLUME);
    // At 50 ms a period, 300 ms covers six publish rounds, so any trade still delivered after
    // unsubscribing would raise the volume.
    Thread.sleep(300);
    assertEquals(volume, ticker.get(TickType.VOLUME), "an unwatched ticker gets no more trades");
  }
}
