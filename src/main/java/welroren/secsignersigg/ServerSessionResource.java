/*
 * Gives read-only REST access to the server sessions and mobile authentication sessions of the
 * caller's organization; POST and DELETE always fail. doGet dispatches on the path segments to a
 * server session list, one server session, all auth sessions, the auth sessions of one SecSignID,
 * or one auth session, and stores a map in the inherited result field. toSessionMap is the shared
 * converter for server sessions and adds type-specific fields, a country name derived from the
 * client address, and any linked auth session. createHtml repeats doGet's dispatch to pick the
 * HTML pattern that matches the result already stored.
 */
package welroren.secsignersigg;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.OidcClient;
import welroren.mobile.bo.SecSignID;

public class ServerSessionResource extends RestRequest
{

  /**
   * Returns getOnlyMethods; doPost and doDelete still reject every call on their own.
   */
  @Override
  protected Set<Integer> allowedMethods()
  {
    return getOnlyMethods;
  }

  @Override
  protected void doGet(
      RequestContext requestContext,
      Connection connection
      )
      throws SQLException,
             SecSignerException,
             SecResultException
  {
    // Without REST defaults the request lists server sessions. With them, the first path segment
    // chooses between the AuthSession subtree and a single server session identifier.
    if(isUsingRestDefaults())
    {
      // More than three segments is an error. AuthSession/SecSignId/<id> is the longest form
      // accepted.
      if(getPathParamCount() > 3)
      {
        throw wrongParameterCount();
      }
      else
      if(getPathParam(0).equals("AuthSession"))
      {
        // Three segments must read AuthSession/SecSignId/<id>, and the middle segment is compared
        // without regard to letter case.
        if(getPathParamCount() == 3)
        {
          if(! getPathParam(1).equalsIgnoreCase("SecSignId"))
          {
            throw unknownParameter();
          }
          result = getSessionsBySecSignId(
              getSecSignId(getPathParam(2), true, requestContext, connection),
              requestContext, connection
              );
        }
        else
        if(getPathParamCount() == 2)
        {
          // Two segments select one auth session by numeric id. Long.parseLong throws
          // NumberFormatException for a non-numeric segment such as "abc".
          result = getAuthSessionDetails(
              Long.parseLong(getPathParam(1)), requestContext, connection
              );
        }
        else
        {
          // AuthSession alone lists every auth session of the organization.
          result = getAllSessions(requestContext, connection);
        }
      }
      else
      {
        // Any other first segment is taken as a server session identifier.
        result = getSessionDetails(
            getPathParam(0), requestContext, connection
            );
      }
    }
    else
    {
      result = getSessionList(requestContext, connection);
    }
  }

  @Override
  protected void doPost(
      RequestContext requestContext,
      Connection connection
      )
      throws SecResultException
  {
    throw methodNotAllowed();
  }

  @Override
  protected void doDelete(
      RequestContext requestContext,
      Connection connection
      )
      throws SecResultException
  {
    throw methodNotAllowed();
  }

  /**
   * Builds a map from server session identifier to session map, covering the sessions that
   * sessionIterator returns for the caller's organization.
   */
  private final Map<String, Object> getSessionList(
      RequestContext requestContext,
      Connection connection
      )
      throws SecResultException,
             SQLException,
             SecSignerException
  {
    if(! permissionChecker.hasPermission(
        "welroren.secsignid.rest.v1.ServerSession.getServerSessionList",
        requestContext,
        connection
        )
    )
    {
      throw new SecResultException(
          "User '" +
          permissionChecker.getUserName() +
          "' is not allowed to get list of server sessions.",
          HttpURLConnection.HTTP_FORBIDDEN
          );
    }

    Map<String, Object> sessionListMap = new HashMap<String, Object>();

    /*
     * For country lookup of connection addresses
     */
    CountryWhoIsIPBl countryWhoIsIPBl =
        new CountryWhoIsIPBl(requestContext, getIdentityProvider());
    // Both country helpers are created once here and shared by every toSessionMap call in the
    // loop.
    CountryBl countryBl =
        new CountryBl(requestContext, getIdentityProvider());

    Iterator<ServerSession> sessionIterator = sessionIterator(getOrgId());
    while(sessionIterator.hasNext())
    {
      ServerSession serverSession = sessionIterator.next();

      sessionListMap.put(
          serverSession.getIdentifier(),
          toSessionMap(
              serverSession, countryWhoIsIPBl, countryBl, requestContext,
              connection
              )
          );
    }

    return sessionListMap;
  }

