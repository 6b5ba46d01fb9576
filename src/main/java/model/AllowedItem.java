package model;

/** A toolbar item or tool that the account may or may not use. */
public interface AllowedItem
{
  boolean isAllowed();

  /** The name shown for the item: its text in the program's messages. */
  default String getName()
  {
    String key = toString(), text = com.melsanex.platform.common.MessageBundle.format(key);
    if (!text.equals(key) || key.isEmpty()) return text;
    // no text for it: the name in words, "ADD_STUDY" as "Add study"
    String w = key.replace('_', ' ').toLowerCase();
    return Character.toUpperCase(w.charAt(0)) + w.substring(1);
  }

  /** The picture shown with the item; none by default. */
  default javafx.scene.Node getGraphic() { return null; }
}
