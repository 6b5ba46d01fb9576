/*
 * Supplies the text style for one of a DualPropertyColumn's two lines, chosen per row model.
 */
package com.melsanex.platform.ui.table;

import com.melsanex.platform.sdk.common.TextStyle;

import model.TableRow;

public interface DualFontProvider
{
  public TextStyle getFont(TableRow model);
}
