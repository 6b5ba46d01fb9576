/*
 * Shows dock panels as tabs of one tab pane, and each tab carries its panel as user data, so
 * findTab, getPanels and getSelectedPanel can map tabs back to panels. addPanel and removePanel
 * keep each panel's station link in step with its tab. Closing a tab detaches and destroys its
 * panel, while removePanel only detaches it. Selecting a tab calls its panel's onShown.
 */
package com.melsanex.common.ui.dock;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;

/** Holds dock panels as tabs; a closed tab destroys its panel. */
public class DockStation extends BorderPane
{
  private final TabPane tabs = new TabPane();
  private boolean allowClose = true, allowFloat = true, allowMaximize = true, allowDrag = true, allowSplit = true;
  private boolean tabbed = true, showHeader = true, showBorder = true, compact = false;

  public DockStation()
  {
    setCenter(tabs);
    tabs.getSelectionModel().selectedItemProperty().addListener((obs, o, n) -> {
      // n is null once no tab is selected, so the check skips that case.
      if (n != null && n.getUserData() instanceof DockPanel p) p.onShown();
    });
  }

  public void addPanel(DockPanel panel)
  {
    if (panel == null) return;
    Tab tab = new Tab();
    tab.setUserData(panel);
    // A binding rather than a copy, so the tab's text follows later setTitle calls on the panel.
    tab.textProperty().bind(panel.titleProperty());
    tab.setContent(panel);
    // Takes allowClose as it is when the panel is added; setAllowClose also updates tabs already
    // here.
    tab.setClosable(allowClose);
    tab.setOnClosed(e -> {
      panel.setStation(null);
      panel.destroy();
    });
    // Set before the tab joins the pane, so an onShown triggered by that addition already sees
    // this station.
    panel.setStation(this);
    tabs.getTabs().add(tab);
  }

  public void selectPanel(DockPanel panel)
  {
    Tab tab = findTab(panel);
    if (tab != null) tabs.getSelectionModel().select(tab);
  }

  /** Takes the panel out without ending it. */
  public void removePanel(DockPanel panel)
  {
    // findTab matches by identity, so a panel not held here, or null, leaves the station
    // unchanged.
    Tab tab = findTab(panel);
    if (tab == null) return;
    tabs.getTabs().remove(tab);
    panel.setStation(null);
  }

  /** Shows the panel's content again, after it changed. */
  public void refresh(DockPanel panel)
  {
    Tab tab = findTab(panel);
    if (tab == null) return;
    // Setting the same panel twice would not change the property, so a throwaway label goes in
    // first to make the tab take the panel again.
    tab.setContent(new Label());
    tab.setContent(panel);
  }

  public List<DockPanel> getPanels()
  {
    List<DockPanel> l = new ArrayList<>();
    // A new list in tab order; changing it does not change the station.
    for (Tab t : tabs.getTabs()) l.add((DockPanel) t.getUserData());
    return l;
  }

  public DockPanel getSelectedPanel()
  {
    Tab t = tabs.getSelectionModel().getSelectedItem();
    return t == null ? null : (DockPanel) t.getUserData();
  }

  private Tab findTab(DockPanel panel)
  {
    for (Tab t : tabs.getTabs()) if (t.getUserData() == panel) return t;
    return null;
  }

  public void setAllowClose(boolean b)
  {
    allowClose = b;
    for (Tab t : tabs.getTabs()) t.setClosable(b);
  }
  public void setAllowFloat(boolean b) { allowFloat = b; }
  public void setAllowMaximize(boolean b) { allowMaximize = b; }
  public void setAllowDrag(boolean b) { allowDrag = b; }
  public void setAllowSplit(boolean b) { allowSplit = b; }
  public void setTabbed(boolean b) { tabbed = b; }
  public void setShowHeader(boolean b) { showHeader = b; }
  public void setShowBorder(boolean b)
  {
    showBorder = b;
    // The empty style restores the stylesheet's border; either branch replaces any other inline
    // style on the station.
    setStyle(b ? "" : "-fx-border-width: 0;");
  }
  /** Compact stations use small tabs. */
  public void setCompact(boolean b)
  {
    compact = b;
    tabs.setStyle(b ? "-fx-font-size: 0.9em;" : "");
  }
}
