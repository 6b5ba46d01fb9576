package controls;

import com.melsanex.platform.common.ThemeManager;

import java.util.function.Consumer;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/** What holds a panel (a window, a dock tab or a chart): it can size the panel and ask the user. */
public interface PanelHost
{
  void setWidth(double width);

  /** Asks the user to confirm; the action runs only on OK. */
  default void showConfirm(String titleKey, String messageKey, Consumer<Boolean> action)
  {
    Alert alert = new Alert(Alert.AlertType.CONFIRMATION, ThemeManager.translate(messageKey), ButtonType.OK, ButtonType.CANCEL);
    alert.setTitle(ThemeManager.translate(titleKey));
    alert.setHeaderText(null);
    alert.showAndWait().filter(b -> b == ButtonType.OK).ifPresent(b -> action.accept(true));
  }
}
