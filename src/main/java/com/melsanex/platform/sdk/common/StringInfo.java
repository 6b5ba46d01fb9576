package com.melsanex.platform.sdk.common;

/** A study setting holding a text. */
public final class StringInfo
{
  private final String value;

  public StringInfo(String value) { this.value = value; }

  public String getValue() { return value; }
}
