package com.melsanex.platform.service;

/** Hears of every change to an instrument's depth book. */
public interface DepthListener
{
  void bookUpdate(DepthBook book);
}
