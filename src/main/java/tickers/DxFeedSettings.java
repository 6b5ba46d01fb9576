package tickers;

import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.service.srvc.ServiceSettings;

/** What the dxFeed connection offers: a login with user name and password and real-time trades. */
public class DxFeedSettings extends ServiceSettings {
  public DxFeedSettings() { super(ServiceType.DXFEED); }

  @Override public boolean supportsRealTimeData() { return true; }
}
