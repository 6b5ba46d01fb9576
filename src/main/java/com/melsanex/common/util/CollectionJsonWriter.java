package com.melsanex.common.util;

/** Holds the result a task hands back to the thread that waits for it. */
public class CollectionJsonWriter
{
  public volatile Object value;

  public void set(Object value) { this.value = value; }

  public Object get() { return value; }
}
