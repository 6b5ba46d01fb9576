package model;

/** An order as a feed keeps it, by the feed's order ID and status. */
public class Order
{
  private final String orderId;
  private volatile String status;

  public Order(String orderId, String status)
  {
    this.orderId = orderId;
    this.status = status;
  }

  public String getOrderId() { return orderId; }
  public String getStatus() { return status; }
  public void setStatus(String status) { this.status = status; }
  public boolean isFilled() { return "FILLED".equalsIgnoreCase(status); }
  public boolean isCancelled() { return "CANCELLED".equalsIgnoreCase(status) || "CANCELED".equalsIgnoreCase(status); }
}
