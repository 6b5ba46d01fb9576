/*
 * Receives websocket callbacks for the Coinbase Advanced feed: each text frame is parsed into a
 * JSONObject and queued on the feed's messageHandler, leaving the handling to that queue's
 * consumer.
 */
package coinbase;

import com.melsanex.common.Util;
import com.melsanex.platform.service.srvc.ConnectionState;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;

import events.TableColumn2;

import org.json.JSONObject;

class CoinbaseAdvancedSocketListener extends WebSocketAdapter {
  final CoinbaseAdvancedFeed feed;
  
  CoinbaseAdvancedSocketListener(CoinbaseAdvancedFeed feed) {
    this.feed = feed;
  }

  @Override
  public void onTextMessage(WebSocket ws, String txt) {
    try {
      // A frame that fails to parse or enqueue is printed and dropped; nothing else happens.
      JSONObject obj = new JSONObject(txt);
      feed.messageHandler.enqueue(obj);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  @Override
  public void onConnectError(WebSocket ws, WebSocketException ex) {
    Util.log.warning("CBDelegate::onConnectError() " + ex);
  }
  
  @Override
  public void onDisconnected(WebSocket ws, WebSocketFrame clientCloseFrame, WebSocketFrame serverCloseFrame, boolean closedByServer) {
    // A disconnect is reported only while the connection state is CONNECTED. This listener then
    // only logs and publishes a TableColumn2 notice and starts no reconnect.
    if(feed.connection.getState() == ConnectionState.CONNECTED) {
      Util.log.warning("CBDelegate::onDisconnected() websocket disconnected: " + " " + closedByServer);
      feed.publish(new TableColumn2("WebSocket disconnected"));
    }
  }
}
