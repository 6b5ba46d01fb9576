package com.melsanex.platform.service;

/** One order (or market maker quote) resting at a depth level. */
public class DepthOrder
{
  private final String name;
  private final float size;

  public DepthOrder(String name, float size)
  {
    this.name = name;
    this.size = size;
  }

  public String getName() { return name; }
  public float getSize() { return size; }
}
