/*
 * Paints an order as a colored cell on top of TextRenderer's text drawing. setOrder only stores
 * the order and marks the renderer updated. draw then picks the background from the order's state,
 * followed by the text, an optional cancel box and the highlight.
 */
package com.melsanex.platform.databean.cell;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.common.themes.Colors;
import com.melsanex.platform.databean.MWOrder;

import javafx.geometry.Pos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

public class OrderRenderer extends TextRenderer
{
  /**
   * The order text is white on the colored fill, while the "C" in the cancel box is black.
   */
  public OrderRenderer()
  {
    cancel.setTextColor(Color.BLACK);
    setTextColor(Color.WHITE);
    setAlignment(Pos.CENTER_LEFT);
  }
  
  @Override
  public void setTextBlack()
  {
    // no-op: the order text colors are kept
  }

  @Override
  protected void draw()
  {
    double width  = getWidth();
    double height = getHeight();
    // A zero-sized canvas has nothing to paint, so every path is skipped, including the inherited
    // one.
    if (width <= 0 || height <= 0) return;
    
    if (order == null || order.isCancelled())
    {
      super.draw();
      return;
    }
    
    GraphicsContext gc = getGC();
    // Filled orders return before the cancel box and highlight are drawn, so they show only gray
    // and the text.
    if (order.isFilled())
    {
      gc.setFill(Color.GRAY);
      gc.fillRect(0, 0, width, height);
      drawText();
      return;
    }
    
    Color color = SELL;
    if (order.isBuy()) color = GlobalSettings.isBuySellGreen() ? BUY_GREEN : BUY_BLUE;
    // The canvas is cleared first so the fill at alpha 100 is not blended over whatever the
    // previous draw left.
    if (order.isExitStep())
    {
      gc.clearRect(0,  0, width, height);
      color = UIUtil.withAlpha(color, 100);
    }
    gc.setFill(color);
    gc.fillRect(0, 0, width, height);

    drawText();
    
    if (showCancel)
    {
      gc.setFill(UIUtil.toFXColor(ChartTheme.getTheme().CANCEL_BG));
      gc.fillRect(width-20, 0, 20, height);
      // The "C" sits 5 px from the right edge. For height 20 and a cancel text height of 12, y is
      // 20 - (floor(8/2) + 2) = 14.
      cancel.drawText(gc, bgColor, width - cancel.getWidth() - 5, height - (Math.floor((height - cancel.getHeight()) /2) +2), width);
    }
    drawHighlight();
  }
  
  public void setOrder(MWOrder order)
  {
    if (this.order == order) return;
    this.order = order;
    updated = true;
  }
  
  public MWOrder getOrder()
  {
    return order;
  }
  
  @Override
  public void setFont(Font font)
  {
    Font f = UIUtil.deriveTextFont(font);
    Font fb = UIUtil.deriveCancelFont(font);

    // Only the derived text font is compared, so when it is unchanged the cancel font is not
    // updated either.
    if (text.getFont() != null && text.getFont().equals(f)) return;
    text.setFont(f);
    cancel.setFont(fb);
    updated = true;
  }

  @Override
  public void clear()
  {
    order = null;
    super.clear();
  }
  
  public void setShowCancel(boolean b)
  {
    if (b == showCancel) return;
    showCancel = b;
    draw();
  }

  private TextInfo cancel = new TextInfo("C");
  private boolean showCancel = false;
  private MWOrder order;

  static Color BUY_BLUE        = UIUtil.toFXColor(Colors.getBuyBlue());
  static Color BUY_GREEN       = UIUtil.toFXColor(Colors.getBuyGreen());
  static Color SELL            = UIUtil.toFXColor(Colors.getSell());   
  static Color HIGHLIGHT_BUY_BLUE  = UIUtil.withAlpha(UIUtil.toFXColor(Colors.getBuyBlue().brighter()), 120);
  static Color HIGHLIGHT_BUY_GREEN = UIUtil.withAlpha(UIUtil.toFXColor(Colors.getBuyGreen().brighter()), 120);
  static Color HIGHLIGHT_SELL  = UIUtil.withAlpha(UIUtil.toFXColor(Colors.getSell().brighter()), 120);
  static Color CANCEL;
}
