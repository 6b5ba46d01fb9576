package com.melsanex.platform.service.srvc;

/** Where a connection stands. */
public enum ConnectionState { DISCONNECTED, CONNECTING, CONNECTED }
