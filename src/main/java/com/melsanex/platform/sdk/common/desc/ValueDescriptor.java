package com.melsanex.platform.sdk.common.desc;

import java.util.List;

/** A value a study exports (a line, a signal), named by its key, with its type and label. */
public class ValueDescriptor
{
  /** The kinds of value a study exports. */
  public enum Type { DOUBLE, INTEGER, BOOLEAN, CHOICE }

  private final Object key;
  private final String label;
  private final Type type;
  private final List<?> choices;

  public ValueDescriptor(Object key, String label, Type type, List<?> choices)
  {
    this.key = key;
    this.label = label;
    this.type = type;
    this.choices = choices == null ? List.of() : choices;
  }

  public Object getKey() { return key; }

  /** The key as stored text (an enum key by its name). */
  public String getKeyAsString() { return key instanceof Enum<?> e ? e.name() : String.valueOf(key); }

  public String getLabel() { return label; }

  public Type getType() { return type; }

  /** The values a CHOICE value can take. */
  public List<?> getChoices() { return choices; }
}
