package com.t4login.definitions;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public enum BidOffer { Bid, Offer }
