package com.esignal.jstandard.event;

import com.esignal.jstandard.exception.ConnectionException;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public class ConnectionEvent extends StatusEvent
{
  private final ConnectionException exception;

  public ConnectionEvent(Enum<?> status, String text, ConnectionException exception)
  {
    super(status, text);
    this.exception = exception;
  }

  public ConnectionException getConnectionException() { return exception; }
}
