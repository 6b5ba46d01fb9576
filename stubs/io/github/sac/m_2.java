package io.github.sac;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a channel of the SocketCluster client, under the name the service calls it by:
 * a(ack) subscribes (the ack gets the server's error, null on success), a(listener) adds a
 * listener of the channel's published data, b() unsubscribes.
 */
public class m_2
{
  /** The answer to a subscribe: the channel, the error (null when subscribed) and the data. */
  public interface Ack { void call(String name, Object error, Object data); }

  /** A message published to the channel. */
  public interface Listener { void call(String name, Object data); }

  final String name;
  private final i_2 socket;
  final List<Listener> listeners = new CopyOnWriteArrayList<>();

  m_2(i_2 socket, String name)
  {
    this.socket = socket;
    this.name = name;
  }

  public String getName() { return name; }

  /** Subscribes to the channel. */
  public void a(Ack ack) { socket.subscribe(this, ack); }

  /** Hands the channel's published data to the listener. */
  public void a(Listener listener) { listeners.add(listener); }

  /** Unsubscribes from the channel. */
  public void b() { socket.unsubscribe(this); }
}
