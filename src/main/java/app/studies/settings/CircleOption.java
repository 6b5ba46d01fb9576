package app.studies.settings;

import com.melsanex.platform.sdk.common.ColorInfo;

import controls.ColorButton;

import java.awt.Color;

import javafx.scene.control.CheckBox;
import javafx.scene.layout.HBox;

/**
 * A colour drawn as a circle (a fill or an outline) that can be switched on and off: the value is a
 * ColorInfo. When it cannot be switched (toggleable false) it is always on.
 */
public class CircleOption extends HBox
{
  private final CheckBox enabled = new CheckBox();
  private final ColorButton color;
  private final Color def;
  private final boolean toggleable;
  private Runnable onChange;

  /** An option showing the value (a ColorInfo or a Color), the default colour when it has none. */
  public CircleOption(Object value, Color def, boolean toggleable)
  {
    super(6);
    this.def = def;
    this.toggleable = toggleable;
    color = new ColorButton(def);
    if (toggleable) getChildren().add(enabled);
    getChildren().add(color);
    setValue(value);
    enabled.selectedProperty().addListener(o -> {
      color.setDisable(!enabled.isSelected());
      changed();
    });
    color.valueProperty().addListener(o -> changed());
  }

  private void changed() { if (onChange != null) onChange.run(); }

  /** Runs when the user switched the option or picked a colour. */
  public void setOnChange(Runnable r) { onChange = r; }

  public boolean isEnabled() { return !toggleable || enabled.isSelected(); }

  public ColorInfo getValue() { return new ColorInfo(isEnabled(), color.getColor()); }

  public void setValue(Object value)
  {
    ColorInfo ci = toInfo(value, def, toggleable);
    enabled.setSelected(ci.isEnabled());
    color.setColor(ci.getColor());
    color.setDisable(toggleable && !ci.isEnabled());
  }

  /** The value as a ColorInfo: a colour is on; nothing is the default colour, on unless it can be switched off. */
  public static ColorInfo toInfo(Object value, Color def, boolean toggleable)
  {
    if (value instanceof ColorInfo ci) return ci;
    if (value instanceof Color c) return new ColorInfo(true, c);
    return new ColorInfo(!toggleable, def);
  }
}
