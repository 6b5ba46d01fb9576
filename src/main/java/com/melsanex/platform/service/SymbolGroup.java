package com.melsanex.platform.service;

import java.util.List;

/** A named group of symbols a service offers as a watch list. */
public class SymbolGroup
{
  private final String name;
  private final List<String> symbols;

  public SymbolGroup(String name, String... symbols)
  {
    this.name = name;
    this.symbols = List.of(symbols);
  }

  public String getName() { return name; }
  public List<String> getSymbols() { return symbols; }
}