  /**
   * Lists auth sessions keyed by their id as a string. Each value comes from toAuthSessionMap with
   * the same null and true arguments used throughout this class.
   */
  private final Map<String, Object> getAllSessions(
      RequestContext requestContext,
      Connection connection
      )
      throws SecResultException
  {
    if(! permissionChecker.hasPermission(
        "welroren.secsignid.rest.v1.ServerSession.getServerSessionList",
        requestContext,
        connection
        )
    )
    {
      throw new SecResultException(
          "User '" +
          permissionChecker.getUserName() +
          "' is not allowed to get list of server sessions.",
          HttpURLConnection.HTTP_FORBIDDEN
          );
    }

    Map<String, Object> sessionListMap = new HashMap<String, Object>();

    Iterator<AuthSession> authSessionIterator =
        getMobileAuthService().getAuthSessions(getOrgId());
    while(authSessionIterator.hasNext())
    {
      AuthSession authSession = authSessionIterator.next();

      sessionListMap.put(
          String.valueOf(authSession.getId()),
          toAuthSessionMap(null, authSession, true)
          );
    }

    return sessionListMap;
  }

  /**
   * Keeps only the auth sessions whose SecSignID string equals the resolved user name, ignoring
   * case, so "ABC" and "abc" match. It checks the same list permission as the other list handlers.
   */
  private final Map<String, Object> getSessionsBySecSignId(
      SecSignID secSignId,
      RequestContext requestContext,
      Connection connection
      )
      throws SecResultException
  {
    if(! permissionChecker.hasPermission(
        "welroren.secsignid.rest.v1.ServerSession.getServerSessionList",
        requestContext,
        connection
        )
    )
    {
      throw new SecResultException(
          "User '" +
          permissionChecker.getUserName() +
          "' is not allowed to get list of server sessions.",
          HttpURLConnection.HTTP_FORBIDDEN
          );
    }

    Map<String, Object> sessionListMap = new HashMap<String, Object>();

    Iterator<AuthSession> authSessionIterator =
        getMobileAuthService().getAuthSessions(getOrgId());
    while(authSessionIterator.hasNext())
    {
      AuthSession authSession = authSessionIterator.next();

      if(authSession.getSecSignId().equalsIgnoreCase(secSignId.getUserName()))
      {
        sessionListMap.put(
            String.valueOf(authSession.getId()),
            toAuthSessionMap(null, authSession, true)
            );
      }
    }

    return sessionListMap;
  }

  private final Map<String, Object> getSessionDetails(
      String serverSessionId,
      RequestContext requestContext,
      Connection connection
      )
      throws SecResultException,
             SQLException,
             SecSignerException
  {
    if(! permissionChecker.hasPermission(
        "welroren.secsignid.rest.v1.ServerSession.getServerSessionDetails",
        requestContext,
        connection
        )
    )
    {
      throw new SecResultException(
          "User '" +
          permissionChecker.getUserName() +
          "' is not allowed to get details of a server sessions.",
          HttpURLConnection.HTTP_FORBIDDEN
          );
    }

    // A null result ends the request with a 404 before any country helper is created.
    ServerSession serverSession =
        loadSession(serverSessionId, getOrgId());
    if(serverSession == null)
    {
      throw new SecResultException(
          "Server session with id '" +
          serverSessionId +
          "' not found.",
          HttpURLConnection.HTTP_NOT_FOUND
          );
    }

    /*
     * For country lookup of connection addresses
     */
    CountryWhoIsIPBl countryWhoIsIPBl =
        new CountryWhoIsIPBl(requestContext, getIdentityProvider());
    CountryBl countryBl =
        new CountryBl(requestContext, getIdentityProvider());

    return toSessionMap(
        serverSession, countryWhoIsIPBl, countryBl, requestContext, connection
        );
  }

