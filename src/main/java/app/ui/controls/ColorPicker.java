package app.ui.controls;

import controls.ColorButton;

/** A colour chooser for a fill (e.g. between two bands); no colour means no fill. */
public class ColorPicker extends ColorButton
{
  public ColorPicker(java.awt.Color color) { super(color); }
}
