package trade;

import com.melsanex.platform.databean.Settings;

/** The trade panel. */
public class TradePanelSettings extends Settings
{
}