  /**
   * Combines one auth session with the server session linked to it, if there is one. The server
   * session is looked up first because it can also supply the auth session.
   */
  private final Map<String, Object> getAuthSessionDetails(
      long authSessionId,
      RequestContext requestContext,
      Connection connection
      )
      throws SecResultException,
             SQLException,
             SecSignerException
  {
    if(! permissionChecker.hasPermission(
        "welroren.secsignid.rest.v1.ServerSession.getServerAuthSessionDetails",
        requestContext,
        connection
        )
    )
    {
      throw new SecResultException(
          "User '" +
          permissionChecker.getUserName() +
          "' is not allowed to get details of an authentication session.",
          HttpURLConnection.HTTP_FORBIDDEN
          );
    }

    // Done before the auth service call so that its auth session can stand in when the service
    // throws.
    ServerSession serverSession =
        findSessionByAuthId(authSessionId, requestContext, connection);

    AuthSession authSession = null;
    try
    {
      authSession = getMobileAuthService().getAuthSession(
          authSessionId, getOrgId()
          );
    }
    catch(AuthSessionException asEx)
    {
      // When the service throws AuthSessionException, the auth session held by the linked server
      // session is used. The request ends with a 404 only when no server session is linked.
      if(serverSession == null)
      {
        throw new SecResultException(
            "Authentication session with id '" +
            authSessionId +
            "' not found.",
            HttpURLConnection.HTTP_NOT_FOUND
            );
      }
      authSession = serverSession.getAuthSession();
    }

    Map<String, Object> authSessionMap = toAuthSessionMap(null, authSession, true);

    // Both keys are written in either branch, holding null when no server session is linked, so
    // renderAuthDetails always finds them.
    if(serverSession != null)
    {
      /*
       * For country lookup of connection addresses
       */
      CountryWhoIsIPBl countryWhoIsIPBl =
          new CountryWhoIsIPBl(requestContext, getIdentityProvider());
      CountryBl countryBl =
          new CountryBl(requestContext, getIdentityProvider());

      authSessionMap.put(
          "serversessionid", serverSession.getIdentifier()
          );
      authSessionMap.put(
          "serversession",
          toSessionMap(
              serverSession, countryWhoIsIPBl, countryBl, requestContext,
              connection
              )
          );
    }
    else
    {
      authSessionMap.put("serversessionid", null);
      authSessionMap.put("serversession", null);
    }

    return authSessionMap;
  }

  /**
   * Scans the organization's server sessions in order and returns the first whose auth session id
   * equals the given id, or null. The cost grows with the number of sessions.
   */
  private final ServerSession findSessionByAuthId(
      long authSessionId, RequestContext requestContext, Connection connection
      )
      throws SecResultException
  {
    Iterator<ServerSession> serverSessionIterator =
        sessionIterator(getOrgId());

    while(serverSessionIterator.hasNext())
    {
      ServerSession aSession = serverSessionIterator.next();
      if(aSession.getAuthSessionId() == authSessionId)
      {
        return aSession;
      }
    }
    return null;
  }

