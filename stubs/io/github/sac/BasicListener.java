package io.github.sac;

/**
 * Stand-in for the SocketCluster client's connection listener (the published client is not
 * served by any registry): told when the socket connected (after the handshake), could not
 * connect, or closed.
 */
public interface BasicListener
{
  void onConnected(i_2 socket);

  void onConnectError(i_2 socket, Exception error);

  void onDisconnected(i_2 socket);
}
