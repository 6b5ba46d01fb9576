package model;

import java.beans.PropertyChangeListener;

/** A row of a painted table: its values by property, as values and as text, and their changes. */
public interface TableRow
{
  Object getProperty(String property);

  /** The value of the property as the table shows it. */
  String format(String property);

  void addPropertyChangeListener(PropertyChangeListener l);

  void removePropertyChangeListener(PropertyChangeListener l);
}
