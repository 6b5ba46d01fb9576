package controls;

import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.srvc.ConnectionService;

import java.util.Comparator;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

/** Picks a panel's instrument among the workspace's instruments; a symbol can be typed, and one not registered is looked up in the logged in services. */
public class InstrumentSelector extends ComboBox<MWInstrument>
{
  private final ObjectProperty bound;

  public InstrumentSelector(ObjectProperty instrument)
  {
    this.bound = instrument;
    setEditable(true);
    setConverter(new StringConverter<>()
    {
      @Override
      public String toString(MWInstrument i) { return i == null ? "" : i.getSymbol(); }

      /** The registered instrument of the symbol, else the exact match of a logged in service's lookup; unknown changes nothing. */
      @Override
      public MWInstrument fromString(String s)
      {
        if (s == null || s.isBlank()) return getValue();
        String sym = s.trim().toUpperCase();
        MWInstrument i = MWInstrument.get(sym);
        if (i == null) i = MWInstrument.get(s.trim());
        for (ConnectionService c : AccountService.getConnectedServices())
          if (i == null && c.getService() != null) i = MWInstrument.create(c.getService().findInstrument(sym, null, null, null));
        return i != null ? i : getValue();
      }
    });
    setOnShowing(e -> refresh());
    refresh();
    valueProperty().bindBidirectional(instrument);
  }

  private void refresh()
  {
    MWInstrument selected = getValue();
    getItems().setAll(MWInstrument.getAll().stream().sorted(Comparator.comparing(MWInstrument::getSymbol)).toList());
    if (selected != null) setValue(selected);
  }

  public ObjectProperty instrumentProperty() { return valueProperty(); }

  public ObjectProperty selectedProperty() { return valueProperty(); }

  public void destroy() { valueProperty().unbindBidirectional(bound); }
}
