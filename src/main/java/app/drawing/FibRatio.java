package app.drawing;

/** A ratio of a wave ratio figure: a ratio level that can be hidden. */
public class FibRatio extends RatioLevel
{
  public FibRatio() {}

  public FibRatio(double r)
  {
    super(r);
    setEnabled(true);
  }

  public boolean isHidden() { return !isEnabled(); }
  public void setHidden(boolean b) { setEnabled(!b); }
}
