package com.melsanex.common.ui.fx;

import javafx.scene.control.ToggleButton;
import javafx.scene.input.ContextMenuEvent;

/** A tab of a TabBar: selected by a click; a right click asks for its context menu. */
public class TabItem extends ToggleButton
{
  TabBar bar;

  public TabItem(String title)
  {
    super(title);
    getStyleClass().add("tab-item");
    setFocusTraversable(false);
    setOnAction(e -> { if (bar != null) bar.selectTab(this); else setSelected(true); });
    setOnContextMenuRequested(this::showContextMenu);
  }

  /** The menu of the tab; it has none unless a subclass gives one. */
  protected void showContextMenu(ContextMenuEvent event) { }
}
