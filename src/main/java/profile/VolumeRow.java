package profile;

import market.MarketTick;

/** The volume traded at one price (or one range of prices) of a volume profile: bought, sold and the count of trades. */
public class VolumeRow
{
  final VolumeProfile profile;
  private final float price, endPrice;
  private float buyVolume, sellVolume;
  private int buyCount, sellCount;

  public VolumeRow(VolumeProfile profile, float price, float endPrice)
  {
    this.profile = profile;
    this.price = price;
    this.endPrice = endPrice;
  }

  /** Adds a trade: at the ask it counts as bought, otherwise as sold. */
  public synchronized void add(MarketTick tick)
  {
    if (tick.isAskTick()) {
      buyVolume += tick.getVolumeAsFloat();
      buyCount++;
    }
    else {
      sellVolume += tick.getVolumeAsFloat();
      sellCount++;
    }
  }

  /** Adds the trades of another row, as when rows are grouped. */
  public synchronized void add(VolumeRow row)
  {
    buyVolume += row.buyVolume;
    sellVolume += row.sellVolume;
    buyCount += row.buyCount;
    sellCount += row.sellCount;
  }

  public float getPrice() { return price; }
  public float getEndPrice() { return endPrice; }
  public float getVolume() { return buyVolume + sellVolume; }
  public float getBuyVolume() { return buyVolume; }
  public float getSellVolume() { return sellVolume; }
  /** Bought minus sold. */
  public float getDelta() { return buyVolume - sellVolume; }
  public int getTradeCount() { return buyCount + sellCount; }
  public int getBuyCount() { return buyCount; }
  public int getSellCount() { return sellCount; }
}
