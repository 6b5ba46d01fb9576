package hotkeys;

/** The keyboard shortcuts; it starts with none of the user's own. */
public class HotkeyMap
{
}
