package ladder;

/** The depth totals of the ladder's book, shown in the footer: size and order count of each side. */
class VolumeTotals
{
  final LadderTable table;
  float bidSize, askSize;
  int bidCount, askCount;

  VolumeTotals(LadderTable table) { this.table = table; }

  void clear()
  {
    bidSize = askSize = 0;
    bidCount = askCount = 0;
  }

  void update(float bidSize, int bidCount, float askSize, int askCount)
  {
    this.bidSize = bidSize;
    this.bidCount = bidCount;
    this.askSize = askSize;
    this.askCount = askCount;
  }
}
