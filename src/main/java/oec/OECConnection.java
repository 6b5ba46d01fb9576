package oec;

import com.melsanex.common.MWException;
import com.melsanex.common.Util;
import com.melsanex.platform.common.ConnectionErrorCode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The line connection to the OEC server. The service's commands go out as text lines; each reply
 * line is split into its comma-separated fields (a field in double quotes may hold commas, a
 * doubled quote inside stands for one) and handed to the service's dispatchMessage. The login is
 * the line LOGIN "user" "password", answered by LOGIN_OK or LOGIN_FAILED,reason. A connection the
 * server closes reaches the service as a DISCONNECTED reply.
 */
public class OECConnection
{
  private static final int CONNECT_TIMEOUT = 1000*15;
  private static final int LOGIN_TIMEOUT = 1000*30;

  private final OECBrokerApi service;
  private volatile boolean running;
  private volatile Socket socket;
  private volatile Writer out;

  public OECConnection(OECBrokerApi service) { this.service = service; }

  public void start() { running = true; }

  public void stop()
  {
    running = false;
    Socket s = socket;
    socket = null;
    out = null;
    if (s != null) try { s.close(); } catch (IOException e) { }
  }

  /** Opens the connection and logs in; a refusal or a connection that fails throws with the reason. */
  public void login(String user, String password, String host, int port) throws MWException
  {
    Socket s = new Socket();
    BufferedReader in;
    Writer w;
    String reply;
    try
    {
      s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
      s.setSoTimeout(LOGIN_TIMEOUT);
      in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
      w = new PrintWriter(s.getOutputStream(), false, StandardCharsets.UTF_8);
      w.write("LOGIN " + quote(user) + " " + quote(password) + "\n");
      w.flush();
      reply = in.readLine();
      s.setSoTimeout(0);
    }
    catch (IOException e)
    {
      close(s);
      throw new MWException(e, ConnectionErrorCode.E_CONNECTION_FAILED, host + ":" + port + " " + Util.getMessage(e));
    }
    List items = reply == null ? new ArrayList() : split(reply);
    if (items.isEmpty() || !Util.compare(items.get(0), "LOGIN_OK"))
    {
      close(s);
      throw new MWException(ConnectionErrorCode.E_CONNECTION_INVALID_CREDENTIALS, items.size() > 1 ? items.get(1) : "");
    }
    Socket old = socket;
    socket = s;
    out = w;
    if (old != null) close(old);
    Thread reader = new Thread(() -> read(s, in), "OEC reader");
    reader.setDaemon(true);
    reader.start();
  }

  public void send(String msg)
  {
    // The client closes the connection itself: the server's closing it then is no lost connection.
    if (msg.equals("DISCONNECT")) running = false;
    Writer w = out;
    if (w == null) return;
    try
    {
      synchronized (w)
      {
        w.write(msg + "\n");
        w.flush();
      }
    }
    catch (IOException e) { Util.log.warning("OECConnection: send failed: " + Util.getMessage(e)); }
  }

  private void read(Socket s, BufferedReader in)
  {
    try
    {
      for (String line; (line = in.readLine()) != null; )
      {
        if (line.isEmpty()) continue;
        try { service.dispatchMessage(split(line)); }
        catch (Exception e) { Util.log.warning("OECConnection: " + line + ": " + Util.getMessage(e)); }
      }
    }
    catch (IOException e) { }
    // The server closed a connection still in use: the service hears of it as a reply.
    if (running && socket == s) service.dispatchMessage(Util.list("DISCONNECTED"));
  }

  private static void close(Socket s) { try { s.close(); } catch (IOException e) { } }

  private static String quote(String s) { return "\"" + (s == null ? "" : s.replace("\"", "\"\"")) + "\""; }

  /** The fields of a reply line. */
  static List split(String line)
  {
    List items = new ArrayList();
    StringBuilder b = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < line.length(); i++)
    {
      char c = line.charAt(i);
      if (quoted)
      {
        if (c != '"') b.append(c);
        else if (i + 1 < line.length() && line.charAt(i + 1) == '"') { b.append('"'); i++; }
        else quoted = false;
      }
      else if (c == '"') quoted = true;
      else if (c == ',') { items.add(b.toString()); b.setLength(0); }
      else b.append(c);
    }
    items.add(b.toString());
    return items;
  }
}
