package com.t4login.definitions;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public enum ContractType
{
  Future, Stock, FXSpot, CallOption, PutOption;

  public static boolean isOption(ContractType t) { return t == CallOption || t == PutOption; }
}
