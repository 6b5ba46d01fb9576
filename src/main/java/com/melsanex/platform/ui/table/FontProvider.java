/*
 * Supplies the text style used to paint a row model's cell in a PropertyColumn.
 */
package com.melsanex.platform.ui.table;

import com.melsanex.platform.sdk.common.TextStyle;

import model.TableRow;

public interface FontProvider
{
  public TextStyle getFont(TableRow model);
}
