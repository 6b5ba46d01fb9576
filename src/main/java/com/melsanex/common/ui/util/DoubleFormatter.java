package com.melsanex.common.ui.util;

/** Formats a number for display. */
public interface DoubleFormatter
{
  String format(double value);
}
