package com.melsanex.platform.service.srvc;

import com.melsanex.common.MWException;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.LoginCredentials;

import java.util.function.Supplier;

/**
 * A connection the login offers: the kind of service (its settings), the connection's stored
 * settings, and, once logged in, the service itself.
 */
public class ConnectionService
{
  private final ServiceSettings settings;
  private final Supplier<? extends BaseService> factory;
  private ConnectionInfo connectionInfo = new ConnectionInfo();
  private volatile BaseService service;

  public ConnectionService(ServiceSettings settings, Supplier<? extends BaseService> factory)
  {
    this.settings = settings;
    this.factory = factory;
  }

  public ServiceSettings getSettings() { return settings; }

  public ServiceType getServiceType() { return settings.getType(); }

  /** The stored settings: what the login dialog fills its fields from and saves to. */
  public ConnectionInfo getConnectionInfo() { return connectionInfo; }

  void setConnectionInfo(ConnectionInfo info) { this.connectionInfo = info; }

  /** The service, once logged in; null before. */
  public BaseService getService() { return service; }

  /**
   * Logs in with what the user entered: a new service connects (an existing connection logs in
   * again with its service) and loads its accounts, orders and fills. Returns true when
   * connected; a refusal throws with the service's reason.
   */
  public boolean login(LoginCredentials credentials, boolean existingConnection) throws MWException
  {
    BaseService s = existingConnection && service != null ? service : factory.get();
    if (!s.login(ConnectionInfo.of(credentials))) return false;
    service = s;
    AccountService.connected(this);
    return true;
  }

  /** Disconnects the service on purpose. */
  public void logout()
  {
    BaseService s = service;
    service = null;
    if (s != null) s.logout();
    AccountService.disconnected(this);
  }

  @Override
  public String toString() { return settings.getDisplayName(); }
}
