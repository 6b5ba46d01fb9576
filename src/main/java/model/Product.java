package model;

import com.melsanex.platform.databean.MWInstrument;

/** A product a feed trades, and the platform's instrument for it. */
public class Product
{
  private final String productId;
  private final MWInstrument instrument;

  public Product(String productId, MWInstrument instrument)
  {
    this.productId = productId;
    this.instrument = instrument;
  }

  public String getProductId() { return productId; }
  public MWInstrument getInstrument() { return instrument; }
}
