package com.melsanex.common;

/** Message codes of HTTP requests that failed; the texts are in the messages bundle. */
public interface HttpErrorCode
{
  String E_HTTP_GET = "E_HTTP_GET";
  String E_HTTP_GET_CODE = "E_HTTP_GET_CODE";
  String E_HTTP_POST = "E_HTTP_POST";
  String E_HTTP_DELETE = "E_HTTP_DELETE";
}
