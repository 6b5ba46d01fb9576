package controls;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

/** A button to pick a colour; the colours picked last are offered first, in every colour button. */
public class ColorButton
{
  private static final int MAX_RECENT = 16;
  private static List<Color> recentColors = new ArrayList<>();

  public static List<Color> getRecentColors() { return recentColors; }

  public static void setRecentColors(List<Color> colors) { recentColors = new ArrayList<>(colors); }

  /** Puts the colour first, once, keeping at most 16. */
  public static void addRecentColor(Color color)
  {
    if (color == null) return;
    recentColors.remove(color);
    recentColors.add(0, color);
    if (recentColors.size() > MAX_RECENT) recentColors = new ArrayList<>(recentColors.subList(0, MAX_RECENT));
  }
}
