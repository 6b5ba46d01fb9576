package app.tda;

/**
 * What the XML API's StreamerInfo and MessageKey requests gave for the streamer of a session: its
 * host, the token and the login's identity it checks, and the key of the account-activity stream.
 * monopolizePending asks the next request to take the quote stream over from another login.
 */
public class StreamerInfo
{
  public String streamerUrl, token, timestamp, cdDomainId, userGroup, accessLevel, acl, appId, authorized, error, errorMsg;
  public String associatedAccountId, cdi, company, messageKey;
  public volatile boolean monopolizePending;

  /** The login that starts each request to the streamer. */
  public String buildLoginCommand()
  {
    return "!U=" + associatedAccountId + "&W=" + token + "&A=userid=" + associatedAccountId + "&token=" + token + "&company=" + company
        + "&cdi=" + cdi + "&cddomain=" + cdDomainId + "&usergroup=" + userGroup + "&accesslevel=" + accessLevel + "&authorized=" + authorized
        + "&acl=" + acl + "&timestamp=" + timestamp + "&appid=" + appId;
  }
}