  /**
   * Builds the map for one server session from common fields, type-specific fields, timestamps,
   * country, browser and the linked auth session. It throws SecSignerException when a type 2
   * session has no OIDC client.
   */
  private final Map<String, Object> toSessionMap(
      ServerSession serverSession,
      CountryWhoIsIPBl countryWhoIsIPBl,
      CountryBl countryBl,
      RequestContext requestContext,
      Connection connection
      )
      throws SQLException,
             SecSignerException
  {
    ServerSession sessionDetails = serverSession;
    int sessionType = sessionDetails.getSessionType();

    Map<String, Object> sessionMap = new HashMap<String, Object>();

    sessionMap.put("id", sessionDetails.getIdentifier());
    sessionMap.put("type", sessionType);
    sessionMap.put("typename", ServerSession.describeSessionType(sessionType));
    // Logged-in sessions show the user's display name; other sessions show their session
    // description.
    if(sessionDetails.isLoggedIn())
    {
      sessionMap.put("username", sessionDetails.getUserDisplayName());
    }
    else
    {
      sessionMap.put("username", sessionDetails.getSessionDescription());
    }

    // Type specific details
    switch(sessionType)
    {
      // The type code decides which subclass the session is cast to, so a session whose code does
      // not fit its class throws ClassCastException. Types not listed add no extra fields.
      case 2:
      {
        OidcSession oidcSession = (OidcSession)sessionDetails;
        OidcClient oidcClient = oidcSession.getOidcClient();
        if(oidcClient == null)
        {
          throw new SecSignerException(
              "/rest/v1/ServerSession did not find the OIDC client object."
              );
        }

        sessionMap.put("clientid", oidcSession.getRedirectUri());
        sessionMap.put("redirecturi", oidcClient.getRedirectUri());
        sessionMap.put("state", oidcSession.getNonce());
        sessionMap.put("nonce", oidcSession.getRedirectUri());
        sessionMap.put("loginhint", oidcSession.getClientId());
        break;
      }
      case 7:
      {
        ExternalUserLinkRequest eulr = (ExternalUserLinkRequest)sessionDetails;
        sessionMap.put("identityprovidername", eulr.getProviderName());
        break;
      }
      case 8:
      {
        TokenSession oauth2Session = (TokenSession)sessionDetails;
        sessionMap.put("clientid", oauth2Session.getClientId());
        sessionMap.put("state", oauth2Session.getNonce());
        sessionMap.put("nonce", oauth2Session.getShortTermNonce());
        sessionMap.put("loginhint", oauth2Session.getClientId());
        JwtClaims shortTermPayload = oauth2Session.getShortTermPayload();
        if(shortTermPayload != null)
        {
          sessionMap.put(
              "shorttermtoken", Json.toJson(shortTermPayload.toMap(), true, true)
              );
        }
        else
        {
          sessionMap.put("shorttermtoken", null);
        }
        JwtClaims longTermPayload = oauth2Session.renewLongTermPayload(false);
        if(longTermPayload != null)
        {
          sessionMap.put(
              "longtermtoken", Json.toJson(longTermPayload.toMap(), true, true)
              );
        }
        else
        {
          sessionMap.put("longtermtoken", null);
        }
        break;
      }
      case 12:
      {
        OnBoardingQrSession installerSession = (OnBoardingQrSession)sessionDetails;
        sessionMap.put("callbackurl", installerSession.getPairingUrl());
        // QR code failures are logged and do not fail the request. If createQrCodeBase64 throws,
        // neither key is set; if only buildOnboardingUrl throws, qrcode is present and url is
        // missing.
        try
        {
          sessionMap.put("qrcode", installerSession.createQrCodeBase64());
          sessionMap.put("url", installerSession.buildOnboardingUrl());
        }
        catch(SecResultException srEx)
        {
          Logger.logException(srEx);
          Logger.logError("Can't get QR Code for server session");
        }
        sessionMap.put("tempOnboardingPass", installerSession.getPassword());
        sessionMap.put("extguid", installerSession.getPairingSecret());
        break;
      }
      case 17:
      {
        InstallerConnection installerConnection = (InstallerConnection)sessionDetails;
        sessionMap.put("newmobilephonenumber", installerConnection.getConnectionId());
        break;
      }
      case 21:
      {
        EidServerSession eidSession = (EidServerSession)sessionDetails;
        sessionMap.put("eidprocessstate", eidSession.getState().toString());
        sessionMap.put("redirecturl", eidSession.getRedirectPath());
        sessionMap.put("errormessage", eidSession.getErrorMessage());

        sessionMap.put("eidrequest", eidSession.getClientContext().toString());
        sessionMap.put("switchedtomobile", Boolean.toString(eidSession.isLocked()));
        break;
      }
      default:
        break;
    }

    // Times are stored twice, as raw numbers and as Date objects, and new Date(long) reads the
    // value as milliseconds since the epoch.
    sessionMap.put("datecreated",
                   new Date(sessionDetails.getCreationTime()));
    sessionMap.put("timecreated",
                   sessionDetails.getCreationTime());
    putActive(sessionDetails.isActive(), sessionMap);

    sessionMap.put("status", sessionDetails.getStatus());
    sessionMap.put("statusstr", sessionDetails.getStatusName());
    sessionMap.put("lastrefreshtime",
                   sessionDetails.getLastAccessTime());
    sessionMap.put("lastrefreshdate",
                   new Date(sessionDetails.getLastAccessTime()));

    sessionMap.put("timeexpiration",
                   sessionDetails.getExpiryTime());
    sessionMap.put("dateexpiration",
                   new Date(sessionDetails.getExpiryTime()));

    // Find country name from connection address
    long countryId = 0;
    // Any lookup failure is logged and leaves countryId at 0.
    try
    {
      countryId = countryWhoIsIPBl.getCountryIdByAddress(
          sessionDetails.getClientAddress(), connection
          );
    }
    catch(Exception ex)
    {
      Logger.logExceptionWithMessage(ex,
                                     "Could not convert connection address to country: " +
                                     ex.getMessage());
    }
    String countryName;
    // Only a positive id is turned into a name; 0 or a negative id gives "somewhere".
    if(countryId > 0)
    {
      countryName = countryBl.getCountryName(countryId, connection);
    }
    else
    {
      countryName = "somewhere";
    }
    sessionMap.put("country", countryName);

    sessionMap.put("hostaddress", sessionDetails.getClientAddress().getHostAddress());

    sessionMap.put("useragent", sessionDetails.getUserAgent());

    // When identifyBrowser returns "unknown", the raw user agent string is shown instead.
    String browserName = HttpMessage.identifyBrowser(sessionDetails.getUserAgent());
    if(browserName.equals("unknown"))
    {
      browserName = sessionDetails.getUserAgent();
    }
    sessionMap.put("browsername", browserName);

    // A session without an auth session gets authsessionid null and no authsession key at all.
    // renderDetails checks for that entry before using it.
    AuthSession authSession = sessionDetails.getAuthSession();
    if(null != authSession)
    {
      sessionMap.put("authsessionid", authSession.getId());
      sessionMap.put("authsession", toAuthSessionMap(null, authSession, true));
    }
    else
    {
      sessionMap.put("authsessionid", null);
    }

    return sessionMap;
  }

