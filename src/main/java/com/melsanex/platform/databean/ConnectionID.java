package com.melsanex.platform.databean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Names a data or trading connection; one instance per name. */
public class ConnectionID
{
  private static final Map<String, ConnectionID> ids = new ConcurrentHashMap<>();

  private final String name;

  private ConnectionID(String name) { this.name = name; }

  public static ConnectionID get(String name) { return ids.computeIfAbsent(name, ConnectionID::new); }

  public String getName() { return name; }

  @Override
  public String toString() { return name; }
}
