package com.melsanex.platform.databean;

/** A coloured flag the user puts on instruments; a watch list can show only those of one flag. */
public enum Flag
{
  RED, GREEN, BLUE, YELLOW, ORANGE, PURPLE;

  /** The flag of the name, or null for none. */
  public static Flag get(String name)
  {
    for (Flag f : values()) if (f.name().equalsIgnoreCase(name == null ? "" : name.trim())) return f;
    return null;
  }
}
