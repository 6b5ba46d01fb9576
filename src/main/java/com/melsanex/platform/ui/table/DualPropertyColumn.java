/*
 * Column that paints two properties of a row stacked in one cell, each laid out with its own
 * style. A null DualFontProvider falls back to FontDefaults.DEFAULT. collectProperties adds both
 * property names to the caller's list without duplicates. paintValue casts the row object to
 * TableRow and hands it to paintDual, which places both lines through paintLabel.
 */
package com.melsanex.platform.ui.table;

import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.FontDefaults;
import com.melsanex.platform.common.ThemeManager;

import support.PriceSample;

import java.awt.Graphics2D;
import java.util.List;

import model.TableRow;

public class DualPropertyColumn extends AbstractColumn
{
  String firstProperty, secondProperty;
  DualFontProvider firstFont, secondFont;

  public DualPropertyColumn(String firstProperty, String label, double width, Align align, String secondProperty,
                            DualFontProvider firstFont, DualFontProvider secondFont)
  {
    super(firstProperty, label, width, align, secondProperty);
    this.firstProperty = firstProperty;
    this.secondProperty = secondProperty;
    this.firstFont = firstFont == null ? (item -> FontDefaults.DEFAULT) : firstFont;
    this.secondFont = secondFont == null ? (item -> FontDefaults.DEFAULT) : secondFont;
    // Wider inset than the base default of 2.
    padding = 4;
  }

  @Override
  public void collectProperties(List properties)
  {
    if (!properties.contains(firstProperty)) properties.add(firstProperty);
    if (!properties.contains(secondProperty)) properties.add(secondProperty);
  }

  public void paintDual(Graphics2D g, TableRow model, int row, CellBounds b)
  {
    PriceSample ps1 = ThemeManager.layoutText(model.format(firstProperty), firstFont.getFont(model));
    PriceSample ps2 = ThemeManager.layoutText(model.format(secondProperty), secondFont.getFont(model));

    double h1 = ps1.getTextHeight();
    double h2 = ps2.getTextHeight();
    // Split the free vertical space into sevenths: 3 above the first line, 1 between the lines.
    double space4 = (table.rowHeight - h1 - h2) / 7;
    // With row height 40 and line heights 12 and 14, space4 is 2, so the first line starts at y 6
    // and the second at 8 + 12 = 20.
    paintLabel(g, b, ps1, space4*3, null);
    paintLabel(g, b, ps2, space4*4 + h1, null);
  }

  @Override
  public void paintValue(Graphics2D g, Object o, int row, CellBounds b) { paintDual(g, (TableRow)o, row, b); }
}
