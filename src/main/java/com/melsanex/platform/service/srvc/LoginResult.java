package com.melsanex.platform.service.srvc;

/** The outcome of a broker delegate's login or logout. */
public class LoginResult extends BrokerResult<Object>
{
  public LoginResult() { this(true, null); }
  public LoginResult(boolean ok, String error) { super(null, error, ok); }
}
