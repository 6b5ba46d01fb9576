package app.tda;

import com.melsanex.common.Util;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.srvc.BaseService;

/**
 * Connects a TD Ameritrade service again with the settings of its session (quick: only the check
 * that keeps the session), as the service's connect hooks ask it to. Whether the user chose to
 * work offline or to quit the program is read from the account service.
 */
class ConnectTask
{
  private boolean success;

  ConnectTask(BaseService service, boolean quick)
  {
    ConnectionInfo info = service.getSession();
    try
    {
      success = info != null && AccountService.canConnect() && service.connect(info, quick);
    }
    catch (Exception e)
    {
      Util.log.warning(service.getSourceType() + ": connect failed: " + Util.getMessage(e));
    }
  }

  boolean isSuccess() { return success; }
  boolean isWorkOffline() { return AccountService.isOffline(); }
  boolean isQuit() { return AccountService.isShuttingDown(); }
}
