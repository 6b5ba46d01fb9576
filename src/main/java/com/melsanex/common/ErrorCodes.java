package com.melsanex.common;

/** Message codes of the common layer. */
public interface ErrorCodes
{
  String E_CMN_DBCMD_EXEC = "E_CMN_DBCMD_EXEC";
  String E_UNKNOWN_COMMAND = "E_UNKNOWN_COMMAND";
  String E_HTTP_POST = HttpErrorCode.E_HTTP_POST;
}
