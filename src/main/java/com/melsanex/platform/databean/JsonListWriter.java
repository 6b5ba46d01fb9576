package com.melsanex.platform.databean;

import com.melsanex.platform.common.ConfigSource;

import java.util.Collection;

import org.json.JSONArray;

/** Writes beans (ConfigSource) as the JSON array their workspace file holds, one object per bean. */
public class JsonListWriter
{
  public String write(Collection<?> beans)
  {
    JSONArray a = new JSONArray();
    for (Object bean : beans) a.put(ConfigSource.toValue(bean));
    return a.toString();
  }
}
