package popup;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.databean.AlertDirectory;
import com.melsanex.platform.databean.AlertHistory;
import com.melsanex.platform.ui.console.Console;

import frame.ConsoleFrame;

import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

/** The window that pops up when an alert activates: the activations, newest first. */
public class AlertPopup
{
  private static Stage stage;
  private static ListView<AlertHistory> list;

  /** Shows the window (made on first use) in front, with the history as it is now. */
  public static void show()
  {
    UIUtil.runLater(() -> {
      if (stage == null)
      {
        list = new ListView<>();
        stage = new Stage();
        stage.setTitle(com.melsanex.platform.common.Messages.translate("TITLE_ALERTS"));
        stage.setScene(new Scene(list, 500, 300));
      }
      list.getItems().setAll(AlertDirectory.getHistory());
      stage.show();
      stage.toFront();
    });
  }

  /** The console the window belongs to: the program's main console. */
  public static ConsoleFrame getConsole() { return Console.getDefault(); }
}
