package com.melsanex.platform.service;

import com.melsanex.common.MWException;
import com.melsanex.common.Util;
import com.melsanex.platform.service.srvc.AbstractBrokerService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * One socket connection of a broker service that speaks a line protocol: each message goes out
 * as a line and each line read is one message. A subclass opens the socket and logs in
 * (connect) and handles each line read (handleMessage). start delivers what came in during the
 * login (dispatchPending) and then reads on its own thread until stop or close. A connection lost
 * while the service is still logged in is made again with the same login; onDisconnect then lets
 * the subclass ask again for what it had asked for.
 */
public abstract class ConnectionHandler
{
  private static final int RECONNECT_ATTEMPTS = 5;

  public volatile Socket socket;
  protected BufferedReader reader;
  protected PrintWriter writer;
  protected AbstractBrokerService service;
  /** Set once the connection was stopped or closed on purpose. */
  public volatile boolean closed;
  private volatile Thread thread;

  public ConnectionHandler(AbstractBrokerService service) { this.service = service; }

  /** Opens the socket and logs in; a refusal throws. */
  public abstract void connect() throws MWException;

  /** Handles one line read. */
  protected abstract void handleMessage(String line);

  /** The lost connection was made again: the subclass asks again for what it had asked for. */
  protected void onDisconnect() { }

  /** Tells the server that the session ends. */
  protected void logout() { }

  /** Hands on what was read during the login, before reading goes on. */
  protected void dispatchPending() { }

  /** Sends the message as one line. */
  public void send(String msg)
  {
    PrintWriter w = writer;
    if (w == null) return;
    synchronized (w)
    {
      w.print(msg);
      w.print("\n");
      w.flush();
    }
  }

  /** Delivers what the login read, then reads the lines on a thread of its own. */
  public synchronized void start()
  {
    closed = false;
    dispatchPending();
    Thread t = new Thread(this::readLoop, getClass().getSimpleName() + " reader");
    t.setDaemon(true);
    thread = t;
    t.start();
  }

  /** Ends the session: the server is told, and reading stops. */
  public void stop()
  {
    if (closed || socket == null) return;
    try
    {
      logout();
    }
    catch (Exception e)
    {
      Util.log.warning(getClass().getSimpleName() + ": logout failed: " + Util.getMessage(e));
    }
    closed = true;
  }

  /** Closes the socket; nothing is read after it. */
  public void close()
  {
    closed = true;
    closeSocket();
  }

  private void closeSocket()
  {
    Socket s = socket;
    if (s == null) return;
    try
    {
      s.close();
    }
    catch (IOException ignore)
    {
    }
  }

  private void readLoop()
  {
    while (!closed && thread == Thread.currentThread())
    {
      try
      {
        String line = reader.readLine();
        if (line == null) throw new IOException("closed by the server");
        if (!line.isEmpty()) handle(line);
      }
      catch (IOException e)
      {
        if (closed || thread != Thread.currentThread()) return;
        Util.log.warning(getClass().getSimpleName() + ": connection lost: " + Util.getMessage(e));
        closeSocket();
        if (!reconnect()) return;
      }
    }
  }

  /** A message that cannot be handled is logged, and reading goes on. */
  private void handle(String line)
  {
    try
    {
      handleMessage(line);
    }
    catch (RuntimeException e)
    {
      Util.log.warning(getClass().getSimpleName() + ": message not handled: " + line + ": " + Util.getMessage(e));
    }
  }

  /** Logs in again (a few times, waiting longer each time) while the service is logged in. */
  private boolean reconnect()
  {
    for (int i = 1; i <= RECONNECT_ATTEMPTS; i++)
    {
      if (closed || service.shuttingDown || !service.isLoggedIn()) return false;
      try
      {
        Thread.sleep(1000L * i);
        if (closed) return false;
        connect();
        dispatchPending();
        onDisconnect();
        return true;
      }
      catch (InterruptedException e)
      {
        return false;
      }
      catch (Exception e)
      {
        Util.log.warning(getClass().getSimpleName() + ": reconnect " + i + " failed: " + Util.getMessage(e));
      }
    }
    service.connected = false;
    return false;
  }
}
