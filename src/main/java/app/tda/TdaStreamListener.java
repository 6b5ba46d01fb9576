package app.tda;

import com.melsanex.common.Util;

import java.net.http.WebSocket;
import java.util.concurrent.CompletionStage;

import org.json.JSONObject;

/**
 * Reads the streamer's websocket for TdaService. Each text message holds "response" entries (the
 * answers to requests, LOGIN among them), "data" entries (the subscribed services' content) and
 * "notify" entries (heartbeats); responses and data go, in order, to the service's message
 * consumer. The answer to LOGOUT, and the end of the socket, wake a disconnect that waits for
 * them.
 */
class TdaStreamListener implements WebSocket.Listener
{
  private final TdaService service;
  private final StringBuilder text = new StringBuilder();

  TdaStreamListener(TdaService service) { this.service = service; }

  @Override
  public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last)
  {
    text.append(data);
    if (last)
    {
      String message = text.toString();
      text.setLength(0);
      try
      {
        JSONObject jo = new JSONObject(message);
        for (String kind : new String[] { "response", "data" })
          for (JSONObject entry : jo.getObjList(kind))
          {
            service.messageConsumer.enqueue(entry);
            if (Util.compare(entry.str("command"), "LOGOUT")) wakeDisconnect();
          }
      }
      catch (Exception e)
      {
        Util.log.warning("TDAService2 stream: unreadable message " + message);
      }
    }
    webSocket.request(1);
    return null;
  }

  @Override
  public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason)
  {
    if (!service.disconnecting) Util.log.warning("TDAService2 stream closed: " + statusCode + " " + reason);
    wakeDisconnect();
    return null;
  }

  @Override
  public void onError(WebSocket webSocket, Throwable error)
  {
    Util.log.warning("TDAService2 stream error: " + Util.getMessage(error));
    wakeDisconnect();
  }

  private void wakeDisconnect()
  {
    synchronized (service.connectionLock) { service.connectionLock.notifyAll(); }
  }
}
