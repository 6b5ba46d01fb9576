package com.t4login.messages;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public class MsgAccountUpdate2
{
  public enum AccountStatus { Enabled, Disabled }

  public AccountStatus Status = AccountStatus.Enabled;
  public double Balance, RPL;
}
