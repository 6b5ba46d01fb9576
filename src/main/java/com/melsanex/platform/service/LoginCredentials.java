package com.melsanex.platform.service;

import lombok.Getter;
import lombok.Setter;

/** What the user typed or chose in the login dialog, in plain text. */
@Getter @Setter
public class LoginCredentials
{
  private String apiKey, apiSecret, username, password, server, firm, system, location;
  private Object connectionType;
}
