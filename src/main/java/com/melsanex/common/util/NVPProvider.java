package com.melsanex.common.util;

import java.util.List;

import org.json.JSONObject;

/** Something kept as JSON that can be copied: getNVPs lists its pairs, fromJSON reads them back. */
public interface NVPProvider extends Cloneable
{
  List getNVPs();

  void fromJSON(JSONObject json);
}
