package com.melsanex.platform.databean.ofa;

/** An order an order-flow bar builds from its set-up and the exit settings. */
public interface Order2
{
}
