package com.melsanex.common.util;

/** The owner a data request is made for, e.g. a chart's data; it ends its requests when destroyed. */
public interface DataContext extends Destroyable
{
}
