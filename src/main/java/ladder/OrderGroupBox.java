package ladder;

import java.awt.geom.Rectangle2D;
import java.util.List;

/** Where the working orders of one price row were painted, so that a click can find them. */
class OrderGroupBox
{
  final List orders;
  final Rectangle2D bounds;

  OrderGroupBox(List orders, Rectangle2D bounds)
  {
    this.orders = orders;
    this.bounds = bounds;
  }
}
