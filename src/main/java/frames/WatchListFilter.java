package frames;

import com.melsanex.platform.common.Enums.WatchListType;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.HBox;

/** Chooses how a watch list shows its instruments; a quote sheet is always a table. */
public class WatchListFilter extends HBox
{
  public WatchListFilter(ObjectProperty<WatchListType> source, boolean quoteSheet)
  {
    ChoiceBox<WatchListType> box = new ChoiceBox<>();
    box.getItems().setAll(quoteSheet ? new WatchListType[] { WatchListType.TABLE } : WatchListType.values());
    box.setValue(source.get());
    box.valueProperty().addListener((obs, o, n) -> source.set(n));
    getChildren().add(box);
  }
}
