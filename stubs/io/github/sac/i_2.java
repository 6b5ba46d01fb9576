package io.github.sac;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the SocketCluster client socket (the published client is not served by any
 * registry), under the names the service calls it by, on nv-websocket-client. It speaks the
 * SocketCluster protocol: a #handshake with call id (cid) on opening, answered by a reply of
 * that rid; #subscribe / #unsubscribe of a channel, answered the same way (an "error" in the
 * reply means refused); #publish events from the server carry a channel and its data, handed to
 * the channel's listeners as a JSONObject or JSONArray; the server's ping "#1" is answered "#2".
 *
 * <p>d() asks for no reconnecting by itself (this client never reconnects; the service does),
 * a(listener) sets the connection listener, b() connects (the listener hears the outcome),
 * c() disconnects, a_4(name) makes a channel, emit sends an event of the client's own.
 */
public class i_2
{
  private final String url;
  private BasicListener listener;
  private volatile WebSocket ws;
  private final AtomicInteger cid = new AtomicInteger();
  private final Map<Integer, m_2.Ack> acks = new ConcurrentHashMap<>();
  private final Map<Integer, m_2> ackChannels = new ConcurrentHashMap<>();
  private final Map<String, m_2> channels = new ConcurrentHashMap<>();
  private int handshakeId = -1;

  public i_2(String url) { this.url = url; }

  /** The connection is not to be made again by itself once lost: this client never does so (the listener hears of the loss). */
  public void d() { }

  public void a(BasicListener listener) { this.listener = listener; }

  /** Connects; the listener is told once the handshake is answered, or why it failed. */
  public void b()
  {
    try
    {
      ws = new WebSocketFactory().setConnectionTimeout(30000).createSocket(url);
      ws.addListener(new WebSocketAdapter() {
        @Override
        public void onConnected(WebSocket socket, Map<String, List<String>> headers)
        {
          handshakeId = cid.incrementAndGet();
          socket.sendText(JSONObject.of("event", "#handshake", "data", JSONObject.of("authToken", null), "cid", handshakeId).toString());
        }

        @Override
        public void onConnectError(WebSocket socket, WebSocketException e)
        {
          if (listener != null) listener.onConnectError(i_2.this, e);
        }

        @Override
        public void onTextMessage(WebSocket socket, String text) { receive(text); }

        @Override
        public void onDisconnected(WebSocket socket, WebSocketFrame server, WebSocketFrame client, boolean byServer)
        {
          if (listener != null) listener.onDisconnected(i_2.this);
        }
      });
      ws.connectAsynchronously();
    }
    catch (Exception e)
    {
      if (listener != null) listener.onConnectError(this, e);
    }
  }

  /** Disconnects. */
  public void c()
  {
    WebSocket s = ws;
    ws = null;
    if (s != null) s.disconnect();
  }

  /** Sends the event with its data; the ack (when given) gets the server's reply: error (null when done) and data. */
  public void emit(String event, Object data, m_2.Ack ack)
  {
    int id = cid.incrementAndGet();
    if (ack != null) acks.put(id, ack);
    send(JSONObject.of("event", event, "data", data, "cid", id));
  }

  /** The channel of the name. */
  public m_2 a_4(String name) { return channels.computeIfAbsent(name, n -> new m_2(this, n)); }

  void subscribe(m_2 channel, m_2.Ack ack)
  {
    int id = cid.incrementAndGet();
    if (ack != null) acks.put(id, ack);
    ackChannels.put(id, channel);
    send(JSONObject.of("event", "#subscribe", "data", JSONObject.of("channel", channel.name), "cid", id));
  }

  void unsubscribe(m_2 channel)
  {
    channels.remove(channel.name);
    send(JSONObject.of("event", "#unsubscribe", "data", channel.name, "cid", cid.incrementAndGet()));
  }

  private void send(JSONObject message)
  {
    WebSocket s = ws;
    if (s != null) s.sendText(message.toString());
  }

  private void receive(String text)
  {
    if ("#1".equals(text))
    {
      WebSocket s = ws;
      if (s != null) s.sendText("#2");
      return;
    }
    JSONObject m = new JSONObject(text);
    if (m.has("rid"))
    {
      int rid = m.getInt("rid");
      if (rid == handshakeId)
      {
        if (listener == null) return;
        if (m.get("error") != null) listener.onConnectError(this, new Exception(String.valueOf(m.get("error"))));
        else listener.onConnected(this);
        return;
      }
      m_2.Ack ack = acks.remove(rid);
      m_2 channel = ackChannels.remove(rid);
      if (ack != null) ack.call(channel == null ? null : channel.name, m.get("error"), m.get("data"));
      else if (channel != null && m.get("error") != null) channels.remove(channel.name);
      return;
    }
    if ("#publish".equals(m.str("event")))
    {
      JSONObject d = m.obj("data");
      m_2 channel = channels.get(d.str("channel"));
      if (channel == null) return;
      Object data = d.get("data");
      if (!(data instanceof JSONObject) && !(data instanceof JSONArray) && data != null)
      {
        String s = data.toString().strip();
        if (s.startsWith("[")) data = new JSONArray(s);
        else if (s.startsWith("{")) data = new JSONObject(s);
      }
      for (m_2.Listener l : channel.listeners) l.call(channel.name, data);
    }
  }
}
