package settings;

import com.melsanex.platform.databean.Settings;

/** Settings of the alert history window. */
public class GeneralSettings2 extends Settings
{
}
