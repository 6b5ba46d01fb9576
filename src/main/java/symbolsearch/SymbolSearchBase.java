package symbolsearch;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.MessageBundle;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.srvc.BaseService;
import com.melsanex.platform.service.srvc.ConnectionService;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * A search of a connection's instruments: the text, the instrument type and the exchange, which a
 * service's panel lays out (buildContent) in contentPane; the instruments found fill the list below.
 * The search runs off the UI thread.
 */
public abstract class SymbolSearchBase extends VBox
{
  protected final ConnectionService service;
  protected final TextField searchField = new TextField();
  protected final ComboBox<InstrumentType> typeCombo = new ComboBox<>();
  protected final ComboBox<String> exchangeCombo = new ComboBox<>();
  protected final Button searchButton = new Button(MessageBundle.format("BTN_SEARCH"));
  protected final VBox contentPane = new VBox(4);
  protected final ListView<MWInstrument> resultList = new ListView<>();

  protected SymbolSearchBase(ConnectionService svc)
  {
    super(6);
    service = svc;
    typeCombo.getItems().addAll(svc.getSettings().getInstrumentTypes());
    exchangeCombo.setEditable(true);
    searchButton.setOnAction(e -> search());
    searchField.setOnAction(e -> search());
    buildContent();
    resultList.setMinHeight(200);
    getChildren().addAll(contentPane, resultList);
  }

  /** The instrument picked in the list, or null. */
  public MWInstrument getSelected() { return resultList.getSelectionModel().getSelectedItem(); }

  /** Lays out the search fields in contentPane. */
  protected abstract void buildContent();

  protected Node createRow(Node... nodes)
  {
    HBox row = new HBox(6, nodes);
    row.setAlignment(Pos.CENTER_LEFT);
    return row;
  }

  protected Label createLabel(String key) { return new Label(MessageBundle.format(key)); }

  /** Searches the connection's service for the text, type and exchange; the instruments found replace the list. */
  protected void search()
  {
    BaseService s = service.getService();
    if (s == null) return;
    String text = searchField.getText(), exchange = exchangeCombo.getValue();
    InstrumentType type = typeCombo.getValue();
    searchButton.setDisable(true);
    Util.runOnThread("Symbol search", () -> {
      List<MWInstrument> found = new ArrayList<>();
      try
      {
        for (Object o : s.findInstruments(text, null, type, null, exchange, false)) found.add((MWInstrument) o);
      }
      catch (Exception e)
      {
        Util.log.warning("Symbol search failed: " + Util.getMessage(e));
      }
      Platform.runLater(() -> {
        resultList.getItems().setAll(found);
        searchButton.setDisable(false);
      });
    });
  }
}
