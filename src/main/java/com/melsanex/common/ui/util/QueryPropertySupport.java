package com.melsanex.common.ui.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.beans.property.Property;

/** JavaFX properties of an object, looked up by name. */
public class QueryPropertySupport
{
  private final Map<String, Property> properties = new ConcurrentHashMap<>();

  public void addProperty(String name, Property property) { properties.put(name, property); }

  /** The property of that name, or null. */
  public Property getProperty(String name) { return properties.get(name); }
}
