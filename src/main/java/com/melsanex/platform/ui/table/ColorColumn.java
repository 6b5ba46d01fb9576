/*
 * Paints each cell as a filled square, centered in the cell, in the Color stored under the
 * column's property; paintValue casts the row object and hands it to paintColorValue, which paints
 * nothing for missing or non-Color values.
 */
package com.melsanex.platform.ui.table;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums;

import java.awt.Color;
import java.awt.Graphics2D;

public class ColorColumn extends AbstractColumn
{
  public ColorColumn(String property, String label, double width, String subProperty) {
    super(property, label, width, Enums.Align.RIGHT, subProperty);
    padding = 4d;
  }
  
  public void paintColorValue(Graphics2D gc, model.TableRow rowData, int row, CellBounds size) {
    Object obj = rowData.getProperty(this.property);
    if (obj == null || !(obj instanceof Color)) return;
    // The side is the smaller cell dimension minus 20, never below 10: a 60x24 cell gives 24-20=4,
    // which is raised to 10.
    double s = Math.max(Math.min(size.getWidth(), size.getHeight())-20, 10.0);
    gc.setColor((Color)obj);
    gc.fill(UIUtil.rect((size.getWidth()-s)/2.0, (size.getHeight()-s)/2.0, s, s));
  }
  
  @Override
  public void paintValue(Graphics2D gc, Object rd, int row, CellBounds size) {
    paintColorValue(gc, (model.TableRow)rd, row, size);
  }
}
