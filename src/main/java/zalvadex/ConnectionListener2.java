package zalvadex;

import io.github.sac.BasicListener;
import io.github.sac.i_2;

import org.json.JSONObject;

/**
 * Hears the outcome of the service's socket connect. Once the socket is open it logs in with the
 * service's API key and secret (the "auth" event); the answer sets the error (none when the key
 * was taken) and wakes the waiting connect.
 */
class ConnectionListener2 implements BasicListener {
  private final ZalvadexService svc;

  ConnectionListener2(ZalvadexService svc) { this.svc = svc; }

  @Override
  public void onConnected(i_2 socket) {
    socket.emit("auth", JSONObject.of("api_key", svc.apiKey, "api_secret", svc.apiSecret),
        (name, error, data) -> done(error == null ? null : String.valueOf(error)));
  }

  @Override
  public void onConnectError(i_2 socket, Exception error) { done(error.getMessage() == null ? error.toString() : error.getMessage()); }

  @Override
  public void onDisconnected(i_2 socket) {
    // A socket replaced or closed on purpose is not a lost connection.
    if (socket == svc.socket && svc.connected && !svc.disconnecting) {
      svc.connected = false;
      svc.reconnect();
    }
  }

  private void done(String error) {
    synchronized (svc.connectLock) {
      svc.connectError = error;
      svc.connectLock.notifyAll();
    }
  }
}
