package com.dxfeed.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the dxFeed API's endpoint: the user and password are checked against the users the
 * stand-in feed knows (system property {@code dxfeed.users}, "user:password" pairs separated by
 * commas, default "demo:demo123"), and the feed computes its events itself.
 */
public class DXEndpoint
{
  private String user, password;
  private DXFeed feed;

  public static DXEndpoint create() { return new DXEndpoint(); }

  public DXEndpoint user(String user) { this.user = user; return this; }

  public DXEndpoint password(String password) { this.password = password; return this; }

  /** Connects; refused credentials throw IllegalStateException. */
  public DXEndpoint connect()
  {
    Map<String, String> users = new HashMap<>();
    for (String pair : System.getProperty("dxfeed.users", "demo:demo123").split(","))
      if (pair.contains(":")) users.put(pair.substring(0, pair.indexOf(':')), pair.substring(pair.indexOf(':') + 1));
    if (user == null || !users.containsKey(user) || !users.get(user).equals(password))
      throw new IllegalStateException("Invalid user name or password");
    feed = new DXFeed();
    return this;
  }

  public DXFeed getFeed() { return feed; }

  public void close() { if (feed != null) feed.close(); }
}
