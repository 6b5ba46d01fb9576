package com.esignal.jstandard.beans.requestoption;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public class DbcFormtRequestOption
{
  private final boolean value;

  public DbcFormtRequestOption(boolean value) { this.value = value; }

  public boolean getValue() { return value; }
}
