package controls;

import com.melsanex.platform.databean.MWInstrument;

import java.util.Comparator;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

/** Picks a panel's instrument among the workspace's instruments; a symbol can be typed. */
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

      @Override
      public MWInstrument fromString(String s)
      {
        if (s == null || s.isBlank()) return getValue();
        MWInstrument i = MWInstrument.get(s.trim().toUpperCase());
        return i != null ? i : MWInstrument.get(s.trim());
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
