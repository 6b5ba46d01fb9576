package command;

/** An action a window menu offers (open a window, show a bar); the window's menu bar carries it out. */
public interface MenuAction
{
  String name();

  /** The message key of the action's menu text. */
  default String getLabelKey() { return "ACTION_" + name(); }
}
