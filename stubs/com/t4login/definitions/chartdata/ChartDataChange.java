package com.t4login.definitions.chartdata;

/** Stands in for the T4 (CTS) Java SDK type of this name: only the members the platform calls. */
public enum ChartDataChange { Trade, Quote }
