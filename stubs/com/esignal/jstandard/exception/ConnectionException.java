package com.esignal.jstandard.exception;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public class ConnectionException extends Exception
{
  public ConnectionException(String message) { super(message); }
}
