package settings;

import com.melsanex.platform.sdk.common.Defaults;

/** The defaults of a painted table. */
public class TableDefaults extends Defaults
{
}
