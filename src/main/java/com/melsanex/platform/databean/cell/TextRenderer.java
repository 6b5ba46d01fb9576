package com.melsanex.platform.databean.cell;

import javafx.geometry.Pos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

/**
 * A canvas that paints one text on its background, placed by its alignment; a frame marks it
 * while the mouse is over it. updated tells that it must be painted again.
 */
public class TextRenderer extends Canvas
{
  protected final TextInfo text = new TextInfo("");
  protected Color bgColor = Color.WHITE;
  protected boolean updated = true;
  private Pos alignment = Pos.CENTER_LEFT;

  public TextRenderer()
  {
    widthProperty().addListener(o -> draw());
    heightProperty().addListener(o -> draw());
    hoverProperty().addListener(o -> draw());
  }

  public void setText(String s) { text.setText(s); updated = true; }

  public void setTextColor(Color c) { text.setTextColor(c); updated = true; }

  /** Black text on the background. */
  public void setTextBlack() { setTextColor(Color.BLACK); }

  public void setAlignment(Pos pos) { alignment = pos; updated = true; }

  public void setFont(Font font) { text.setFont(font); updated = true; }

  protected GraphicsContext getGC() { return getGraphicsContext2D(); }

  /** Paints the background and the text. */
  protected void draw()
  {
    GraphicsContext gc = getGC();
    gc.setFill(bgColor);
    gc.fillRect(0, 0, getWidth(), getHeight());
    drawText();
    drawHighlight();
    updated = false;
  }

  /** Paints the text where its alignment puts it, centred from top to bottom. */
  protected void drawText()
  {
    double w = getWidth(), tw = text.getWidth();
    double x = switch (alignment.getHpos()) { case RIGHT -> w - tw - 2; case CENTER -> (w - tw) / 2; default -> 2; };
    double y = getHeight() - Math.floor((getHeight() - text.getHeight()) / 2) - 4;
    text.drawText(getGC(), bgColor, Math.max(0, x), y, w);
  }

  /** Frames the canvas while the mouse is over it. */
  protected void drawHighlight()
  {
    if (!isHover()) return;
    GraphicsContext gc = getGC();
    gc.setStroke(Color.DODGERBLUE);
    gc.strokeRect(0.5, 0.5, getWidth() - 1, getHeight() - 1);
  }

  /** Empties the canvas: no text, painted anew. */
  public void clear()
  {
    text.setText("");
    updated = true;
    getGC().clearRect(0, 0, getWidth(), getHeight());
  }
}
