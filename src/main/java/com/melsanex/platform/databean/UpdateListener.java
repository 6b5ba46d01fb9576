package com.melsanex.platform.databean;

/** Told that a kind of object (scans, exit strategies) changed. */
public interface UpdateListener
{
  void updated();
}
