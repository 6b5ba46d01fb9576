/*
 * Column showing one formatted property of a TableRow, used directly and as the base of
 * FlashColumn. getCellText reads rows from the PropertyTable's model so getPreferredWidth can
 * measure them. paintValue casts the row object and paints it through paintCell and paintLabel.
 */
package com.melsanex.platform.ui.table;

import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.databean.TableColumnInfo;
import com.melsanex.platform.sdk.common.TextStyle;

import support.PriceSample;

import java.awt.Graphics2D;
import java.util.List;

import model.TableRow;

public class PropertyColumn extends AbstractColumn
{
  protected FontProvider fontProvider;

  public PropertyColumn(TableColumnInfo cd)
  {
    // Built from a TableColumnInfo, with its property reused as the sub-property and the table's
    // default font.
    this(cd.getProperty(), cd.getLabel(), cd.getWidth(), cd.getAlignEnum(), cd.getProperty(), null);
  }

  public PropertyColumn(String property, String label, double width, Align align, String subProperty, FontProvider fontProvider)
  {
    super(property, label, width, align, subProperty);
    // The default provider reads table at paint time, so it works even though setTable runs after
    // construction.
    this.fontProvider = fontProvider == null ? (model -> table.getStyleProvider().getTextStyle()) : fontProvider;
    padding = 4;
  }

  @Override
  protected String getCellText(int row)
  {
    TableRow item = (TableRow)((PropertyTable)table).model.getRow(row);
    // A row missing from the model gives null, which getPreferredWidth skips.
    return item == null ? null : item.format(property);
  }

  @Override
  public void collectProperties(List properties)
  {
    if (!properties.contains(property)) properties.add(property);
  }

  public void paintCell(Graphics2D g, TableRow model, int row, CellBounds b)
  {
    TextStyle fontStyle = fontProvider.getFont(model);

    PriceSample ps = ThemeManager.layoutText(model.format(property), fontStyle);
    // Center the text vertically in the row.
    paintLabel(g, b, ps, (table.rowHeight - ps.getTextHeight()) / 2d, null);
  }

  @Override
  public void paintValue(Graphics2D g, Object o, int row, CellBounds b) { paintCell(g, (TableRow)o, row, b); }
}
