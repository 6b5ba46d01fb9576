/*
 * Handles websocket callbacks for the Coinbase Pro feed. Text frames are parsed into JSONObjects
 * and queued on the service's consumer, and connection failures or drops hand control back to the
 * service while it is running.
 */
package coinbase;

import com.melsanex.common.Util;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;

import org.json.JSONObject;

class CoinbaseProSocketListener extends WebSocketAdapter {
  final CoinbaseService feed;
  
  CoinbaseProSocketListener(CoinbaseService feed) {
    this.feed = feed;
  }

  @Override
  public void onTextMessage(WebSocket ws, String txt) {
    try {
      JSONObject obj = new JSONObject(txt);
      feed.consumer.enqueue(obj);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onConnectError(WebSocket ws, WebSocketException ex) {
    Util.log.warning("CBService::onConnectError() " + ex);
    // Failure handling and reconnection run only while the service is started, not closed and not
    // disconnecting, so a deliberate shutdown does not trigger a retry.
    if(!feed.isClosed() && feed.isStarted() && !feed.disconnecting) {
      feed.onConnectFailed();
    }
  }
  
  @Override
  public void onDisconnected(WebSocket ws, WebSocketFrame clientCloseFrame, WebSocketFrame serverCloseFrame, boolean closedByServer) {
    if(!feed.isClosed() && feed.isStarted() && !feed.disconnecting) {
      Util.log.warning("CBService::onDisconnected() " + closedByServer);
      // Existing sockets are closed before reconnect is called.
      feed.closeSockets();
      feed.reconnect();
    }
  }
}
