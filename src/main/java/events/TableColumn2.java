package events;

/** A feed lost its connection; the text says how. */
public class TableColumn2
{
  private final String message;

  public TableColumn2(String message) { this.message = message; }

  public String getMessage() { return message; }
}
