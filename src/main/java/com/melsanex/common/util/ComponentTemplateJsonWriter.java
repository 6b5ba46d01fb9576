package com.melsanex.common.util;

/** The answer to an HTTP request: its status code, reason and body. */
public class ComponentTemplateJsonWriter
{
  private final int statusCode;
  private final String body;

  public ComponentTemplateJsonWriter(int statusCode, String body)
  {
    this.statusCode = statusCode;
    this.body = body;
  }

  private String url;
  private byte[] bytes;

  /** An answer read as bytes (a download), from the url. */
  public ComponentTemplateJsonWriter(int statusCode, byte[] bytes, String url)
  {
    this(statusCode, new String(bytes, java.nio.charset.StandardCharsets.UTF_8));
    this.bytes = bytes;
    this.url = url;
  }

  /** The url asked, where known. */
  public String getUrl() { return url; }

  /** The body as bytes. */
  public byte[] getBytes() { return bytes != null ? bytes : body == null ? new byte[0] : body.getBytes(java.nio.charset.StandardCharsets.UTF_8); }

  /** True for a 2xx status. */
  public boolean isSuccess() { return statusCode >= 200 && statusCode < 300; }

  /** As isSuccess. */
  public boolean isOk() { return isSuccess(); }

  /** As getBody. */
  public String getContent() { return body; }

  public int getStatusCode() { return statusCode; }

  public String getBody() { return body; }

  public String getMessage() { return "HTTP " + statusCode; }
}
