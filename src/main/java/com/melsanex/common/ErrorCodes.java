package com.melsanex.common;

/** Message codes of the common layer. */
public interface ErrorCodes
{
  String E_CMN_DBCMD_EXEC = "E_CMN_DBCMD_EXEC";
}
