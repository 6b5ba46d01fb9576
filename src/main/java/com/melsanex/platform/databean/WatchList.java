package com.melsanex.platform.databean;

import java.util.Objects;

/** A saved watch list: its name, type and stored configuration. Two lists with one name are the same list. */
public class WatchList
{
  private final int id;
  private String name;
  private String type;
  private String config;

  public WatchList(int id) { this.id = id; }

  public int getId() { return id; }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public String getType() { return type; }
  public void setType(String type) { this.type = type; }
  public String getConfig() { return config; }
  public void setConfig(String config) { this.config = config; }

  @Override
  public boolean equals(Object o) { return o instanceof WatchList && Objects.equals(name, ((WatchList) o).name); }

  @Override
  public int hashCode() { return Objects.hashCode(name); }
}
