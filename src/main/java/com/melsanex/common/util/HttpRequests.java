/*
 * Passes GET and POST through to HttpUtil unchanged, while download builds its own url-encoded
 * form POST, sends it with a client of its own and keeps the answer's raw bytes together with the
 * url asked.
 */
package com.melsanex.common.util;

import java.util.Map;

/** Plain HTTP GET requests. */
public class HttpRequests
{
  /** As HttpUtil.get. */
  public static ComponentTemplateJsonWriter get(String url, Map headers, Map params, int timeoutMs) throws Exception
  {
    return HttpUtil.get(url, headers, params, timeoutMs);
  }

  /** As HttpUtil.post. */
  public static ComponentTemplateJsonWriter post(String url, Map headers, String body, String contentType, int timeoutMs) throws Exception
  {
    return HttpUtil.post(url, headers, body, contentType, timeoutMs);
  }

  /** A POST of the parameters as a form, its answer kept as bytes (with the url asked). */
  public static ComponentTemplateJsonWriter download(String url, Map headers, Map params, int timeoutMs) throws Exception
  {
    // The form body is the query buildUri makes on an empty path with its leading "?" dropped,
    // e.g. {a=1, b=x y} gives "a=1&b=x+y"; null or empty params give an empty body.
    java.net.http.HttpRequest.Builder b = java.net.http.HttpRequest.newBuilder(java.net.URI.create(url)).timeout(java.time.Duration.ofMillis(timeoutMs))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(java.net.http.HttpRequest.BodyPublishers.ofString(HttpUtil.buildUri("", params).replaceFirst("^\\?", "")));
    if (headers != null)
      for (Object o : headers.entrySet())
      {
        Map.Entry e = (Map.Entry) o;
        // Headers with a null value are skipped, and a Content-Type given here is added beside the
        // form one rather than replacing it.
        if (e.getValue() != null) b.header(e.getKey().toString(), e.getValue().toString());
      }
    // The bytes are kept as received, and getBody returns them decoded as UTF-8.
    java.net.http.HttpResponse<byte[]> r = client.send(b.build(), java.net.http.HttpResponse.BodyHandlers.ofByteArray());
    return new ComponentTemplateJsonWriter(r.statusCode(), r.body(), url);
  }

  /**
   * This client sets no connect timeout, so each request is bounded only by timeoutMs.
   */
  private static final java.net.http.HttpClient client = java.net.http.HttpClient.newHttpClient();
}
