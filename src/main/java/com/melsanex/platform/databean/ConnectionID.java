package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.ServiceType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Names a data or trading connection; one instance per name. */
public class ConnectionID
{
  private static final Map<String, ConnectionID> ids = new ConcurrentHashMap<>();

  private final String name;
  private ServiceType serviceType;

  private ConnectionID(String name) { this.name = name; }

  public static ConnectionID get(String name) { return ids.computeIfAbsent(name, ConnectionID::new); }

  /** The connection of a service type, named after it. */
  public static ConnectionID get(ServiceType type)
  {
    ConnectionID id = get(type.getName());
    id.serviceType = type;
    return id;
  }

  /** The service type of the connection; null for connections not made by get(ServiceType). */
  public ServiceType getServiceType() { return serviceType; }

  public String getName() { return name; }

  @Override
  public String toString() { return name; }
}
