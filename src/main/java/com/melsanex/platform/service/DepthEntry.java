package com.melsanex.platform.service;

import java.util.List;

/** One price level of a depth book: its price, total size and the orders resting there. */
public interface DepthEntry
{
  float getPrice();
  float getSize();
  List<DepthOrder> getOrders();
}
