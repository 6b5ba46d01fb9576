package frame;

import com.melsanex.platform.common.Licensing;
import com.melsanex.platform.common.Enums.Feature;

/** Whether windows show the panel of the licensed trading features. */
public class FeatureGate
{
  public static boolean isEnabled() { return Licensing.hasFeature(Feature.TRADE); }
}
