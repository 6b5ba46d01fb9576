package com.melsanex.common.util;

import org.json.JSONObject;

/** An object that is saved as name/value pairs and read back from JSON. */
public interface JSONSerializable
{
  java.util.List getNVPs();

  void fromJSON(JSONObject json);
}
