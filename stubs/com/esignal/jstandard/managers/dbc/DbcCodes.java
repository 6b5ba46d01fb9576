package com.esignal.jstandard.managers.dbc;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public class DbcCodes
{
  public enum DBCAPI_ERROR { NO_ERROR, WRONG_USERNAMEPASSWORD, NOT_CONNECTED, DISCONNECTED, INVALID_SYMBOL }

  public enum HIST_RESPONSE_ERROR { NO_DATA }

  public enum TICSRV_RESPONSE_ERROR { NO_DATA }

  public enum eSTATUS_NO_DATA { NODATA }
}
