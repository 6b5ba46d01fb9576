package com.melsanex.common;

import java.util.Objects;

/** An entry of a choice box: the text shown and the value it stands for. */
public class ComboItem
{
  private final String label;
  private final Object value;

  public ComboItem(String label, Object value)
  {
    this.label = label;
    this.value = value;
  }

  public Object getValue() { return value; }

  /** The text shown, which names the value. */
  public String getKey() { return label; }

  @Override
  public boolean equals(Object o) { return o instanceof ComboItem c && Objects.equals(label, c.label) && Objects.equals(value, c.value); }

  @Override
  public int hashCode() { return Objects.hash(label, value); }

  @Override
  public String toString() { return label; }
}
