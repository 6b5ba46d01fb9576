package com.melsanex.platform.ui.watchlist;

import com.melsanex.platform.common.ThemeManager;

import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

/** A text field that narrows the watch list to the symbols holding its text. */
public class WatchListSearchPanel extends HBox
{
  public WatchListSearchPanel(WatchListSettings settings)
  {
    TextField field = new TextField();
    field.setPromptText(ThemeManager.translate("LBL_SYMBOL"));
    field.textProperty().addListener((obs, o, n) -> settings.setFilterText(n));
    getChildren().add(field);
  }
}
