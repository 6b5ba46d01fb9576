/*
 * Shows a watch list's active ticker symbols one per line in a text area. When the dialog closes
 * with OK, it rebuilds the list's tickers from the edited lines and passes the list to
 * WatchListDirectory.update.
 */
package com.melsanex.platform.ui.watchlist;

import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.WatchListDirectory;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextArea;

/** Edits the symbols of a watch list, one a line; unknown symbols are left out. */
public class WatchListEditor extends Dialog<ButtonType>
{
  public WatchListEditor(WatchListSettings settings)
  {
    setTitle(ThemeManager.translate("EDIT_WATCH_LIST") + " - " + settings.getWatchList().getName());
    StringBuilder sb = new StringBuilder();
    for (LiveTicker t : settings.getWatchList().getActiveTickers()) sb.append(t.getInstrument().getSymbol()).append('\n');
    TextArea text = new TextArea(sb.toString());
    getDialogPane().setContent(text);
    getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
    setOnHidden(e -> {
      // The hidden handler fires on every close, so the result is checked and only OK applies.
      if (getResult() != ButtonType.OK) return;
      List<LiveTicker> tickers = new ArrayList<>();
      // The text is split on any line break. Blank lines, and lines for which MWInstrument.get
      // gives null, are dropped; the rest are trimmed before lookup.
      for (String line : text.getText().split("\\R"))
      {
        MWInstrument i = line.isBlank() ? null : MWInstrument.get(line.trim());
        if (i != null) tickers.add(LiveTicker.get(i));
      }
      // The whole ticker list is replaced, so a deleted line removes its ticker.
      settings.getWatchList().setTickers(tickers);
      WatchListDirectory.update(settings.getWatchList());
    });
  }
}
