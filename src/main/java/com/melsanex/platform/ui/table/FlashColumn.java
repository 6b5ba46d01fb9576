/*
 * Property column that records, per row model, when a flash of its property started. It reports
 * expiry once an active recorded flash is older than flashMillis. startFlash stores timestamps
 * keyed by row, isExpired scans them against the caller's clock, and paintCell draws the formatted
 * property in the row's font, centered vertically with no marker.
 */
package com.melsanex.platform.ui.table;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.sdk.common.TextStyle;

import support.PriceSample;

import java.awt.Graphics2D;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import model.TableRow;

public class FlashColumn extends PropertyColumn
{
  Map flashes;
  boolean flashEnabled;
  /**
   * Flash lifetime in milliseconds; isExpired compares it with localTime, which must share a clock
   * with System.currentTimeMillis.
   */
  final static long flashMillis = 1500;

  public FlashColumn(String property, String label, double width, Align align, String subProperty, FontProvider fontProvider, boolean flashEnabled)
  {
    super(property, label, width, align, subProperty, fontProvider);
    flashes = new HashMap();
    this.flashEnabled = flashEnabled;
  }

  public void startFlash(TableRow model, String property, int type)
  {
    // Only changes to this column's own property start a flash, and a new flash for the same row
    // replaces its earlier timestamp.
    if (Util.compare(property, this.property))
      flashes.put(model, new FlashState(System.currentTimeMillis()));
  }
  
  @Override
  public boolean isExpired(long localTime)
  {
    for(FlashState state : (Collection<FlashState>)flashes.values())
    {
      if (state.active && localTime - state.time > flashMillis)
        return true;
    }
    return false;
  }

  @Override
  public void paintCell(Graphics2D g, TableRow model, int row, CellBounds b)
  {
    Object val = model.getProperty(property);
    TextStyle fontStyle = fontProvider.getFont(model);
    Boolean distFromHigh = null;

    PriceSample ps = ThemeManager.layoutText(model.format(property), fontStyle);
    // Center the text vertically in the row.
    paintLabel(g, b, ps, (table.rowHeight - ps.getTextHeight()) / 2d, distFromHigh);
  }

  @Override
  public void paintValue(Graphics2D g, Object o, int row, CellBounds b) { paintCell(g, (TableRow)o, row, b); }
}
