package com.melsanex.common.util;

/** Something that makes a copy of itself whose parts can change on their own. */
public interface Copyable extends Cloneable
{
  Object deepCopy();
}
