package com.melsanex.platform.service;

/** Follows an instrument's market: its depth book (and, through the ticker, its trades). */
public interface MarketListener extends DepthListener
{
}
