package com.melsanex.platform.service.srvc;

/** What a broker delegate's request gave: its value, or the reason it failed. */
public class BrokerResult<T>
{
  private final T value;
  private final String error;
  private final boolean ok;

  protected BrokerResult(T value, String error, boolean ok)
  {
    this.value = value;
    this.error = error;
    this.ok = ok;
  }

  public boolean isOk() { return ok; }
  public T getValue() { return value; }
  public String getError() { return error; }
}
