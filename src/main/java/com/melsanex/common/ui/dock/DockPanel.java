package com.melsanex.common.ui.dock;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;

/**
 * A panel that sits as a tab in a dock station: a title, a tool bar for its actions and its
 * content below.
 */
public class DockPanel extends BorderPane
{
  private final StringProperty title = new SimpleStringProperty("");
  private final Node content;
  protected final ToolBar toolBar = new ToolBar();
  private DockStation station;

  public DockPanel(String title, Node content)
  {
    this.content = content;
    setTitle(title);
    toolBar.setVisible(false);
    toolBar.setManaged(false);
    setTop(toolBar);
    if (content != null) setCenter(content);
  }

  public Node getContent() { return content; }

  public String getTitle() { return title.get(); }

  public void setTitle(String t) { title.set(t == null ? "" : t); }

  public StringProperty titleProperty() { return title; }

  /** The station the panel is docked in; null while it is not docked. */
  public DockStation getDockStation() { return station; }

  void setStation(DockStation station) { this.station = station; }

  /** Puts an action into the panel's tool bar. */
  public void addToolBarItem(Node item)
  {
    toolBar.getItems().add(item);
    toolBar.setVisible(true);
    toolBar.setManaged(true);
  }

  /** Called once the panel is shown in its station. */
  public void onShown() { }

  /** Ends the panel's life; it is taken out of its station. */
  public void destroy() { }
}
