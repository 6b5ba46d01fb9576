package com.melsanex.common.util;

/** An object that lets go of its listeners and resources when destroyed. */
public interface Destroyable
{
  void destroy();

  default boolean isDestroyed() { return false; }
}
