package com.melsanex.platform.sdk.common;

import org.json.JSONObject;

/** A study setting value that can be switched off. */
public abstract class BaseInfo
{
  private boolean enabled = true;

  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean b) { enabled = b; }

  /** The setting as JSON, leaving out what equals the default given (none when null). */
  public JSONObject toJson(BaseInfo def)
  {
    JSONObject o = new JSONObject();
    if (def == null || def.enabled != enabled) o.put("enabled", enabled);
    return o;
  }
}
