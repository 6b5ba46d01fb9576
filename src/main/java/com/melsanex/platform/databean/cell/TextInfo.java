package com.melsanex.platform.databean.cell;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/** A piece of text drawn on a canvas in its font and colour; it knows its size. */
public class TextInfo
{
  private String text;
  private Font font = Font.getDefault();
  private Color textColor = Color.BLACK;

  public TextInfo(String text) { this.text = text; }

  public String getText() { return text; }
  public void setText(String text) { this.text = text; }

  public Font getFont() { return font; }
  public void setFont(Font font) { this.font = font; }

  public void setTextColor(Color c) { textColor = c; }

  public double getWidth() { return bounds().getWidth(); }
  public double getHeight() { return bounds().getHeight(); }

  private javafx.geometry.Bounds bounds()
  {
    Text t = new Text(text == null ? "" : text);
    t.setFont(font);
    return t.getLayoutBounds();
  }

  /** Draws the text with its baseline at y, from x, clipped to the width; bg is the background it is drawn on. */
  public void drawText(GraphicsContext gc, Color bg, double x, double y, double width)
  {
    if (text == null || text.isEmpty()) return;
    gc.setFont(font);
    gc.setFill(textColor);
    gc.fillText(text, x, y, Math.max(1, width - x));
  }
}
