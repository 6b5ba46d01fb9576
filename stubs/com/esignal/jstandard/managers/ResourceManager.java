package com.esignal.jstandard.managers;

import com.esignal.jstandard.beans.ConnectionSettings;
import com.esignal.jstandard.event.ConnectionEvent;
import com.esignal.jstandard.event.ConnectionListener;
import com.esignal.jstandard.exception.ConnectionException;
import com.esignal.jstandard.exception.ResourceManagerException;
import com.esignal.jstandard.managers.dbc.DbcCodes.DBCAPI_ERROR;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import standin.esignal.ESignalMarket;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
/*
 * A manager connects with a user name and password, which the stand-in market accepts or refuses
 * (ESignalMarket.accepts), and answers on its own threads, a moment after the call, as the real
 * SDK answers from its server. Streams (quotes, depth) repeat every -Designal.quote.ms (500 ms).
 */
public abstract class ResourceManager
{
  static final ScheduledExecutorService EXEC = Executors.newScheduledThreadPool(2, r -> {
    Thread t = new Thread(r, "eSignal stand-in");
    t.setDaemon(true);
    return t;
  });
  static final long DELAY_MS = 50;
  private static final Set<ResourceManager> CONNECTED = ConcurrentHashMap.newKeySet();

  /** A stream: its symbol, listener and request id. */
  record Key(String symbol, Object listener, long id) { }

  private final Map<Key, ScheduledFuture<?>> streams = new ConcurrentHashMap<>();
  private volatile ConnectionListener listener;
  private volatile boolean connected;

  public void connect(ConnectionSettings settings, ConnectionListener listener) throws ResourceManagerException
  {
    if (settings == null || listener == null) throw new ResourceManagerException("No connection settings");
    this.listener = listener;
    listener.onConnecting(new ConnectionEvent(DBCAPI_ERROR.NO_ERROR, "Connecting to " + settings.getHost(), null));
    later(() -> {
      if (ESignalMarket.accepts(settings.getUser(), settings.getPassword()))
      {
        connected = true;
        CONNECTED.add(this);
        listener.onConnected(new ConnectionEvent(DBCAPI_ERROR.NO_ERROR, "Connected", null));
      }
      else
        listener.onError(new ConnectionEvent(DBCAPI_ERROR.WRONG_USERNAMEPASSWORD, "Wrong user name or password",
            new ConnectionException("Wrong user name or password")));
    });
  }

  /** Ends the connection and its streams; the listener hears of it at once. */
  public void disconnect()
  {
    if (!close()) return;
    listener.onDisconnecting(new ConnectionEvent(DBCAPI_ERROR.NO_ERROR, "Disconnecting", null));
    listener.onDisconnected(new ConnectionEvent(DBCAPI_ERROR.NO_ERROR, "Disconnected", null));
  }

  /** Stand-in control: the server drops every connection; each listener hears of it a moment later. */
  public static void dropAll()
  {
    for (ResourceManager m : CONNECTED)
      if (m.close()) later(() -> m.listener.onDisconnected(new ConnectionEvent(DBCAPI_ERROR.DISCONNECTED, "Connection lost", null)));
  }

  private boolean close()
  {
    if (!connected) return false;
    connected = false;
    CONNECTED.remove(this);
    for (ScheduledFuture<?> f : streams.values()) f.cancel(false);
    streams.clear();
    return true;
  }

  boolean isConnected() { return connected; }

  static void later(Runnable r) { EXEC.schedule(guard(r), DELAY_MS, TimeUnit.MILLISECONDS); }

  /** Runs the step now and then every quote interval, until the stream stops. */
  void stream(Key key, Runnable step)
  {
    long ms = Long.getLong("esignal.quote.ms", 500);
    ScheduledFuture<?> old = streams.put(key, EXEC.scheduleAtFixedRate(guard(step), DELAY_MS, ms, TimeUnit.MILLISECONDS));
    if (old != null) old.cancel(false);
  }

  /** Stops the stream; false when there was none. */
  boolean stop(Key key)
  {
    ScheduledFuture<?> f = streams.remove(key);
    if (f != null) f.cancel(false);
    return f != null;
  }

  private static Runnable guard(Runnable r)
  {
    return () -> {
      try
      {
        r.run();
      }
      catch (RuntimeException e)
      {
        e.printStackTrace();
      }
    };
  }
}
