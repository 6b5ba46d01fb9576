package com.melsanex.platform.service;

import lombok.Getter;
import lombok.Setter;

/**
 * The OAuth tokens a service logged in with: the access token the requests carry, the refresh
 * token that gets a new one, and when each expires (from the lifetimes in seconds the server
 * gave, counted from when they were set).
 */
@Getter @Setter
public class TokenInfo
{
  private String accessToken, refreshToken, tokenType, scope;
  @Setter(lombok.AccessLevel.NONE) private long expires, refreshExpires;

  public void setExpiresIn(int seconds) { expires = System.currentTimeMillis() + seconds * 1000L; }

  public void setRefreshTokenExpiresIn(int seconds) { refreshExpires = System.currentTimeMillis() + seconds * 1000L; }
}
