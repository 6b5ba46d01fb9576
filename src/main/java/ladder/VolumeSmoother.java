package ladder;

/**
 * The size shown for a depth level. With smoothing on, a new size is approached over several
 * updates instead of at once, so a flickering book reads calmly.
 */
class VolumeSmoother
{
  private long time;
  private float value;

  VolumeSmoother(long time, float volume)
  {
    this.time = time;
    this.value = volume;
  }

  /** Takes the level's new size; smoothing moves 1/amount of the way to it each update. */
  void update(float volume, long now, boolean smoothing, int amount)
  {
    if (!smoothing || amount <= 1) value = volume;
    else value += (volume - value) / amount;
    time = now;
  }

  float getValue() { return value; }
  long getTime() { return time; }
}
