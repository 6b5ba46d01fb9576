/*
 * Keeps a moment in epoch milliseconds in step with a date picker and an HH:mm:ss text field, both
 * read in the system's default zone. The constructor splits the starting value into the two
 * fields. After that, every edit of either field recomputes the value through update, which keeps
 * the last good value while the date is empty or the time text does not parse.
 */
package com.melsanex.common.ui.fx;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

/** Picks a moment: a date and, when asked, a time of day (HH:mm:ss), as epoch milliseconds. */
public class DateTimePicker extends HBox
{
  private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
  private final ObjectProperty<Long> value = new SimpleObjectProperty<>();
  private final DatePicker date = new DatePicker();
  private final TextField time = new TextField();

  public DateTimePicker(long millis, boolean showTime)
  {
    super(4);
    LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
    date.setValue(t.toLocalDate());
    // withNano(0) fits the text to whole seconds: 12:30:45.678 shows as 12:30:45.
    time.setText(t.toLocalTime().withNano(0).format(TIME));
    time.setPrefColumnCount(7);
    // Set directly rather than through update, so any sub-second part of the start value stays
    // until the first edit.
    value.set(millis);
    getChildren().add(date);
    // Without the time field its text still feeds update, so edits to the date keep the starting
    // time of day.
    if (showTime) getChildren().add(time);
    date.valueProperty().addListener((o, a, b) -> update());
    time.textProperty().addListener((o, a, b) -> update());
  }

  private void update()
  {
    LocalDate d = date.getValue();
    if (d == null) return;
    LocalTime t;
    try
    {
      t = LocalTime.parse(time.getText().trim(), TIME);
    }
    catch (Exception e)
    {
      return;
    }
    value.set(LocalDateTime.of(d, t).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
  }

  public ObjectProperty<Long> valueProperty() { return value; }

  public long getValue() { return value.get(); }
}
