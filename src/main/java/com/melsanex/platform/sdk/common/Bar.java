package com.melsanex.platform.sdk.common;

/** A bar of a data series as studies see it. */
public interface Bar
{
}
