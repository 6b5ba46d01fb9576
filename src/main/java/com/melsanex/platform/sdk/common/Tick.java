package com.melsanex.platform.sdk.common;

/** A trade of an instrument: when, at what price, for what volume. */
public interface Tick
{
  long getTime();
  float getPrice();
  double getVolume();
}
