package com.melsanex.platform.databean.ofa;

import com.melsanex.common.Util;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/** A named profit-taking algorithm, kept in a shared static registry. */
public class ProfitAlgo extends base.DataBean
{
  private String name;

  public String getName() { return name; }
  public void setName(String v)
  {
    String old = name;
    name = v;
    firePropertyChange("name", old, name);
  }

  /** The first registered algo of that name, or null. */
  public static ProfitAlgo find(String name)
  {
    for (Object o : registry) if (Util.compare(name, ((ProfitAlgo) o).getName())) return (ProfitAlgo) o;
    return null;
  }

  public static ObservableList getRegistry() { return registry; }

  private static ObservableList registry = FXCollections.observableArrayList();

  @Override
  public String toString() { return name; }
}
