package app.trading;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.LoginCredentials;
import com.melsanex.platform.service.srvc.ServiceRegistry;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javafx.application.Platform;

import standin.coinbase.CoinbaseServer;

/** For the trading panel tests: the JavaFX toolkit, and a login to the Coinbase stand-in on a free port. */
public class StandInSession
{
  public static CoinbaseServer server;
  public static MWInstrument btcUsd;
  public static Account account;

  /** A future of the tick on exchange TEST, registered, for a test's own quotes. */
  public static MWInstrument instrument(String symbol, int id, double tick)
  {
    MWInstrument i = new MWInstrument(symbol, InstrumentType.FUTURE, "TEST", "USD");
    i.setId(id);
    i.setMinTick(tick);
    MWInstrument.register(i);
    return i;
  }

  /** Starts the JavaFX toolkit once. */
  public static void startFx()
  {
    try { Platform.startup(() -> { }); }
    catch (IllegalStateException e) { /* already started */ }
    // a test that closes its last window must not end the toolkit for the tests after it
    Platform.setImplicitExit(false);
  }

  /** The market steps every 2 s. */
  public static void start() throws Exception { start(2000); }

  /** A market that steps every tickMs; a long step keeps prices still while a test clicks on them. */
  public static void start(long tickMs) throws Exception
  {
    startFx();
    server = new CoinbaseServer(0, CoinbaseServer.DEFAULT_KEY, CoinbaseServer.DEFAULT_SECRET, CoinbaseServer.DEFAULT_PASSPHRASE, tickMs);
    server.start();
    System.setProperty("coinbase.url", server.getUrl());
    System.setProperty("coinbase.ws.url", server.getWsUrl());
    LoginCredentials c = new LoginCredentials();
    c.setApiKey(CoinbaseServer.DEFAULT_KEY);
    c.setApiSecret(CoinbaseServer.DEFAULT_SECRET);
    c.setPassword(CoinbaseServer.DEFAULT_PASSPHRASE);
    c.setServer("LIVE");
    assertTrue(ServiceRegistry.get(ServiceType.COINBASE).login(c, false));
    btcUsd = MWInstrument.getByKey("BTC/USD.COINBASE");
    account = AccountService.findAccount(CoinbaseServer.DEFAULT_KEY);
  }

  public static void stop()
  {
    AccountService.shutdown();
    server.stop();
  }

  public static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }

  /** Runs the code on the JavaFX thread and hands back its result. */
  public static <T> T fx(Supplier<T> code) throws Exception
  {
    Object[] result = new Object[1];
    RuntimeException[] error = new RuntimeException[1];
    CountDownLatch done = new CountDownLatch(1);
    Platform.runLater(() -> {
      try { result[0] = code.get(); }
      catch (RuntimeException e) { error[0] = e; }
      finally { done.countDown(); }
    });
    assertTrue(done.await(20, TimeUnit.SECONDS));
    if (error[0] != null) throw error[0];
    return (T)result[0];
  }
}
