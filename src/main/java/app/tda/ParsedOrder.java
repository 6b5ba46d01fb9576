package app.tda;

import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.MWInstrument;

import java.util.Date;

/** An order as an account-activity message of the stream describes it (see TdaService.parseOrderElement). */
class ParsedOrder
{
  String orderId;
  MWInstrument instrument;
  OrderType orderType;
  OrderAction action;
  TIF tif;
  boolean outsideRTH;
  Date gtd;
  float lastPrice, limitPrice, trailAmount, stopPrice, quantity;
  long enteredTime;
}
