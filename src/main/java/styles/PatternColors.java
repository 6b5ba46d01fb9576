package styles;

import java.awt.Color;

/** The colours harmonic patterns are drawn in until the user picks others. */
public class PatternColors
{
  /** The text of pattern labels when no colour is set: the chart's text colour is used instead. */
  public static final Color DEFAULT_TEXT = new Color(1, 1, 1);
}
