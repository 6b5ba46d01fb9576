package evveren;

import com.melsanex.common.MWException;
import com.melsanex.common.Util;
import com.melsanex.platform.common.ConnectionErrorCode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The service's TCP line connection: open connects, start reads the server's lines on a thread of
 * its own and hands each to the service (onMessage), send writes one command line. A connection
 * the server drops while started is made again by the service.
 */
class EvveRenConnection
{
  private final EvveRenService service;
  private final String host;
  private final int port;
  private Socket socket;
  private BufferedReader in;
  private PrintWriter out;
  private volatile boolean running;

  EvveRenConnection(EvveRenService service, String host, int port)
  {
    this.service = service;
    this.host = host;
    this.port = port;
  }

  void open() throws MWException
  {
    try
    {
      socket = new Socket();
      socket.connect(new InetSocketAddress(host, port), 15000);
      in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
      out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
    }
    catch (IOException | IllegalArgumentException e)
    {
      close();
      throw new MWException(e, ConnectionErrorCode.E_CONNECTION_FAILED, new Object[] { host + ":" + port + " " + Util.getMessage(e) });
    }
  }

  void start()
  {
    running = true;
    Util.runOnThread("EvveRen reader", () -> {
      try
      {
        String line;
        while (running && (line = in.readLine()) != null) if (!line.isEmpty()) service.onMessage(line);
      }
      catch (IOException e)
      {
        if (running) Util.log.warning("EvveRenConnection: " + Util.getMessage(e));
      }
      if (running)
      {
        running = false;
        service.reconnect();
      }
    });
  }

  void stop() { running = false; }

  void close()
  {
    try
    {
      if (socket != null) socket.close();
    }
    catch (IOException e) { }
  }

  synchronized void send(String line)
  {
    out.print(line + "\r\n");
    out.flush();
  }
}