  @Override
  public StringBuilder createHtml()
  {
    // Mirrors doGet's dispatch so that the chosen pattern matches the map stored in result.
    if(! isUsingRestDefaults())
    {
      return renderList();
    }

    if(! getPathParam(0).equals("AuthSession"))
    {
      return renderDetails();
    }

    // Under AuthSession, any segment count other than 2 means result holds an id-keyed list from
    // getAllSessions or getSessionsBySecSignId, so both use the list view.
    if(getPathParamCount() != 2)
    {
      return renderAuthList();
    }

    return renderAuthDetails();
  }

  private final StringBuilder renderList()
  {
    return renderMapListView(result, "serversession", true);
  }

  private final StringBuilder renderAuthList()
  {
    return renderMapListView(result, "serverauthsession", true);
  }

  private final StringBuilder renderDetails()
  {
    StringBuilder stringBuilder = getPatternText("pattern/pattern_serversession_details.html");

    Map<String, Object> sessionDetail =
        result;
    Map<String, String> patternTerms =
        toPatternTerms(sessionDetail);
    StringUtil.replaceKeys(stringBuilder, patternTerms);

    // The nested auth session map gets a second replacement pass over the same builder, which
    // fills the auth session placeholders in the pattern.
    if(sessionDetail.get("authsession") != null)
    {
      Map<String, Object> authSession =
          (Map<String, Object>) sessionDetail.get("authsession");
      patternTerms = toPatternTerms(authSession);
      StringUtil.replaceKeys(stringBuilder, patternTerms);
    }

    return stringBuilder;
  }

  private final StringBuilder renderAuthDetails()
  {
    StringBuilder stringBuilder = getPatternText("pattern/pattern_serverauthsession_details.html");

    Map<String, Object> sessionDetail =
        result;
    Map<String, String> patternTerms =
        toPatternTerms(sessionDetail);
    StringUtil.replaceKeys(stringBuilder, patternTerms);

    // The nested server session map gets a second replacement pass over the same builder; the pass
    // is skipped when no server session is linked.
    if(sessionDetail.get("serversession") != null)
    {
      Map<String, Object> serverSession =
          (Map<String, Object>) sessionDetail.get("serversession");
      patternTerms = toPatternTerms(serverSession);
      StringUtil.replaceKeys(stringBuilder, patternTerms);
    }

    return stringBuilder;
  }
}
