package hotkeys;

/** The keyboard shortcuts; it starts with none of the user's own. */
public class HotkeyMap
{

  private com.melsanex.platform.common.Enums.MouseClick mouseClick = com.melsanex.platform.common.Enums.MouseClick.DOUBLE_CLICK;

  /** How buttons that place orders are clicked: once to send at once, else twice (the order opens first). */
  public com.melsanex.platform.common.Enums.MouseClick getMouseClick() { return mouseClick; }
  public void setMouseClick(com.melsanex.platform.common.Enums.MouseClick click) { mouseClick = click; }
}
