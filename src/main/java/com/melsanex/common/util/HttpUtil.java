package com.melsanex.common.util;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import com.melsanex.common.HttpErrorCode;

/** HTTP requests: the answer comes back with its status, whatever the status is. */
public class HttpUtil
{
  private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

  /** The path with the parameters appended as an encoded query, in the map's order. */
  public static String buildUri(String path, Map params)
  {
    if (params == null || params.isEmpty()) return path;
    StringBuilder sb = new StringBuilder(path).append(path.contains("?") ? '&' : '?');
    boolean first = true;
    for (Object o : params.entrySet())
    {
      Map.Entry e = (Map.Entry) o;
      if (!first) sb.append('&');
      first = false;
      sb.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
    }
    return sb.toString();
  }

  public static ComponentTemplateJsonWriter get(String url, Map headers, Map params, int timeoutMs) throws Exception
  {
    return send(request(buildUri(url, params), headers, timeoutMs).GET());
  }

  public static ComponentTemplateJsonWriter post(String url, Map headers, String body, String contentType, int timeoutMs) throws Exception
  {
    HttpRequest.Builder b = request(url, headers, timeoutMs).POST(HttpRequest.BodyPublishers.ofString(body == null ? "" : body));
    if (contentType != null) b.header("Content-Type", contentType);
    return send(b);
  }

  public static ComponentTemplateJsonWriter delete(String url, Map headers, Map params, int timeoutMs) throws Exception
  {
    return send(request(buildUri(url, params), headers, timeoutMs).DELETE());
  }

  /** The body of a GET; a status other than 2xx throws. */
  public static String get(String url, Map headers, Map params) throws Exception
  {
    return body(get(url, headers, params, 60000));
  }

  /** The body of a POST of the form fields (url-encoded); a status other than 2xx throws. */
  public static String post(String url, Map headers, Map form) throws Exception
  {
    return body(post(url, headers, buildUri("", form).replaceFirst("^\\?", ""), "application/x-www-form-urlencoded", 60000));
  }

  private static String body(ComponentTemplateJsonWriter r) throws java.io.IOException
  {
    if (!r.isSuccess()) throw new java.io.IOException(r.getMessage());
    return r.getBody();
  }

