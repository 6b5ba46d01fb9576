package controls;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ColorPicker;
import javafx.scene.paint.Color;

/**
 * A button to pick a colour (AWT colours in and out); the colours picked last are offered first, in
 * every colour button.
 */
public class ColorButton extends ColorPicker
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

  public ColorButton(java.awt.Color color)
  {
    setColor(color);
    setOnShowing(e -> getCustomColors().setAll(recentColors));
    setOnAction(e -> addRecentColor(getValue()));
  }

  /** The colour picked; null when none is. */
  public java.awt.Color getColor()
  {
    Color c = getValue();
    if (c == null) return null;
    return new java.awt.Color((float) c.getRed(), (float) c.getGreen(), (float) c.getBlue(), (float) c.getOpacity());
  }

  public void setColor(java.awt.Color c)
  {
    setValue(c == null ? null : Color.rgb(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha() / 255.0));
  }
}
