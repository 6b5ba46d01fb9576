package alerts;

import com.melsanex.platform.databean.Settings;

/** The settings a new alert starts with. */
public class AlertSettings2 extends Settings
{
}
