package com.esignal.jstandard.exception;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public class ResourceManagerException extends Exception
{
  public ResourceManagerException(String message) { super(message); }
}
