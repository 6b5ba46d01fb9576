package com.esignal.jstandard.beans.requestoption;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public class DbcForwardRequestOption
{
  private final boolean value;

  public DbcForwardRequestOption(boolean value) { this.value = value; }

  public boolean getValue() { return value; }
}
