package com.melsanex.platform.databean;

import app.orderbook.LadderSettings;

/** The order book settings in the older, unversioned form; copyTo moves them into the current form. */
public class OrderBookSettings extends Settings
{
  public void copyTo(LadderSettings target) { target.fromJson(values); }
}
