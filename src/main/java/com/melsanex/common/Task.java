package com.melsanex.common;

/** A piece of work handed to the Scheduler. */
@FunctionalInterface
public interface Task extends Runnable
{
}
