package com.melsanex.platform.ui.draw;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Region;

/**
 * The JavaFX node of a drawing layer: the layer paints with Java2D into an image of the pane's
 * size, which the pane shows. Repaint requests made on any thread are gathered into one repaint on
 * the JavaFX thread.
 */
public class DrawablePane extends Region
{
  private final DrawableArea area;
  private final ImageView view = new ImageView();
  private BufferedImage image;
  private WritableImage fxImage;
  private volatile boolean repaintPending, destroyed;
  private Layout.TableController layoutInfo;

  public DrawablePane(DrawableArea area)
  {
    this.area = area;
    getChildren().add(view);
    setFocusTraversable(true);
    widthProperty().addListener((o, a, b) -> repaintRegion(null));
    heightProperty().addListener((o, a, b) -> repaintRegion(null));
  }

  public DrawableArea getArea() { return area; }

  /** Repaints the layer; the region is merged into one repaint of the whole pane. */
  public void repaintRegion(Rectangle region)
  {
    if (destroyed || repaintPending) return;
    repaintPending = true;
    Platform.runLater(this::paintNow);
  }

  /** Paints the layer into the image at once; on the JavaFX thread. */
  public void paintNow()
  {
    repaintPending = false;
    if (destroyed) return;
    int w = (int) getWidth(), h = (int) getHeight();
    if (w <= 0 || h <= 0) return;
    if (image == null || image.getWidth() != w || image.getHeight() != h)
    {
      image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
      fxImage = null;
    }
    Graphics2D g = image.createGraphics();
    try
    {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
      area.paint(g);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      g.dispose();
    }
    fxImage = SwingFXUtils.toFXImage(image, fxImage);
    view.setImage(fxImage);
  }

  /** The last image painted, or null. */
  public BufferedImage getImage() { return image; }

  public void setAreaVisible(boolean visible) { setVisible(visible); }

  public Layout.TableController getLayoutInfo() { return layoutInfo; }
  public void setLayoutInfo(Layout.TableController info) { layoutInfo = info; }

  public void destroy()
  {
    destroyed = true;
    Platform.runLater(() -> view.setImage(null));
  }

  @Override
  protected void layoutChildren() { view.relocate(0, 0); }
}
