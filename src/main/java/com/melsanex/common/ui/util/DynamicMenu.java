package com.melsanex.common.ui.util;

import java.util.function.Consumer;

import javafx.collections.ObservableList;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

/** A menu whose items are made again each time it opens, so that they show the state of now. */
public class DynamicMenu extends Menu
{
  public DynamicMenu(String label, Consumer<ObservableList<MenuItem>> filler)
  {
    super(label);
    filler.accept(getItems());
    setOnShowing(e -> {
      getItems().clear();
      filler.accept(getItems());
    });
  }
}
