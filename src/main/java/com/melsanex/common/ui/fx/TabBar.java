package com.melsanex.common.ui.fx;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.layout.HBox;

/** A row of tabs of which at most one is selected. */
public class TabBar extends HBox
{
  private final ObservableList<TabItem> tabs = FXCollections.observableArrayList();
  private final ObjectProperty<TabItem> selectedTab = new SimpleObjectProperty<>();

  public TabBar()
  {
    super(2);
    getStyleClass().add("tab-bar");
    tabs.addListener((ListChangeListener<TabItem>)c -> {
      for (TabItem t : tabs) t.bar = this;
      getChildren().setAll(tabs);
      if (!tabs.contains(selectedTab.get())) selectedTab.set(null);
    });
  }

  public ObservableList<TabItem> getTabs() { return tabs; }

  public ObjectProperty<TabItem> selectedTabProperty() { return selectedTab; }

  /** Selects the tab and clears the others; selecting the selected tab again is heard as a new selection. */
  public void selectTab(TabItem tab)
  {
    for (TabItem t : tabs) t.setSelected(t == tab);
    if (selectedTab.get() == tab) selectedTab.set(null);
    selectedTab.set(tab);
  }

  /** True when tabs can be closed and moved by the user. */
  public boolean isInteractive() { return true; }

  /** True when the bar can fold to its selected tab. */
  public boolean isCollapsible() { return true; }

  public void destroy() { tabs.clear(); }
}
