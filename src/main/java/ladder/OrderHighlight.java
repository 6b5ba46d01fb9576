package ladder;

/** An entry shown with its stop and target on the ladder, linked by connectors. */
class OrderHighlight
{
  float entryPrice, stopPrice, targetPrice;
  boolean buy;
}
