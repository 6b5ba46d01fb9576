/*
 * Shows an AWT font and colour on a button and lets the user change them in a modal dialog. update
 * paints the stored state onto the button after each setter. choose replaces the font and colour
 * only when the dialog ends with OK, and then runs the change callback. The show flags are read
 * only when the dialog is built, so changing them takes effect the next time it opens.
 */
package controls;

import com.melsanex.platform.common.MessageBundle;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Spinner;
import javafx.scene.layout.HBox;

/**
 * A button showing a font (name and size) in its colours; pressing it opens a chooser of the
 * family, size, style and colour. What the chooser offers can be limited (setShowColor, ...).
 */
public class FontButton extends HBox
{
  private final Button button = new Button();
  /**
   * Null means no font is set; update and choose then fall back to SansSerif plain 12.
   */
  private Font font;
  /**
   * color is the font's own colour, foreground is the text fill used when color is null, and
   * background is the button fill.
   */
  private Color color, foreground, background;
  private boolean showColor = true, showSize = true, showStyle = true;
  private Runnable onChange;

  public FontButton(Color color, Font font)
  {
    this.color = color;
    this.font = font;
    button.setOnAction(e -> choose());
    getChildren().add(button);
    update();
  }

  public Font getFont() { return font; }
  public void setFont(Font f) { font = f; update(); }
  public Color getColor() { return color; }
  public void setColor(Color c) { color = c; update(); }

  /** The text colour shown while the font has none. */
  public void setForeground(Color c) { foreground = c; update(); }
  /** The background shown behind the text. */
  public void setBackground(Color c) { background = c; update(); }

  public void setShowColor(boolean b) { showColor = b; }
  public void setShowSize(boolean b) { showSize = b; }
  public void setShowStyle(boolean b) { showStyle = b; }

  /** Runs when the user picked another font or colour. */
  public void setOnChange(Runnable r) { onChange = r; }

  private void update()
  {
    Font f = font != null ? font : new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    button.setText(f.getFamily() + " " + f.getSize());
    // The font's colour wins over the foreground; with neither set, no text fill is written and
    // the default styling applies.
    Color fg = color != null ? color : foreground;
    String style = "";
    if (fg != null) style += "-fx-text-fill: " + css(fg) + ";";
    if (background != null) style += "-fx-background-color: " + css(background) + ";";
    button.setStyle(style);
  }

  /**
   * Alpha is dropped, e.g. Color(255, 128, 0) gives "#ff8000".
   */
  private static String css(Color c) { return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue()); }

  private void choose()
  {
    Font f = font != null ? font : new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    ComboBox<String> family = new ComboBox<>();
    family.getItems().setAll(Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
    family.setValue(f.getFamily());
    // The size can be stepped from 4 to 96 and starts at the current font size.
    Spinner<Integer> size = new Spinner<>(4, 96, f.getSize());
    size.setVisible(showSize);
    CheckBox bold = new CheckBox(MessageBundle.format("LBL_BOLD")), italic = new CheckBox(MessageBundle.format("LBL_ITALIC"));
    bold.setSelected(f.isBold());
    italic.setSelected(f.isItalic());
    bold.setVisible(showStyle);
    italic.setVisible(showStyle);
    ColorButton colorButton = new ColorButton(color);
    colorButton.setVisible(showColor);
    Dialog<ButtonType> d = new Dialog<>();
    d.setTitle(MessageBundle.format("TITLE_CHOOSE_FONT"));
    HBox box = new HBox(6, family, size, bold, italic, colorButton);
    box.setPadding(new Insets(10));
    d.getDialogPane().setContent(box);
    d.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
    // Closing the dialog without pressing a button counts as Cancel, which leaves the font and
    // colour unchanged and skips the callback.
    if (d.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
    // Controls hidden by the show flags still hold their starting values, so a hidden size or
    // style carries over unchanged. Both boxes checked gives Font.BOLD | Font.ITALIC.
    int style = (bold.isSelected() ? Font.BOLD : 0) | (italic.isSelected() ? Font.ITALIC : 0);
    font = new Font(family.getValue(), style, size.getValue());
    // With the colour control hidden, the stored colour is kept. Otherwise it takes the picker's
    // value, which is null when the picker holds none.
    if (showColor) color = colorButton.getColor();
    update();
    if (onChange != null) onChange.run();
  }
}
