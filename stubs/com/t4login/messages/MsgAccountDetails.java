package com.t4login.messages;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public class MsgAccountDetails
{
  public String AccountID, Firm;
}
