package watch;

/** A watched price at one moment. */
public class PriceSnapshot
{
  private final float price;

  public PriceSnapshot(float price) { this.price = price; }

  public float getPrice() { return price; }
}
