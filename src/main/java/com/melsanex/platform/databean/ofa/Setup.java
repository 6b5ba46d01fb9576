package com.melsanex.platform.databean.ofa;

/** The trade set-up an order-flow bar carries. */
public interface Setup
{
}