  private static HttpRequest.Builder request(String url, Map headers, int timeoutMs)
  {
    HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMillis(timeoutMs));
    if (headers != null)
      for (Object o : headers.entrySet())
      {
        Map.Entry e = (Map.Entry) o;
        if (e.getValue() != null) b.header(e.getKey().toString(), e.getValue().toString());
      }
    return b;
  }

  private static ComponentTemplateJsonWriter send(HttpRequest.Builder b) throws Exception
  {
    HttpResponse<String> r = client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    return new ComponentTemplateJsonWriter(r.statusCode(), r.body());
  }

  public static String encode(Object o) { return URLEncoder.encode(String.valueOf(o), StandardCharsets.UTF_8); }

  /**
   * The answer, whatever its status, to a request with the body (a POST; a GET without a body),
   * or to the method named; a request that could not be sent throws an MWException.
   */
  public static ComponentTemplateJsonWriter request(String url, Map headers, String body, String method, int timeoutMs)
  {
    String m = method != null ? method : body != null ? "POST" : "GET";
    return call(request(url, headers, timeoutMs).method(m, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)));
  }

  // Requests whose answer comes back whatever its status (HttpResult), or whose body comes back
  // (null when the request could not be sent).

  public static HttpResult getForResult(String url, Map headers, Map params, int timeoutMs) { return result(request(buildUri(url, params), headers, timeoutMs).GET()); }

  public static HttpResult postForResult(String url, Map headers, String body, String contentType, int timeoutMs)
  {
    HttpRequest.Builder b = request(url, headers, timeoutMs).POST(HttpRequest.BodyPublishers.ofString(body == null ? "" : body));
    if (contentType != null && (headers == null || !headers.containsKey("Content-Type"))) b.header("Content-Type", contentType);
    return result(b);
  }

  public static HttpResult deleteForResult(String url, Map headers, Map params, int timeoutMs) { return result(request(buildUri(url, params), headers, timeoutMs).DELETE()); }

  /** The body of a GET with the default timeout (60 s), whatever its status; null when not sent. */
  public static String getWithDefaultTimeout(String url, Map headers, Map params) { return getForResult(url, headers, params, 60000).getContent(); }

  /** The body of a GET, whatever its status; null when not sent. */
  public static String getBody(String url, Map headers, Map params, int timeoutMs) { return getForResult(url, headers, params, timeoutMs).getContent(); }

  /** The body of the answer to a POST of the body, whatever its status; null when not sent. */
  public static String postBody(String url, Map headers, String body, String contentType, int timeoutMs) { return postForResult(url, headers, body, contentType, timeoutMs).getContent(); }

  private static HttpResult result(HttpRequest.Builder b)
  {
    try
    {
      HttpResponse<String> r = client.send(b.build(), HttpResponse.BodyHandlers.ofString());
      return new HttpResult(r.statusCode(), r.body());
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
      return new HttpResult(0, null);
    }
    catch (Exception e)
    {
      com.melsanex.common.Util.log.warning("HTTP request failed: " + com.melsanex.common.Util.getMessage(e));
      return new HttpResult(0, null);
    }
  }

  // Requests that fail only with an MWException: a request that could not be sent, or (where
  // said) an answer whose status is not 2xx, which carries the status and the body.

  /** The body of a GET of the url with the parameters; a request that fails, or a status other than 2xx, throws an MWException. */
  public static String getContent(String url, Map headers, Map params) { return fetch(buildUri(url, params), headers, null, 60000); }

  /** The body of a GET sent with the headers and the cookie (when not empty). */
  public static String fetch(String url, Map headers, String cookie, int timeoutMs)
  {
    HttpRequest.Builder b = request(url, headers, timeoutMs).GET();
    if (cookie != null && !cookie.isEmpty()) b.header("Cookie", cookie);
    return content(call(b), HttpErrorCode.E_HTTP_GET_CODE);
  }

  /** The body of a POST of the form fields (url-encoded), with the cookie when given; failOnError: a status other than 2xx throws. */
  public static String post(String url, Map headers, Map form, String cookie, int timeoutMs, boolean failOnError)
  {
    HttpRequest.Builder b = request(url, headers, timeoutMs).POST(HttpRequest.BodyPublishers.ofString(formBody(form)));
    if (headers == null || !headers.containsKey("Content-Type")) b.header("Content-Type", "application/x-www-form-urlencoded");
    if (cookie != null && !cookie.isEmpty()) b.header("Cookie", cookie);
    ComponentTemplateJsonWriter r = call(b);
    return failOnError ? content(r, HttpErrorCode.E_HTTP_GET_CODE) : r.getBody();
  }

  /** The body of a POST of the form fields; a status other than 2xx throws. */
  public static String postFormContent(String url, Map headers, Map form) { return post(url, headers, form, null, 60000, true); }

  /** The answer to a POST of the form fields, whatever its status. */
  public static ComponentTemplateJsonWriter postForm(String url, Map form, int timeoutMs)
  {
    return call(request(url, null, timeoutMs).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(formBody(form))));
  }

  /** The answer to a PUT of the body, whatever its status. */
  public static ComponentTemplateJsonWriter put(String url, Map headers, String body, String contentType, int timeoutMs)
  {
    HttpRequest.Builder b = request(url, headers, timeoutMs).PUT(HttpRequest.BodyPublishers.ofString(body == null ? "" : body));
    if (contentType != null) b.header("Content-Type", contentType);
    return call(b);
  }

  private static String formBody(Map form) { return buildUri("", form).replaceFirst("^\\?", ""); }

  private static String content(ComponentTemplateJsonWriter r, String code)
  {
    if (!r.isSuccess()) throw new com.melsanex.common.MWException(r.getStatusCode(), code, new Object[] { r.getStatusCode(), r.getBody() });
    return r.getBody();
  }

  private static ComponentTemplateJsonWriter call(HttpRequest.Builder b)
  {
    try
    {
      return send(b);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
      throw new com.melsanex.common.MWException(e, HttpErrorCode.E_HTTP_GET, new Object[] { com.melsanex.common.Util.getMessage(e) });
    }
    catch (Exception e)
    {
      throw new com.melsanex.common.MWException(e, HttpErrorCode.E_HTTP_GET, new Object[] { com.melsanex.common.Util.getMessage(e) });
    }
  }
}
