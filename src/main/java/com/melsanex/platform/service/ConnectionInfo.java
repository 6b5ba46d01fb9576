package com.melsanex.platform.service;

import com.melsanex.common.Util;

import org.json.JSONObject;

import lombok.Getter;
import lombok.Setter;

/**
 * The settings of a connection. The stored form (ConnectionService.getConnectionInfo) keeps the
 * password and API key/secret encrypted; the form a service connects with holds them in plain
 * text. A service with a pass phrase takes it in the password field, and one with environments
 * takes the environment as its server.
 */
@Getter @Setter
public class ConnectionInfo
{
  private String apiKey, apiSecret, username, password, server, firm, system, location;
  private Object connectionType;

  public String getPassphrase() { return password; }

  public String getEnvironment() { return server; }

  /** The host of a server given as host:port. */
  public String getHost() { return server == null ? null : server.substring(0, server.lastIndexOf(':') < 0 ? server.length() : server.lastIndexOf(':')); }

  /** The port of a server given as host:port; 0 when none is given. */
  public int getPort() { return server == null || server.lastIndexOf(':') < 0 ? 0 : Util.toInt(server.substring(server.lastIndexOf(':') + 1)); }

  /** The authorization code of a service that logs in with one (OAuth): it is entered as the password. */
  public String getCode() { return password; }

  /** A copy, to connect with (and change) apart from these settings. */
  public ConnectionInfo toCredentials() { return fromJSON(toJSON()); }

  /** The plain settings of a login. */
  public static ConnectionInfo of(LoginCredentials c)
  {
    ConnectionInfo i = new ConnectionInfo();
    i.apiKey = c.getApiKey();
    i.apiSecret = c.getApiSecret();
    i.username = c.getUsername();
    i.password = c.getPassword();
    i.server = c.getServer();
    i.firm = c.getFirm();
    i.system = c.getSystem();
    i.location = c.getLocation();
    i.connectionType = c.getConnectionType();
    return i;
  }

  public JSONObject toJSON()
  {
    return JSONObject.of("apiKey", apiKey, "apiSecret", apiSecret, "username", username, "password", password, "server", server,
        "firm", firm, "system", system, "location", location, "connectionType", Util.toString(connectionType));
  }

  public static ConnectionInfo fromJSON(JSONObject json)
  {
    ConnectionInfo i = new ConnectionInfo();
    i.apiKey = json.str("apiKey");
    i.apiSecret = json.str("apiSecret");
    i.username = json.str("username");
    i.password = json.str("password");
    i.server = json.str("server");
    i.firm = json.str("firm");
    i.system = json.str("system");
    i.location = json.str("location");
    i.connectionType = json.str("connectionType");
    return i;
  }
}
