package com.melsanex.platform.ui.draw;

/** Told when a load of bars has ended. */
public interface LoadCallback
{
  void loadingEnd();
}
