package controls;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;

/** The market makers whose names the order book lists: the ones selected here. */
public class MarketMakerList extends ListView<String>
{
  public MarketMakerList(List<String> names)
  {
    super(FXCollections.observableArrayList(names));
    getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    getSelectionModel().selectAll();
    setPrefHeight(160);
  }

  public List<String> getSelected() { return new ArrayList<>(getSelectionModel().getSelectedItems()); }
}
