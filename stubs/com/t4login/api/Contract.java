package com.t4login.api;

import com.t4login.definitions.ContractType;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public class Contract
{
  private final String exchangeID, contractID, description;

  public Contract(String exchangeID, String contractID, String description)
  {
    this.exchangeID = exchangeID;
    this.contractID = contractID;
    this.description = description;
  }

  public String getExchangeID() { return exchangeID; }
  public String getContractID() { return contractID; }
  public String getDescription() { return description; }
  public ContractType getContractType() { return ContractType.Future; }
  public String getCurrency() { return "USD"; }
}
