/*
 * Checks the login against a local user table and drives market data and order matching from its
 * own timer, whereas the SDK connects to the T4 servers and receives data and fills from them.
 */
package com.t4login.api;

import com.t4login.JavaHost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import standin.t4.T4Exchange;

/**
 * Stands in for the T4 SDK's host service: the session of one user. start logs in on another
 * thread against the stand-in exchange's users (T4Exchange); the accounts load 200 ms later; while
 * started, the subscribed markets' data is sent and the working orders are matched every 250 ms.
 */
public class T4HostService
{
  private final List<T4HostServiceHandler> handlers = new CopyOnWriteArrayList<>();
  private final UserData userData = new UserData();
  private final MarketData marketData = new MarketData();
  private final AccountData accountData = new AccountData(this);
  public final List<com.t4login.api.accounts.AccountProfitUpdater> profitUpdaters = new CopyOnWriteArrayList<>();
  private JavaHost host;
  private ScheduledExecutorService timer;

  public void initialize(JavaHost host) { this.host = host; }

  public void registerHostServiceHandler(T4HostServiceHandler h) { if (!handlers.contains(h)) handlers.add(h); }
  public void unregisterHostServiceHandler(T4HostServiceHandler h) { handlers.remove(h); }

  public UserData getUserData() { return userData; }
  public MarketData getMarketData() { return marketData; }
  public AccountData getAccountData() { return accountData; }

  public void start(UserLogin login)
  {
    if (host == null) throw new IllegalStateException("T4HostService not initialized");
    Thread t = new Thread(() -> {
      if (!T4Exchange.checkLogin(login.userName, login.password))
      {
        for (T4HostServiceHandler h : handlers) h.onLoginFailure("Invalid user name or password");
        return;
      }
      userData.login = login;
      timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread x = new Thread(r, "T4 host service");
        x.setDaemon(true);
        return x;
      });
      timer.scheduleWithFixedDelay(() -> {
        try
        {
          marketData.publish();
          accountData.match();
        }
        catch (RuntimeException e)
        {
          e.printStackTrace();
        }
      }, 250, 250, TimeUnit.MILLISECONDS);
      for (T4HostServiceHandler h : handlers) h.onLoginSuccess();
      timer.schedule(() -> accountData.load(login), 200, TimeUnit.MILLISECONDS);
    }, "T4 login");
    t.setDaemon(true);
    t.start();
  }

  public void destroy()
  {
    if (timer != null) timer.shutdownNow();
    timer = null;
    boolean was = userData.login != null;
    userData.login = null;
    if (was) for (T4HostServiceHandler h : handlers) h.onDisconnected();
  }

  public void profitChanged(String accountId, String marketId)
  {
    for (com.t4login.api.accounts.AccountProfitUpdater u : profitUpdaters) u.changed(accountId, marketId);
  }
}
