package app.t4;

import com.t4login.api.T4HostServiceHandler;

/** Hears the T4 session: the login's outcome ends the login's wait; a lost session is told to the platform. */
class HostServiceListener implements T4HostServiceHandler
{
  private final T4TradingDelegate delegate;

  HostServiceListener(T4TradingDelegate delegate) { this.delegate = delegate; }

  @Override
  public void onLoginSuccess() { done(true, null); }

  @Override
  public void onLoginFailure(String reason) { done(false, reason); }

  private void done(boolean ok, String error)
  {
    synchronized (delegate.loginLock)
    {
      delegate.loggedIn = ok;
      delegate.loginError = error;
      delegate.loginLock.notifyAll();
    }
  }

  @Override
  public void onDisconnected() { delegate.notifyDisconnected(); }
}
