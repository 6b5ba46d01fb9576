package com.melsanex.platform.databean;

import java.util.Objects;

/** A saved watch list: its name, type and stored configuration. Two lists with one name are the same list. */
public class WatchList extends base.DataBean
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

  /** The instruments the list shows, in order, each once. */
  private final java.util.List<LiveTicker> tickers = new java.util.concurrent.CopyOnWriteArrayList<>();

  public java.util.List<LiveTicker> getActiveTickers() { return new java.util.ArrayList<>(tickers); }

  public void addTickers(java.util.List<LiveTicker> list) { for (LiveTicker t : list) if (!tickers.contains(t)) tickers.add(t); }

  public void setTickers(java.util.List<LiveTicker> list)
  {
    tickers.clear();
    addTickers(list);
  }

  /** A quote sheet is a list of the QUOTE_SHEET type. */
  public boolean isQuoteSheet() { return "QUOTE_SHEET".equalsIgnoreCase(type); }

  /** The columns the list shows: those the service offers for watch lists. */
  public java.util.List<TableColumnInfo> getColumns() { return new java.util.ArrayList<>(com.melsanex.platform.service.AccountService.getDefaultWatchListColumns()); }

  @Override
  public boolean equals(Object o) { return o instanceof WatchList && Objects.equals(name, ((WatchList) o).name); }

  @Override
  public int hashCode() { return Objects.hashCode(name); }
}
