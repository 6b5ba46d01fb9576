package frame;

import com.melsanex.common.ui.dock.DockPanel;
import com.melsanex.common.ui.dock.DockStation;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.ui.watchlist.WatchListTab;

import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * A window of the program: its content is a column whose main part is a dock station, where
 * panels are added as tabs.
 */
public class ConsoleFrame extends Stage
{
  private final VBox content = new VBox();
  private final DockStation dockStation = new DockStation();

  public ConsoleFrame(double width, double height)
  {
    VBox.setVgrow(dockStation, Priority.ALWAYS);
    content.getChildren().add(dockStation);
    setScene(new Scene(content, width, height));
  }

  /** The column the window shows: menus, tool bars, the dock station. */
  public VBox getContent() { return content; }

  public DockStation getDockStation() { return dockStation; }

  /** Adds the tab's panel to the window's station and shows it. */
  public void addTab(WatchListTab tab)
  {
    DockPanel panel = tab.getPanel();
    if (panel == null) return;
    dockStation.addPanel(panel);
    dockStation.selectPanel(panel);
  }

  public void showError(String titleKey, String message)
  {
    Alert a = new Alert(Alert.AlertType.ERROR, message);
    a.initOwner(this);
    a.setTitle(ThemeManager.translate(titleKey));
    a.setHeaderText(null);
    a.show();
  }
}
