package com.melsanex.common.util;

/** The answer to an HTTP request sent with HttpUtil's *ForResult: status 0 and no content when it could not be sent. */
public class HttpResult extends ComponentTemplateJsonWriter
{
  public HttpResult(int statusCode, String content) { super(statusCode, content); }
}
