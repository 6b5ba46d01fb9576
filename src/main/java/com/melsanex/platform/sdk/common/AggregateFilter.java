package com.melsanex.platform.sdk.common;

/** Decides which ticks a study sees, and how they are merged before it sees them. */
public interface AggregateFilter
{
}
