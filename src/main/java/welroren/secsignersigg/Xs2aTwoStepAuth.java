/*
 * Implements the REST resource for XS2A two-step authentication. A POST with no path checks an
 * ID's password and returns a signed short-term token tied to a new token session; each later call
 * presents that token, and findTokenSession checks it against the session's nonce, owner and
 * expiry. POSTs on ais-consent or pis-payment build a bilingual confirmation dialog and a
 * long-term token payload, then either reuse a running auth session whose payload matches or start
 * new ones. GET polls the state of the bound session(s) and, at state 3, returns a long-term token
 * built from the bound payload. Results pass through the inherited result map and the
 * authSession/authSessionState fields, so each start or query call must be followed directly by
 * the read of those fields.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ExtPersonData;

public class Xs2aTwoStepAuth extends TwoStepAuthHandler2
{
  /**
   * Declares GET, POST and DELETE as accepted methods, but doDelete rejects every call with
   * methodNotAllowed, so only GET and POST do work.
   */
  @Override
  protected Set<Integer> allowedMethods()
  {
    return methodsGetPostDelete;
  }

  /**
   * Polls the state of the auth session named by the first path segment. The token session found
   * from the short-term token must hold an auth session with exactly this id, otherwise the call
   * fails with 400. Only the first path segment is read; any further segments are ignored.
   */
  @SuppressWarnings("unchecked")
  @Override
  protected void doGet(RequestContext ctx, Connection conn) throws SecResultException
  {
    if (getPathParamCount() == 0)
    {
      throw wrongParameterCount();
    }
    
    // check right
    if (!permissionChecker.hasPermission("welroren.secsignid.rest.xs2a.v1.XS2ATwoStepAuth.getTwoStepAuthenticationState",
        ctx, conn))
    {
      throw new RestException("User '" + permissionChecker.getUserName()
          + "' is not allowed to check state of a two step authentication for XS2A.", 403);
    }

    // find session and authsession by authorization token
    TokenSession ts = findTokenSession(ctx, conn);
    AuthSession qr = ts.getAuthSession();
    if (qr == null)
    {
      throw new RestException("Could not find an authentication session for short term token.", 400);
    }
    // The path segment must be a decimal number; Long.parseLong throws NumberFormatException for
    // anything else, for example "abc".
    long authSessionId = Long.parseLong(getPathParam(0));
    if (qr.getId() != authSessionId)
    {
      throw new RestException("The authentication session is a wrong id according to the session for the short term token.", 400);
    }
    
    // check authsession state
    if(ts.hasAuthSessions())
    {
      // With several auth sessions attached (the joint case built by createPisConsent), the state
      // is taken from checkJointAuthState over all of them, and the result map is rebuilt here by
      // hand.
      authSessionState = ts.checkJointAuthState(conn);
      
      result = new HashMap<String, Object>();
      result.put("authsessionstate", authSessionState);
      result.put("secsignidusername", ts.getLoginName());
    }
    else
    {
      // Single-session case: queryAuthSessionState replaces the whole result map. In both branches
      // the check below reads the inherited authSessionState field, not a value stored in the map.
      result = queryAuthSessionState(authSessionId, ts, ctx, conn);
    }
    
    // state 3: issue the long term token
    if(authSessionState == 3)
    {
      // get long term token and check it
      String longTermToken = JwtUtil.createSignedToken(ts.renewLongTermPayload(true));
      // The long-term token is signed from ts.renewLongTermPayload(true), the payload bound by
      // bindLongTermPayload during the consent POST. This way the issued token carries exactly the
      // claims the user confirmed. Both a failed check and an exception during the check end in a
      // 500.
      try
      {
        if (!JwtUtil.isTokenValid(longTermToken))
        {
          throw new RestException("The generated long term token is not valid.", 500);
        }
      }
      catch (Exception e)
      {
        Logger.error(e, "Generated long term token is not valid.");
        throw new RestException("The generated long term token is not valid: " + e.getMessage(),
            500);
      }
      // The signed token is added to the map alongside the state fields that were filled above.
      result.put("accessToken", longTermToken);
    }
    
    // The token session is ended only for states 3 and 4. For any other state it stays open, so
    // further GETs with the same short-term token keep working.
    if (authSessionState == 3
        || authSessionState == 4)
    {
      ts.end();
    }
  }

  /**
   * <p>
   * Handles these POST actions:
   * </p>
   * <ul>
   * <li>No path: Checks the password and creates a short-term authorization token to start the
   * authentication process.</li>
   * <li><tt>ais-consent</tt>: Start the authentication process to derive consent for AIS
   * functions on a specific resource ID.</li>
   * <li><tt>pis-payment</tt>: Start the authentication process to derive consent to authorize a
   * PIS payment.</li>
   * <li><tt>cancel/[authsession-id]</tt>: Cancels the authentication process.</li>
   * <li><tt>pis-payment/delete</tt>: Start the authentication process to derive consent to
   * delete a PIS payment.</li>
   * </ul>
   * 
   * <p>
   * See parent class.
   * </p>
   * 
   * @param ctx Request and response info
   * @throws RestException When an error occurs during resource access
   */
  @Override
  protected void doPost(RequestContext ctx, Connection conn) throws SQLException,
      ServiceException, SecResultException
  {
    // Dispatches on the number of path segments: 0 is the password step; 1 is ais-consent or
    // pis-payment; 2 starting with cancel is the cancellation; any other 2 must be
    // pis-payment/delete. The cancel test sits in the second condition, so cancel/[id] never
    // reaches the count-2 branch below.
    if (getPathParamCount() == 0)
    {
      // no session path

      // check right
      if (!permissionChecker.hasPermission(
          "welroren.secsignid.rest.xs2a.v1.XS2ATwoStepAuth.AIStwoStepAuthentication", ctx,
          conn)
          && !permissionChecker.hasPermission("welroren.secsignid.rest.xs2a.v1.XS2ATwoStepAuth.PIStwoStepAuthentication", ctx, conn))
      {
        // Reached only when the caller holds neither the AIS right nor the PIS right. Either one
        // is enough to get a short-term token; createAisConsent and createPisConsent each check
        // their own specific right again later.
        throw new RestException("User '" + permissionChecker.getUserName()
            + "' is not allowed to start a two step authentication for XS2A.", 403);
      }

      // prepare result map
      result.put("pwdcorrect", false);

      // get params
      String password = getFirstParamValue(new String[]
      {"password"});
      // The result starts with pwdcorrect false. A missing secsignid is rejected with 400, but an
      // unknown ID, a wrong password or an AuthSessionException only leave pwdcorrect false and
      // add no token.
      String secsignid = getFirstParamValue(new String[]
      {"secsignid"});

      // The null check must come before the normalisation, because toLowerCase would throw on
      // null. A value such as " User1 " becomes "user1", and that form goes into the token claim
      // and the session login name.
      if (secsignid == null)
      {
        throw new RestException("Cannot start two step authentication. Given secSign ID is null",
            400);
      }

      // make sure secsignid is lowercase
      secsignid = secsignid.toLowerCase().trim();

      // verify combination
      SecSignID id = getSecSignId(secsignid, false, ctx, conn);

      if (id != null)
      {
        // validate password
        boolean pwdcorrect = false;
        // The client address and user agent are passed to the password check. If the check throws
        // AuthSessionException, the error is logged and pwdcorrect keeps its false value.
        InetAddress client = getClientAddress();
        try
        {
          pwdcorrect = getMobileAuthService().authenticatePassword(id, password, client, getRequest().getUserAgent(), false,
              true, true, true, null, conn);
        }
        catch (AuthSessionException e)
        {
          Logger.error(e, "Password could not be validated for SecSign ID '" + id.getName() + "' :"
              + e.getMessage() + ".");
        }

        if (pwdcorrect == true)
        {
          // generate a short term token for the two step authentication
          ServerConfig config = ctx.getSettings();
          Logger.info("Generate an OpenID Connect short term token which is valid for "
              + config.getOauthShortTermTokenValiditySeconds() + " seconds.");
          JwtClaims payload = JwtUtil.createToken(getResourcePath(CafTokenEndpoint.class), ctx, 
              config.getOauthShortTermTokenValiditySeconds(), getSessionOrgId());
          // createSession registers a fresh token session for the normalised ID. Its identifier
          // goes into the "sessionid" claim, which findTokenSession uses to find this session
          // again; the session's login name must later match the "secsignid" claim.
          TokenSession ts = (TokenSession) createSession(null, secsignid, 8, false);
          payload.set("secsignid", secsignid);
          payload.set("sessionid", ts.getIdentifier());
          // The payload is bound to the session before it is signed. On later calls
          // findTokenSession requires the session's short-term nonce to equal the token's "nonce"
          // claim and rejects the token otherwise.
          ts.bindShortTermPayload(payload);
          String token = JwtUtil.createSignedToken(payload);

          // double check token before sending it out
          try
          {
            // The freshly signed token is verified again before it is returned; any failure here
            // answers 500 and returns no token.
            if (!JwtUtil.isTokenValid(token))
            {
              throw new RestException("The generated short term token is not valid.", 500);
            }
          }
          catch (Exception e)
          {
            Logger.error(e, "Generated short term token is not valid.");
            throw new RestException(
                "The generated short term token is not valid: " + e.getMessage(), 500);
          }

          // Only reached when the password check succeeded, so pwdcorrect is true whenever
          // authorizationToken is present.
          result.put("pwdcorrect", pwdcorrect);
          result.put("authorizationToken", token);
        }
      }
      else
      {
        // An unknown ID is only logged. The response keeps pwdcorrect false, just as it does for a
        // wrong password.
        Logger.warn("No SecSignID with username '" + secsignid + "' to verify password for request "
            + getFullPath());
      }
    }
    else if (getPathParamCount() == 1 || (getPathParamCount() == 2 && "cancel".equalsIgnoreCase(getPathParam(0))))
    {
      // create an AIS or PIS consent
      if ("ais-consent".equalsIgnoreCase(getPathParam(0)))
      {
        // createAisConsent returns a new map that replaces the result map built so far.
        result = createAisConsent(ctx, conn);
      }
      else if ("pis-payment".equalsIgnoreCase(getPathParam(0)))
      {
        result = createPisConsent(false, ctx, conn);
      }
      else if("cancel".equalsIgnoreCase(getPathParam(0)))
      {
        // check right
        if (!permissionChecker.hasPermission(
            "welroren.secsignid.rest.xs2a.v1.XS2ATwoStepAuth.cancelTwoStepAuthentication", ctx,
            conn))
        {
          throw new RestException("User '" + permissionChecker.getUserName()
              + "' is not allowed to cancel two step authentication for XS2A.", 403);
        }
        
        // find session and authsession by authorization token
        TokenSession ts = findTokenSession(ctx, conn);
        AuthSession qr = ts.getAuthSession();
        if (qr == null)
        {
          throw new RestException("Could not find an authentication session for short term token.", 400);
        }
        // As in doGet, the second segment must parse as a long and must equal the id of the auth
        // session held by the token session; otherwise the call fails with 400.
        long authSessionId = Long.parseLong(getPathParam(1));
        if (qr.getId() != authSessionId)
        {
          throw new RestException("The authentication session is a wrong id according to the session for the short term token.", 400);
        }
        
        // Joint case: each attached auth session is cancelled in turn. The first failure throws
        // 404, which skips the remaining cancels and the ts.end call.
        if(ts.hasAuthSessions())
        {
          for(AuthSession uqr : ts.getAuthSessions())
          {
            try
            {
              getMobileAuthService().cancelAuthSession(uqr.getId(), null, "SecSign ID REST", getOrgId(),
                  conn);
              
            }
            catch (Exception e)
            {
              Logger.error(e);
              throw new RestException("Can't cancel AuthSession " + uqr.getId()
                  + " because it does not exist", 404, e);
            }
          }
          
          result = new HashMap<String, Object>();
          // After all attached sessions are cancelled, the client receives state 6 and the path to
          // redirect to.
          result.put("authsessionstate", 6);
          result.put("sendredirect", "/rest/v2/Login");
          ts.end();
        }
        else
        {
          // cancel authsession
          result = cancelAuthSession(authSessionId, ts, ctx, conn);
        }
        ts.end();
      } 
      else
      {
        throw unknownParameter();
      }
    }
    else if (getPathParamCount() == 2)
    {
      // create an PIS consent
      if ("pis-payment".equalsIgnoreCase(getPathParam(0)) && "delete".equalsIgnoreCase(getPathParam(1)))
      {
        // Same flow as pis-payment; the true flag only makes buildPaymentMessages pick the delete
        // templates.
        result = createPisConsent(true, ctx, conn);
      }
      else
      {
        throw unknownParameter();
      }
    }
    else
    {
      throw wrongParameterCount();
    }
  }

  /**
   * Create an AIS consent. Starts an authentication session for the token session of the short
   * term token or reuses the running one if the token payload matches.
   * 
   * @param ctx
   * @param conn
   * @return Object if successful
   * @throws SQLException
   * @throws RestException
   */
  @SuppressWarnings("unchecked")
  protected Map<String, Object> createAisConsent(RequestContext ctx, Connection conn) throws SQLException, SecResultException
  {
    // check right
    if (!permissionChecker.hasPermission(
        "welroren.secsignid.rest.xs2a.v1.XS2ATwoStepAuth.AIStwoStepAuthentication", ctx,
        conn))
    {
      throw new RestException("User '" + permissionChecker.getUserName()
          + "' is not allowed to continue two step authentication for AIS in XS2A.", 403);
    }

    // find session by authorization token
    TokenSession ts = findTokenSession(ctx, conn);

    // get the consent data as Json object
    verifyAisConsentData();
    // verifyAisConsentData above makes no checks, so missing keys in the body show up only through
    // the JSON getters below.
    JsonObject aisJo = this.getRequest().getJsonBody();
    
    // get tpp name, which is also used as tpp id
    String xs2aTppName = aisJo.getString("tppName");
    String xs2aTppId = aisJo.getString("tppName");
    
    String xs2aResourceId = aisJo.getString("xs2aResourceId");
    
    int accountListSize = 0;
    List<String> accounts;
    try
    {
      // A malformed accounts array becomes a 400. A null list leaves accountListSize at 0.
      accounts = aisJo.getArray("accounts").toStringList();
      if (accounts != null)
      {
        accountListSize = accounts.size();
      }
    }
    catch (JsonParseException e)
    {
      Logger.error(e, "Could not parse the account list from request: " + e.getMessage());
      throw new RestException("Could not parse the account list from request: " + e.getMessage(),
          400);
    }
    
    // The token lifetime is the number of seconds until validUntil, capped by the configured AIS
    // maximum. For example, 172800 s remaining with an 86400 s maximum gives 86400. A remaining
    // time of 0 or less is rejected with 400 before the cap is applied.
    long maxExpiresIn = ctx.getSettings().getOauthLongTermAisTokenValiditySeconds();
    long expiresIn;

    String tmpValidUntil = aisJo.getString("validUntil");
    Date validUntil;
    try
    {
      // parseDate comes from the parent class; an unparsable date becomes a 400 that includes the
      // parse message.
      validUntil = parseDate(tmpValidUntil);
    }
    catch (ParseException e)
    {
      throw new RestException("Could not parse validUntil date from request: " + e.getMessage(),
          400);
    }
    
    expiresIn = JwtUtil.remainingSeconds(validUntil);
    if(expiresIn < 1)
    {
      throw new RestException("The date validUntil lies in the past: " + tmpValidUntil, 400);
    }
    
    expiresIn = Math.min(expiresIn, maxExpiresIn);

    // generate an OpenID Connect token which is valid for the given amount of time
    JwtClaims payload = JwtUtil.createToken(getFullPath(), ctx, 
        expiresIn, getSessionOrgId());
    
    // domain specific token claims for a AIS consent
    payload.set("secsignid", ts.getLoginName());
    payload.set("xs2aGrantType", "AIS");
    payload.set("xs2aResourceId", xs2aResourceId);
    payload.set("accounts", accounts);
    
    // personId is looked up from the login name and may be null when no person data exists. It is
    // one of the claims compared later when a running session is reused.
    payload.set("personId", getPersonId(ts.getLoginName(), ctx, conn));
    
    AuthMessage dialogs = new AuthMessage();
    {
      // build message texts with placeholders
      Map<String, String> pl = new HashMap<String, String>();
      // put tpp/psp name into confirmation dialog
      pl.put("%tppname%", xs2aTppName);
      
      // A list made of a single "all-accounts" entry gets its own body text with no rows. Any
      // other list, including one with a single real account, shows one row per account with an
      // empty left cell.
      if(accountListSize == 1 && "all-accounts".equals(accounts.get(0)))
      {
        // finally add to dialog
        dialogs.putEntry(LanguageDao.getLanguageId("en"), translate("50012238", pl, "en", false),
            translate("50012239", pl, "en", false));
        dialogs.putEntry(LanguageDao.getLanguageId("de"), translate("50012238", pl, "de", false),
            translate("50012239", pl, "de", false));
      }
      else
      {
        List<String[]> argentsList = new ArrayList<String[]>();
        for(String accountNumber : accounts)
        {
          // no left column and account number as right column
          String tmpNo[] = new String[] {
              "",
              accountNumber
          }; 
          argentsList.add(tmpNo);
        }
        
        // finally add to dialog
        dialogs.putEntry(LanguageDao.getLanguageId("en"), translate("50012238", pl, "en", false),
            translate("50012240", pl, "en", false), argentsList);
        dialogs.putEntry(LanguageDao.getLanguageId("de"), translate("50012238", pl, "de", false),
            translate("50012240", pl, "de", false), argentsList);
      }
    }

    // create result object
    Map<String, Object> resultObj = new HashMap<String, Object>();

    // When a short term token already exists and has one running auth session then check if the
    // payload matches. If the payload matches reuse the auth session. Otherwise suspend it.
    if (ts.getAuthSession() != null)
    {
      AuthSession existingQR = ts.getAuthSession();

      // Only the inherited authSessionState field is used after this call; the map that
      // queryAuthSessionState returns is discarded. Reuse is allowed only in states 1 and 7; any
      // other state is a 400 and leaves the session in place.
      queryAuthSessionState(existingQR.getId(), ts, ctx, conn);
      if (authSessionState != 1
          && authSessionState != 7)
      {
        throw new RestException("Authentication session inside serversession has state '"
            + authSessionState + "'", 400);
      }
      // Reads the payload bound during the earlier consent call, passing false where doGet passes
      // true. If no payload is bound, cleanUpSession cancels the auth session(s) and ends the
      // token session before the 400.
      JwtClaims existingPayload = ts.renewLongTermPayload(false);
      if (existingPayload == null)
      {
        // no payload bound, give up
        cleanUpSession(ts, ctx, conn);

        throw new RestException(
            "Found authentication session in serversession but payload for long term token is null. The authentication session will be suspended/canceled.",
            400);
      }

      // compare ignoring issued at and expiry dates
      if (existingPayload.matches(payload, new String[]
      {"aud", "iss", "secsignid", "xs2aGrantType", "xs2aResourceId", "accounts", "personId"}))
      {
        // token matches, reuse the authentication session
        Logger.info("Found matching token payload in existing serversession with pending/fetched authentication session '"
            + existingQR.getId() + "'. Will use authentication session for AIS consent.");
      }
      else
      {
        // token does not match, suspend existing authentication session
        cleanUpSession(ts, ctx, conn);

        throw new RestException(
            "Found a none matching payload in serversession. The authentication session will be suspended/canceled.",
            400);
      }

      // send info to client
      addAuthSession(
          resultObj, 
          ts.getAuthSession());
    }
    // there is a short term token but no running auth session, create one
    else
    {
      // create auth session
      resultObj = startAuthSession(
          ts.getLoginName(), 
          xs2aTppName, xs2aTppId, false, true, dialogs, 0, null, ctx, conn);
      
      // The inherited authSession field is read right after startAuthSession. If it is non-null,
      // the session is attached, the payload bound and the TPP name recorded, in that order. If it
      // is null and the map holds an "exception" entry, that map is returned as the result; if it
      // is null without one, the call fails with 500.
      if (authSession != null)
      {
        ts.setAuthSession(authSession);
        
        // invalidate old payload and bind new one to token session
        try
        {
          // Any failure while binding the payload is rethrown as a 500 that carries the original
          // message and cause.
          ts.bindLongTermPayload(payload);
        }
        catch (Exception e)
        {
          throw new RestException(e.getMessage(), 500, e);
        }
        
        bindTppToSession(
            xs2aTppName, 
            ts, ctx, conn);
      }
      else
      {
        if(resultObj.get("exception") == null)
        {
          throw new RestException("Could not create an authentication session for PIS transaction for PSD2/XS2A context.", 500);
        }
      }
    }

    return resultObj;
  }

  /**
   * Starts or reuses the auth session for a PIS consent; delete only switches the dialog
   * templates. The steps are: permission check, token session, parse the body and hash the payment
   * data, an optional joint power-of-attorney lookup, the payload, and then either reuse (state 1
   * or 7 with a matching payload) or creation of one or more auth sessions.
   */
  protected Map<String, Object> createPisConsent(boolean delete, RequestContext ctx, Connection conn)
      throws SQLException, SecResultException
  {
    // check right
    if (!permissionChecker.hasPermission(
        "welroren.secsignid.rest.xs2a.v1.XS2ATwoStepAuth.PIStwoStepAuthentication", ctx,
        conn))
    {
      throw new RestException("User '" + permissionChecker.getUserName()
          + "' is not allowed to continue two step authentication for PIS in XS2A.", 403);
    }
    
    // find session by authorization token
    TokenSession ts = findTokenSession(ctx, conn);

    // get the consent data as Json object
    verifyPisConsentData();
    JsonObject pisJo = this.getRequest().getJsonBody();
    
    // get tpp name, which is also used as tpp id
    String xs2aTppName = pisJo.getString("tppName");
    String xs2aTppId = pisJo.getString("tppName");
    
    String xs2aResourceId = pisJo.getString("xs2aResourceId");
    
    PisRequest pisRequest;
    AuthMessage dialogs;
    String paymentDetailHash;
    // Every exception inside this block becomes a 400. This includes a missing paymentDetails
    // object, a non-numeric amount, and the RestExceptions that buildPaymentMessages throws for
    // bad payment items.
    try
    {
      Map<String, Object> paymentDetailsMap = pisJo.getObject("paymentDetails").toMap();
      Map<String, Object> schedulingInformationMap = null;
      if(pisJo.hasKey("schedulingInformation"))
      {
        schedulingInformationMap = pisJo.getObject("schedulingInformation").toMap();
      }
      pisRequest = new PisRequest(xs2aTppName, paymentDetailsMap, schedulingInformationMap);
      dialogs = buildPaymentMessages(pisRequest, delete);
      
      // The hash input holds paymentDetails, plus schedulingInformation only when the body
      // contains it, so the same payment with or without a schedule hashes differently.
      Map<String, Object> tmpPaymentDetails = new HashMap<String, Object>();
      tmpPaymentDetails.put("paymentDetails", paymentDetailsMap);
      if(schedulingInformationMap != null)
      {
        tmpPaymentDetails.put("schedulingInformation", schedulingInformationMap);
      }
      
      // This format is handed to the serializer for "amount" fields. The pattern #0.000 with a '.'
      // separator turns 12.5 into "12.500" and 0.1 into "0.100", whatever the default locale.
      DecimalFormatSymbols dfs = new DecimalFormatSymbols();
      dfs.setDecimalSeparator('.');
      final Map<String, DecimalFormat> numberFormats = new HashMap<String, DecimalFormat>();
      numberFormats.put("amount", new DecimalFormat("#0.000", dfs));
      String tmpPaymentDetailsJson = Json.toJson(tmpPaymentDetails, numberFormats);
      
      Sha256Digest halgf = new Sha256Digest();
      halgf.update(tmpPaymentDetailsJson.getBytes(StandardCharsets.UTF_8));
      // The digest is lowercase hex of SHA-256 over the UTF-8 JSON, 64 characters long. It becomes
      // the paymentDetailHash claim, so any change to the payment data prevents a running session
      // from being reused.
      paymentDetailHash = HexUtil.toHex(halgf.doFinal()).toLowerCase();
    }
    catch (Exception e)
    {
      Logger.error(e, "Could not parse the payment details or scheduling information from request: " + e.getMessage());
      throw new RestException("Could not parse the payment details or scheduling information request: " + e.getMessage(),
          400);
    }
    
    ServerConfig config = ctx.getSettings();
    
    boolean isJointPoa = false;
    List<SecSignID> relatedSecSignIds = null;
    String personId = getPersonId(ts.getLoginName(), ctx, conn);
    String dispoAccountIsoCodeString = pisRequest.getRemitterAccountNumber();
    // The joint power-of-attorney lookup runs only when the API host is configured. Without it,
    // only a warning is logged and the payment is handled as a single-holder consent.
    if(config.getXs2aPisWmPortalApiHost() != null)
    {
      try
      {
        String jointPoaRequestUrl = config.getXs2aPisWmPortalApiHost();
        if(!jointPoaRequestUrl.startsWith("https://"))
        {
          jointPoaRequestUrl = "https://" + jointPoaRequestUrl;
        }
        jointPoaRequestUrl = StringUtil.appendIfMissing(jointPoaRequestUrl, "/")
            + "public/api/psd2/v1/powerOfAttorneyUsers";
        jointPoaRequestUrl += "?personId=" + URLEncoder.encode(String.valueOf(personId), "UTF-8")
            + "&accountNumber="
            + URLEncoder.encode(String.valueOf(dispoAccountIsoCodeString), "UTF-8");
        
        String keycloakUser = config.getXs2aPisWmPortalKeycloakUser();
        String keycloakPass = config.getXs2aPisWmPortalKeycloakPassword();
        String keycloakClientId = config.getXs2aPisWmPortalKeycloakClientId();
        
        // All three credentials for the password-grant token must be configured; if any is missing
        // the call fails with 500 before any request is sent.
        if(keycloakUser == null 
            || keycloakPass == null
            || keycloakClientId == null)
        {
          throw new RestException("Could not get Keycloak accesstoken for PIS transaction for PSD2/XS2A context"
              + " because the properties are not set: x2sa.pis.wmportal.api.keycloak.user, x2sa.pis.wmportal.api.keycloak.password, x2sa.pis.wmportal.api.keycloak.clientid", 500);
        }
        
        OAuthClient keycloakClient = new OAuthClient(ctx);
        // A password-grant access token is requested first and then used as the bearer token for
        // the power-of-attorney endpoint.
        String keycloakToken = keycloakClient.requestPasswordToken(keycloakUser, keycloakPass, null, keycloakClientId);
        JsonObject jointPoaResponse = keycloakClient.callRestEndpoint(jointPoaRequestUrl, null, keycloakToken, null);
        // The response must contain both the jointPoa and the paymentIsAllowed keys; if either is
        // missing the call fails with 500.
        if(!jointPoaResponse.hasKey("jointPoa")
            || !jointPoaResponse.hasKey("paymentIsAllowed"))
        {
          Logger.error("Result from WM-Portal API Endpoint does not contain jointPoa and paymentIsAllowed key: " + jointPoaResponse);
          throw new RestException("Could not query WM Portal api for PIS transaction for PSD2/XS2A context.", 500);
        }
        
        // abort if the payment is not allowed
        boolean paymentIsAllowed = ((Boolean) jointPoaResponse.getRawValue("paymentIsAllowed")).booleanValue(); 
        // A payment that is not allowed is rejected with 400. The RestException catch below
        // rethrows it unchanged, so the 400 status is kept.
        if(!paymentIsAllowed)
        {
          throw new RestException("Payment is not allowed (Info-Vollmacht). PersonId " + personId + " is not allowed to initiate a payment.", 400);
        }
        
        isJointPoa = ((Boolean) jointPoaResponse.getRawValue("jointPoa")).booleanValue(); 
        // In the joint case every entry of poaUsers is read as a person id and mapped to IDs by
        // findSecSignIds. A missing poaUsers key is a 500.
        if(isJointPoa)
        {
          List<String> relatedPersonIds = new LinkedList<String>();
          if(jointPoaResponse.hasKey("poaUsers"))
          {
            JsonArray poaUsers = jointPoaResponse.getArray("poaUsers");
            String poaInfoString = "This is a JointPOA with the following additional person ids: ";
            for(int i=0; i<poaUsers.size(); i++)
            {
              String tmpPersonId = poaUsers.getValue(i).getString();
              relatedPersonIds.add(tmpPersonId);
            
              poaInfoString += tmpPersonId + " ";
            }
          
            Logger.debug(poaInfoString);
          
            relatedSecSignIds = findSecSignIds(relatedPersonIds, ctx, conn);
          }
          else
          {
            Logger.error("Result from WM-Portal API Endpoint does not contain poaUsers key: " + jointPoaResponse);
            throw new RestException("Could not query joint poa exists api for PIS transaction for PSD2/XS2A context because it's missing the poaUsers.", 500);
          }
        }
      }
      catch(RestException e)
      {
        // RestExceptions pass through with their own status. Any other failure, such as a
        // non-boolean flag that fails the Boolean cast or a failed HTTP call, becomes a generic
        // 500.
        throw e;
      }
      catch(Exception e)
      {
        Logger.error(e);
        throw new RestException("Could not query joint poa exists api for PIS transaction for PSD2/XS2A context.", 500);
      }
    }
    else
    {
      Logger.warn("xs2a.pis.wmportal.api.host property not set! Can't check if this is a joint poa.");
    }

    // generate an OpenID Connect token which is valid for the given amount of time
    JwtClaims payload = JwtUtil.createToken(getResourcePath(CafTokenEndpoint.class), ctx, 
        config.getOauthLongTermPisTokenValiditySeconds(), getSessionOrgId());
    
    // domain specific token claims for a PIS consent
    payload.set("secsignid", ts.getLoginName());
    // The PIS payload uses the long-term PIS validity, and paymentDetailHash ties the token to the
    // exact payment data that was hashed above.
    payload.set("xs2aGrantType", "PIS");
    payload.set("xs2aResourceId", xs2aResourceId);
    
    // This is a second lookup with the same arguments as the personId read above.
    payload.set("personId", getPersonId(ts.getLoginName(), ctx, conn));
    
    payload.set("paymentDetailHash", paymentDetailHash);

    // create result object
    Map<String, Object> resultObj = new HashMap<String, Object>();

    // When a short term token already exists and has one running auth session then check if the
    // payload matches. If the payload matches reuse the auth session. Otherwise suspend it.
    if (ts.getAuthSession() != null)
    {
      AuthSession existingQR = ts.getAuthSession();
     
      // For joint sessions the state comes from checkJointAuthState over all attached sessions;
      // for a single session it comes from queryAuthSessionState. Both paths leave the value in
      // authSessionState.
      if(isJointPoa)
      {
        authSessionState = ts.checkJointAuthState(conn);
        
        result = new HashMap<String, Object>();
        result.put("authsessionstate", authSessionState);
        result.put("secsignidusername", ts.getLoginName());
      }
      else
      {
        queryAuthSessionState(existingQR.getId(), ts, ctx, conn);
      }
      
      // The same reuse rule as for AIS applies: only states 1 and 7 may continue; any other state
      // is a 400 and triggers no cleanup.
      if (authSessionState != 1
          && authSessionState != 7)
      {
        throw new RestException("Authentication session inside serversession has state '"
            + authSessionState + "'", 400);
      }
      
      // Do the payload comparison
      JwtClaims existingPayload = ts.renewLongTermPayload(false);
      // A missing or mismatching bound payload triggers cleanUpSession and a 400, so the client
      // must start over with a new short-term token.
      if (existingPayload == null)
      {
        // no payload bound, give up
        cleanUpSession(ts, ctx, conn);

        throw new RestException(
            "Found authentication session in serversession but payload for long term token is null. The authentication session will be suspended/canceled.",
            400);
      }

      // compare ignoring issued at and expiry dates
      if (existingPayload.matches(payload, new String[]
      {"aud", "iss", "secsignid", "xs2aGrantType", "xs2aResourceId", "personId", "paymentDetailHash"}))
      {
        // token matches, reuse the authentication session
        Logger.info("Found matching token payload in existing serversession with pending/fetched authentication session '"
            + existingQR.getId() + "'. Will use authentication session for PIS consent.");
      }
      else
      {
        // token does not match, suspend existing authentication session
        cleanUpSession(ts, ctx, conn);

        throw new RestException(
            "Found a none matching payload in serversession. The authentication session will be suspended/canceled.",
            400);
      }

      // send info to client
      addAuthSession(resultObj, ts.getAuthSession());
    }
    // there is a short term token but no running auth session, create one
    else
    {
      // These flags, the dialogs and the null list are passed to every startAuthSession call
      // below, so co-holders see the same confirmation text as the caller.
      boolean useOtp = false;
      boolean usePn = true;
      List skipule = null;
      
      if(isJointPoa)
      {
        List sessions = new LinkedList();
        // create an auth session for every related SecSign ID
        
        // first remove inactive SecSign IDs and those which already have an open transaction
        List<SecSignID> toBeRemoved = new LinkedList<SecSignID>();
        // Filters the related IDs before starting anything. An ID with no pending-session lookup
        // result is logged with its user status and dropped, and an ID with an open session is
        // dropped. If the lookup throws, the error is logged and the ID is kept.
        for(SecSignID tmpSecSignID : relatedSecSignIds)
        {
          try
          {
            SessionLookupResult sessionLookupResult = getMobileAuthService().getPendingSession(tmpSecSignID.getName(), getSessionOrgId(),
                conn);
            if (sessionLookupResult == null)
            {
              int userStatus = getMobileAuthService().getUserStatusType(tmpSecSignID,
                  conn);
              
              Logger.warn("The SecSign ID " + tmpSecSignID.getName() + " is not active but has userstatus " + userStatus + ". Will skip this user as he can't confirm the transaction.");
              toBeRemoved.add(tmpSecSignID);
            }
            else
            {
              // if there is an open transaction for this SecSign ID, we will not create a new
              // transaction
              if (AuthSession.isOpen(sessionLookupResult.getSession()))
              {
                Logger.warn("There is already an open session for SecSign ID " + tmpSecSignID.getName()
                    + " for Service '" + sessionLookupResult.getSession().getServiceName() + "' created on "
                    + sessionLookupResult.getSession().getCreationDate()
                    + ". Will skip this user to prevent frozen state");
                toBeRemoved.add(tmpSecSignID);
              }
            }
          }
          catch (Exception e)
          {
            Logger.error(e);
            Logger.warn("Can't check for open session for SecSign ID " + tmpSecSignID.getName());
          }
        }
        // removeAll returns true only when at least one ID was actually removed, so nothing is
        // logged when the list is unchanged.
        if (relatedSecSignIds.removeAll(toBeRemoved))
        {
          Logger.debug("Removed " + toBeRemoved.size()
              + " SecSign IDs because they already had an open session or are locked");
        }
        
        // Fails with 500 before any session is started when no related ID is left after filtering.
        if(relatedSecSignIds.isEmpty())
        {
          throw new RestException("There are no further SecSign ID available for authorization. The process is canceled.", 500);
        }
        
        // One session is started per remaining related ID, and the authSession field is read right
        // after each call. A failure that carries an exception is logged, with its own message for
        // code 2000006, and that ID is skipped. A failure without an exception throws 500,
        // possibly after earlier sessions were already started.
        for(SecSignID tmpSecSignId : relatedSecSignIds)
        {
          Map<String, Object> tmpSessionMap = startAuthSession(
              tmpSecSignId.getName(), 
              xs2aTppName, xs2aTppId, useOtp, usePn, dialogs, 0, skipule, ctx, conn);
          
          if(this.authSession != null)
          {
            sessions.add(this.authSession);
          }
          else
          {
            if(tmpSessionMap.get("exception") == null)
            {
              throw new RestException("Could not create an authentication session for PIS transaction for PSD2/XS2A context.", 500);
            }
            
            if(tmpSessionMap.get("exception") instanceof RestException)
            {
              if(((RestException) tmpSessionMap.get("exception")).getCode() == 2000006)
              {
                Logger.warn("Could not create session for SecSign ID " + tmpSecSignId.getName() + " because it already has a session open. User is frozen");
              }
              else
              {
                Logger.warn("Could not create session for SecSign ID " + tmpSecSignId.getName() + " because an error happened with statuscode " + ((RestException) tmpSessionMap.get("exception")).getCode());
              }
            }
            else
            {
              Logger.error("Could not create session for SecSign ID " + tmpSecSignId.getName() + " because an error happened");
              Logger.error((Throwable) tmpSessionMap.get("exception"));
            }
          }
        }
        
        // create the auth session for the own SecSign ID as first entry
        Map<String, Object> tmpSessionMap = startAuthSession(
            ts.getLoginName(),
            xs2aTppName, xs2aTppId, useOtp, usePn, dialogs, 0, skipule, ctx, conn);
        // The caller's own session is started last but inserted at index 0. For example,
        // co-holders A and B give [A, B], and the caller's session O then gives [O, A, B]. The
        // returned map is the one from this call; if this start fails with an exception, the list
        // holds only the co-holders' sessions.
        resultObj = tmpSessionMap;
        
        if(authSession != null)
        {
          sessions.add(0, authSession);
        }
        else
        {
          if(tmpSessionMap.get("exception") == null)
          {
            throw new RestException("Could not create an authentication session for PIS transaction for PSD2/XS2A context.", 500);
          }
          
          if(tmpSessionMap.get("exception") instanceof RestException)
          {
            if(((RestException) tmpSessionMap.get("exception")).getCode() == 2000006)
            {
              Logger.warn("Could not create session for SecSign ID " + ts.getLoginName() + " because it already has a session open. User is frozen");
            }
            else
            {
              Logger.warn("Could not create session for SecSign ID " + ts.getLoginName() + " because an error happened with statuscode " + ((RestException) tmpSessionMap.get("exception")).getCode());
            }
          }
          else
          {
            Logger.error("Could not create session for SecSign ID " + ts.getLoginName() + " because an error happened");
            Logger.error((Throwable) tmpSessionMap.get("exception"));
          }
        }
        
        // The whole list is attached, then the payload is bound and the TPP name recorded, in the
        // same order as in the single-session path.
        ts.setAuthSessions(sessions);
        
        // invalidate old payload and bind new one to token session
        try
        {
          ts.bindLongTermPayload(payload);
        }
        catch (Exception e)
        {
          throw new RestException(e.getMessage(), 500, e);
        }
        
        bindTppToSession(
            xs2aTppName, 
            ts, ctx, conn);
        
        Logger.debug("Created " + sessions.size() + " AuthSessions for JointPOA.");
      }
      else
      {
        // create auth session
        resultObj = startAuthSession(
            ts.getLoginName(), 
            xs2aTppName, xs2aTppId, useOtp, usePn, dialogs, 0, skipule, ctx, conn);
        
        // The non-joint path follows the same pattern as createAisConsent: attach the session,
        // bind the payload, record the TPP name; a null session without an "exception" entry is a
        // 500.
        if (authSession != null)
        {
          ts.setAuthSession(authSession);
          
          // invalidate old payload and bind new one to token session
          try
          {
            ts.bindLongTermPayload(payload);
          }
          catch (Exception e)
          {
            throw new RestException(e.getMessage(), 500, e);
          }
          
          bindTppToSession(
              xs2aTppName, 
              ts, ctx, conn);
        }
        else
        {
          if(resultObj.get("exception") == null)
          {
            throw new RestException("Could not create an authentication session for PIS transaction for PSD2/XS2A context.", 500);
          }
        }
      }
    }
    
    return resultObj;
  }

  /**
   * <p>
   * Deleting is not supported.
   * </p>
   * 
   * <p>
   * See parent class.
   * </p>
   * 
   * @param ctx Request and response info
   * @throws RestException Always
   */
  @Override
  protected void doDelete(RequestContext ctx, Connection conn) throws SecResultException
  {
    throw methodNotAllowed();
  }

  /**
   * Reads external person data for the ID in the session's organisation, using the fixed argument
   * 14L. A missing record or null content yields null rather than an error, and a BoException
   * becomes a 500.
   */
  private final String getPersonId(String secsignId, RequestContext ctx, Connection conn) throws SQLException, SecResultException
  {
    SecSignIdBL dao = new SecSignIdBL(ctx, getIdentityProvider());
    try
    {
      ExtPersonData epd = dao.getExtPersonDataForSecSignId(secsignId, getSessionOrgId(),
          14L, conn);
      
      if(epd == null || epd.getContent() == null)
      {
        return null;
      }
      return epd.getContent();
    }
    catch (BoException e)
    {
      Logger.error(e);
      throw new RestException("Could not get the requested personId: " + e.getMessage(), 500);
    }
  }

  /**
   * Maps person ids to IDs, keeping a match only when exactly one ID belongs to that person. For
   * example, ids p1, p2 and p3 with 1, 0 and 2 matches return only p1's ID; the other two are
   * logged. Any exception, or an empty final list, is a 500.
   */
  private final List<SecSignID> findSecSignIds(List<String> personIds, RequestContext ctx,
      Connection conn) throws SecResultException
  {
    SecSignIdBL dao = new SecSignIdBL(ctx, getIdentityProvider());
    List<SecSignID> result = new LinkedList<SecSignID>();
    try
    {
      for(String personId : personIds)
      {
        SecSignID[] secsignids = dao.getSecSignIdsForExtPersonId(personId, getSessionOrgId(), conn);
        
        if(secsignids != null && secsignids.length == 1)
        {
          result.add(secsignids[0]);
        }
        else
        {
          Logger.warn("Can't find SecSign ID for ExtPersonID " + personId);
        }
      }
    }
    catch (Exception e)
    {
      Logger.error(e);
      throw new RestException("Could not get the requested secsignid: " + e.getMessage(), 500);
    }
    if(result.isEmpty())
    {
      throw new RestException("No SecSign IDs could be found for the PersonIds", 500);
    }
    return result;
  }
  
  /**
   * Tries to find an active token session using the authorization token from the HTTP authorization header.
   * Throws a {@link RestException} if something is wrong with the short term token.
   * 
   * It can handle both bearer (auth) token as well as the
   * JWT as parameter. If both are set the bearer token is used. 
   * 
   * @param ctx
   * @return an active TokenSession
   * @throws RestException
   */
  private final TokenSession findTokenSession(RequestContext ctx,
      Connection conn) throws SecResultException
  {
    // get the short term token either from authorization header ....
    String authorization[] = getRequest().getHeaderValues("Authorization");
    // Without any Authorization header the call fails with 400, even when the token is sent as a
    // parameter.
    if (null == authorization)
    {
      throw new RestException("Cannot start two step authentication. No authorization headers in request.", 400);
    }
    
    String authorizationToken = null;
    // The first header value that starts with "Bearer" wins, and substring(7) drops "Bearer " plus
    // any surrounding spaces, so "Bearer abc.def" yields "abc.def".
    for(String s : authorization)
    {
      if(s.startsWith("Bearer"))
      {
        Logger.debug("Found bearer token in 'Authorization' header.");
        authorizationToken = s.substring(7).trim();
        break;
      }
    }

    // ... or as parameter
    if (authorizationToken == null)
    {
      // The parameter is read only when no Bearer header was found, so a header token always takes
      // precedence.
      authorizationToken = getFirstParamValue(new String[]
        {"authorizationToken"});
    }

    // check if we have it
    if (authorizationToken == null)
    {
      throw new RestException("No short term token suplied. Neither as bearer token in 'Authorization' header nor as parameter.", 400);
    }

    // get related server session (for making sure this is the right user)
    Logger.info("Verify short term token and get server session.");
    JwtParser jwt;
    try
    {
      // A token that cannot be parsed fails with 401 before its signature is even checked.
      jwt = new JwtParser(authorizationToken);
    }
    catch (ParseException e)
    {
      Logger.error(e, "Cannot parse the short term token: " + e.getMessage());
      throw new RestException("The short term token is not parsable: " + e.getMessage(), 401);
    }
    try
    {
      // The session referenced by a token that fails verification is cleaned up before rejecting
      // it, but only when the token's nonce matches the nonce bound to that session.
      if (!JwtUtil.verifyToken(jwt))
      {
        Logger.error("The short term token is not valid.");
        // clean up the session referenced by the invalid token ...
        ServerSession invalidSession = findSession(jwt.getClaim("sessionid"), true);
        String invalidNonce = jwt.getClaim("nonce");
        if (invalidSession instanceof TokenSession && invalidNonce != null
            && invalidNonce.equals(((TokenSession) invalidSession).getShortTermNonce()))
        {
          cleanUpSession(invalidSession, ctx, conn);
        }
        
        // ... then throw because its not valid
        throw new RestException("The short term token is not valid", 401);
      }
    }
    catch (ParseException e)
    {
      Logger.error(e, "Cannot verify the short term token: " + e.getMessage());
      throw new RestException("The short term token is not valid: " + e.getMessage(), 401);
    }

    // get related server session
    ServerSession bs = findSession(
        jwt.getClaim("sessionid"),
        true);
    // The "sessionid" claim set during the password POST names the session. An unknown id is a 401
    // and triggers no cleanup.
    if (bs == null)
    {
      Logger.error("No SecSign ID Session could be found for short term token: "
          + jwt.getClaimsString());
      throw new RestException("No SecSign ID Session could be found for short term token.", 401);
    }

    // only token session is allowed for this service
    if (!(bs instanceof TokenSession))
    {
      // A session of any other type is cleaned up and rejected, so a token pointing at it cannot
      // be used for these endpoints.
      cleanUpSession(bs, ctx, conn);
      throw new RestException("The SecSign ID Session is of type '"
          + bs.getClass().getName() + "' which cannot be used for XS2A authentication.", 401);
    }

    // must be active
    if (!bs.isActive())
    {
      // Unlike the checks that follow, an inactive session is rejected with 401 without being
      // cleaned up.
      throw new RestException("The SecSign ID Session is not active. Status is '" + bs.getStatus()
          + "'.", 401);
    }

    // check username
    TokenSession ts = (TokenSession) bs;
    // The comparison ignores case, so "User1" in the claim matches the login "user1". A missing
    // claim compares as unequal and leads to cleanup and a 401.
    if (!ts.getLoginName().equalsIgnoreCase(jwt.getClaim("secsignid")))
    {
      Logger.error("SecSign ID Session belongs to SecSign ID ' " + ts.getLoginName()
          + "' but short term token belongs to '" + jwt.getClaim("secsignid") + "'.");
      cleanUpSession(bs, ctx, conn);
      throw new RestException("SecSign ID Session belongs to another user than short term token.", 401);
    }

    // check if nonce and payload are same
    if (ts.getShortTermNonce() == null)
    {
      Logger.error("SecSign ID Session has no nonce (" + ts.getShortTermNonce()
          + ") than short term token: "
          + jwt.getClaim("nonce"));
      cleanUpSession(bs, ctx, conn);
      throw new RestException("SecSign ID Session has no nonce.", 401);
    }
    // The session's stored nonce must equal the token's nonce claim exactly; a token from an older
    // binding is rejected and the session is cleaned up.
    if (!ts.getShortTermNonce().equals(jwt.getClaim("nonce")))
    {
      Logger.error("SecSign ID Session has a different nonce ("
          + ts.getShortTermNonce() + ") than short term token: " + jwt.getClaim("nonce"));
      cleanUpSession(bs, ctx, conn);
      throw new RestException("SecSign ID Session has different nounce than short term token.", 401);
    }

    // check server session expiration date
    Date exp = new Date(ts.getExpiration() * 1000L);
    // The expiration is stored in seconds and multiplied by 1000 for Date; for example, 1000
    // becomes 1,000,000 ms. A time that has already passed leads to cleanup and a 401.
    if (exp.before(new Date()))
    {
      Logger.error("SecSign ID Session contained short term token is expired (" + exp + ").");
      cleanUpSession(bs, ctx, conn);
      throw new RestException("Short term token in session is expired.", 401);
    }
    
    return ts;
  }
  
  /**
   * Cancels the attached auth session or sessions and ends the server session. A cancel error is
   * only logged, and session.end runs in finally in either branch. In the loop, the first failing
   * cancel skips the remaining ones. A null session, or one without any auth session, is left
   * untouched and is not ended.
   */
  private final void cleanUpSession(ServerSession session, RequestContext ctx, Connection conn)
  {
    if(session instanceof TokenSession && ((TokenSession) session).hasAuthSessions())
    {
      try
      {
        String remoteAddress = "SecSign ID REST XS2ATwoStepAuth";
        for(AuthSession uqr : ((TokenSession) session).getAuthSessions())
        {
          getMobileAuthService().cancelSession(uqr.getId(), null, remoteAddress, getOrgId(),
              conn);
        }
      }
      catch (Exception e)
      {
        Logger.error(e);
      }
      finally
      {
        session.end();
      }
    }
    else if (session != null && session.getAuthSession() != null)
    {
      long authSessionId = session.getAuthSession().getId();
      
      try
      {
        String remoteAddress = "SecSign ID REST XS2ATwoStepAuth";
        getMobileAuthService().cancelSession(authSessionId, null, remoteAddress, getOrgId(),
            conn);
      }
      catch (Exception e)
      {
        Logger.error(e);
      }
      finally
      {
        session.end();
      }
    }
  }
  
  private final void verifyAisConsentData() throws SecResultException
  {
    Logger.info("Verification of AIS consent data is turned off.");
  }
  
  private final void verifyPisConsentData() throws SecResultException
  {
    Logger.info("Verification of PIS consent data is turned off.");
  }
  
  /**
   * Builds the English and German confirmation texts for a PIS request. The title depends only on
   * delete. The body depends on the payment count, the CROSS_BORDER service type, ONCE scheduling,
   * whether the first beneficiary has a BIC, and delete. Rows and placeholders such as %amount-en%
   * are filled from the request.
   */
  private final AuthMessage buildPaymentMessages(PisRequest pisRequest, boolean delete) throws SecResultException
  { 
    // create ConfirmationDialog Object
    AuthMessage dialogs = new AuthMessage();
    
    String templateCode = "50012241";
    if(delete)
    {
      templateCode = "79000010";
    }
    
    // execution date
    String additionalMessage = "50012260";
    
    // decimal format
    NumberFormat numberFormatEn = NumberFormat.getInstance(Locale.ENGLISH);
    // Both formats show exactly two decimals and at least one integer digit: 1234.5 becomes
    // "1,234.50" in English and "1.234,50" in German, and 3 becomes "3.00" and "3,00".
    numberFormatEn.setMinimumIntegerDigits(1);
    numberFormatEn.setMaximumFractionDigits(2);
    numberFormatEn.setMinimumFractionDigits(2);
    NumberFormat numberFormatDe = NumberFormat.getInstance(Locale.GERMAN);
    numberFormatDe.setMinimumIntegerDigits(1);
    numberFormatDe.setMaximumFractionDigits(2);
    numberFormatDe.setMinimumFractionDigits(2);
    
    // language
    int lan1 = LanguageDao.getLanguageId("en");
    int lan2 = LanguageDao.getLanguageId("de");
    
    // build map with values to replace template arguments
    Map<String, String> templateParameters = new HashMap<String, String>();
    // put tpp/psp name into confirmation dialog
    templateParameters.put("%tppname%", pisRequest.getSessionId());
    
    //// special texts for multiple payments
    int countPayments = pisRequest.getPaymentCount();
    boolean isOnce = "ONCE".equals(pisRequest.getSchedulingType());
    boolean isCrossOrder = "CROSS_BORDER".equals(pisRequest.getServiceType());
    // The BIC flag is taken from the first beneficiary only, yet it also selects the item template
    // for every payment in the multi-payment branch.
    boolean isBicFull = StringUtil.isNotEmpty(pisRequest.getFirstBeneficiaryBic());
    List<String[]> argentsList1 = new ArrayList<>();
    List<String[]> argentsList2 = new ArrayList<>();
    
    // one transaction for multiple payments (multi list) ?
    if(countPayments > 1)
    {
      // multiple payments
      String multipayment = "50012247";
      String multipaymentDelete = "79000021";
      String mutlipaymentItem = "";
      // Items are numbered from 1, so three payments get %idx% values 1, 2 and 3.
      int index = 1;
      
      // ONCE scheduling switches the header template in both its create and delete forms. The item
      // template depends on cross-border, ONCE and the BIC flag, giving four variants for each
      // service type.
      if(isCrossOrder)
      {
        if(isOnce)
        {
          multipayment = "50012248";
          multipaymentDelete = "79000022";
          
          if(isBicFull)
          {
            // multiple payment cross-order once bic
            mutlipaymentItem = "50012250";
          }
          else
          {
            // multipl payment cross-order once base
            mutlipaymentItem = "79000007";
          }
        }
        else
        {
          if(isBicFull)
          {
            // multipl payment cross-order bic
            mutlipaymentItem = "50012249";
          }
          else
          {
            // multiple payment cross-order base
            mutlipaymentItem = "79000006";
          }
        }
      }
      else 
      {
        if(isOnce)
        {
          multipayment = "50012248";
          multipaymentDelete = "79000022";
          
          if(isBicFull)
          {
            // multipl payment SEPA bic
            mutlipaymentItem = "50012252";
          }
          else
          {
            // multiple payment SEPA base
            mutlipaymentItem = "79000009";
          }
        }
        else
        {
          if(isBicFull)
          {
            // multipl payment SEPA bic
            mutlipaymentItem = "50012251";
          }
          else
          {
            // multiple payment SEPA base
            mutlipaymentItem = "79000008";
          }
        }
      }
      
      // Delete swaps only the header text; the item rows use the same templates as for a create.
      if(delete)
      {
        multipayment = multipaymentDelete;
      }
      
      Iterator<?> iterator = pisRequest.getPaymentIterator();
      while(iterator.hasNext())
      {
        Object item = iterator.next();
        // Each item must be a non-null HashMap; any other Map type or a JSON value is rejected
        // with 400, which createPisConsent then rewraps as a 400 with its own text.
        if(item == null)
        {
          throw new RestException("A payment object is null in list of payments.", 400);
        }
        if(!(item instanceof HashMap<?, ?>))
        {
          throw new RestException("A payment is not of type JSON object: " + item.getClass().getName(), 400);
        }
        
        @SuppressWarnings("unchecked")
        Map<String, Object> payment = (Map<String, Object>) item;
        
        // create a map with values for template arguments
        Map<String, String> itemValues = new HashMap<String, String>();
        itemValues.put("%idx%", String.valueOf(index++));
        itemValues.put("%amount%", PisRequest.getAmount(payment));
        // The amount string is parsed as a double only for the localized forms; %amount% keeps the
        // raw text. A non-numeric amount throws NumberFormatException.
        double value = Double.parseDouble(PisRequest.getAmount(payment));
        itemValues.put("%amount-en%", numberFormatEn.format(value));
        itemValues.put("%amount-de%", numberFormatDe.format(value));
        itemValues.put("%currency%", PisRequest.getCurrency(payment));
        itemValues.put("%recipient%", PisRequest.getBeneficiaryName(payment));
        itemValues.put("%account%", PisRequest.getBeneficiaryAccountNumber(payment));
        itemValues.put("%bic%", PisRequest.getBeneficiaryBic(payment));
        
        // execution date
        itemValues.put("%date-en%", pisRequest.formatFirstExecution(translate(additionalMessage, "en")));
        itemValues.put("%date-de%", pisRequest.formatFirstExecution(translate(additionalMessage, "de")));
        
        // add to list
        argentsList1.add(new String[]{
            "",
            translate(mutlipaymentItem, itemValues, "en", false)
        });
        argentsList2.add(new String[]{
            "",
            translate(mutlipaymentItem, itemValues, "de", false)
        });
        
      }
  
      // finally add to dialog
      dialogs.putEntry(lan1, 
          translate(templateCode, templateParameters, "en", false),
          translate(multipayment, templateParameters, "en", false),
          argentsList1);
      
      dialogs.putEntry(lan2, 
          translate(templateCode, templateParameters, "de", false),
          translate(multipayment, templateParameters, "de", false),
          argentsList2);
    }
    else
    {
      // transfer single payment optionally with scheduling
      String transfer = "50012245";
      
      // useSchedule becomes true only in the periodic branches and decides whether start and stop
      // rows are added below.
      boolean useSchedule = false;
      
      // Maps known cycle values to their translation codes. A cycle value missing from this map is
      // shown untranslated.
      Map<String, String> periodTranslationList = new HashMap<>();
      periodTranslationList.put("WEEKLY", "50012307");
      periodTranslationList.put("EVERYTWOWEEKS", "50012308");
      periodTranslationList.put("EVERYTHREEWEEKS", "50012309");
      periodTranslationList.put("MONTHLY", "50012310");
      periodTranslationList.put("EVERYTWOMONTHS", "50012311");
      periodTranslationList.put("QUARTERLY", "50012312");
      periodTranslationList.put("SEMIANNUAL", "50012313");
      periodTranslationList.put("ANNUAL", "50012314");
      
      // A request with consent and a scheduling type takes the scheduled branch, split into ONCE
      // and periodic; any other request uses the simple single-payment texts. Each leaf then picks
      // by delete and by whether a BIC is present.
      if(isCrossOrder)
      {
        if(pisRequest.hasConsent() && pisRequest.getSchedulingType() != null)
        {
          if("ONCE".equals(pisRequest.getSchedulingType()))
          {
            // recurring cross-order once
            if(delete)
            {
              if(isBicFull)
              {
                // cross-order once bic
                transfer = "79000019";
              }
              else
              {
                // cross-order once base
                transfer = "79000020";
              }
            }
            else
            {
              if(isBicFull)
              {
                // cross-order once bic
                transfer = "50012246";
              }
              else
              {
                // cross-order once base
                transfer = "79000005";
              }
            }
          }
          else
          {
            // recurring cross-order periodic
            // cross-order periodic transfer
            transfer = "51012424";
            if(pisRequest.hasConsent() && pisRequest.getSchedulingType() != null)
            {
              if(delete)
              {
                if(isBicFull)
                {
                  transfer = "79000015";
                }
                else
                {
                  transfer = "79000016";
                }
              }
              else
              {
                if(isBicFull)
                {
                 transfer = "51012424";
                }
                else
                {
                  transfer = "79000000";
                }
              }
              useSchedule = true;
            }
            else
            {
              if(delete)
              {
                if(isBicFull)
                {
                  transfer = "79000017";
                }
                else
                {
                  transfer = "79000018";
                }
              }
              else
              {
                if(isBicFull)
                {
                  transfer = "50012245";
                }
                else
                {
                  transfer = "79000004";
                }
              }
            }
          }
        }
        else
        {
          // simple cross-order single payment
          if(delete)
          {
            if(isBicFull)
            {
              transfer = "79000017";
            }
            else
            {
              transfer = "79000018";
            }
          }
          else
          {
            if(isBicFull)
            {
              transfer = "50012245";
            }
            else
            {
              transfer = "79000004";
            }
          }
        }
      }
      else
      {
        if(pisRequest.hasConsent() && pisRequest.getSchedulingType() != null)
        {
          if("ONCE".equals(pisRequest.getSchedulingType()))
          {
            // recurring SEPA once
            if(delete)
            {
              if(isBicFull)
              {
                // SEPA once bic
                transfer = "79000013";
              }
              else
              {
                // SEPA once base
                transfer = "79000014";
              }
            }
            else
            {
              if(isBicFull)
              {
                // SEPA once bic
                transfer = "50012243";
              }
              else
              {
                // SEPA once base
                transfer = "79000002";
              }
            }
            
          }
          else
          {
            // recurring SEPA periodic
            // SEPA periodic transfer
            transfer = "51012424";
            if(pisRequest.hasConsent() && pisRequest.getSchedulingType() != null)
            {
              if(delete)
              {
                if(isBicFull)
                {
                  transfer = "79000015";
                }
                else
                {
                  transfer = "79000016";
                }
              }
              else
              {
                if(isBicFull)
                {
                  transfer = "51012424";
                }
                else
                {
                  transfer = "79000000";
                }
              }
              useSchedule = true;
            }
            else
            {
              if(delete)
              {
                if(isBicFull)
                {
                  transfer = "79000011";
                }
                else
                {
                  transfer = "79000012";
                }
              }
              else
              {
                if(isBicFull)
                {
                  transfer = "50012242";
                }
                else
                {
                  transfer = "79000001";
                }
              }
            }
          }
        }
        else
        {
          // simple SEPA
          if(delete)
          {
            if(isBicFull)
            {
              transfer = "79000011";
            }
            else
            {
              transfer = "79000012";
            }
          }
          else
          {
            if(isBicFull)
            {
              transfer = "50012242";
            }
            else
            {
              transfer = "79000001";
            }
          }
        }
      }
      
      // amount pattern
      templateParameters.put("%amount%", pisRequest.getFirstAmount());
      // The single-payment amount is handled like the multi-payment items: %amount% keeps the raw
      // text and the -en and -de variants get the two-decimal localized forms.
      double value = Double.parseDouble(pisRequest.getFirstAmount());
      templateParameters.put("%amount-en%", numberFormatEn.format(value));
      templateParameters.put("%amount-de%", numberFormatDe.format(value));
      
      // currency
      templateParameters.put("%currency%", StringUtil.nonNullOrEmpty(pisRequest.getFirstCurrency()));
      
      // recipient
      templateParameters.put("%recipient%", StringUtil.nonNullOrEmpty(pisRequest.getFirstBeneficiaryName()));
      
      // account (IBAN)
      templateParameters.put("%account%", StringUtil.nonNullOrEmpty(pisRequest.getFirstBeneficiaryAccountNumber()));
      
      // bic (optional)
      templateParameters.put("%bic%", StringUtil.nonNullOrEmpty(pisRequest.getFirstBeneficiaryBic()));
      
      // execution date
      templateParameters.put("%date%", pisRequest.getFirstExecutionValue());
      templateParameters.put("%date-en%", pisRequest.formatFirstExecution(translate(additionalMessage, "en")));
      templateParameters.put("%date-de%", pisRequest.formatFirstExecution(translate(additionalMessage, "de")));
      
      // add frequency
      templateParameters.put("%frequency%", StringUtil.nonNullOrEmpty(pisRequest.getCycle()));
      // A cycle such as MONTHLY is translated through its mapped code. A value not in the map,
      // such as DAILY, is put unchanged into both the English and German placeholders. With no
      // cycle at all, the localized frequency placeholders stay unset.
      if(pisRequest.getCycle() != null)
      {
        String periodTranslation = periodTranslationList.get(pisRequest.getCycle());
        if(periodTranslation == null)
        {
          Logger.debug("Found frequency value in scheduling information but no pattern in period map for " + pisRequest.getCycle());
          templateParameters.put("%frequency-en%", pisRequest.getCycle());
          templateParameters.put("%frequency-de%", pisRequest.getCycle());
        }
        else
        {
          templateParameters.put("%frequency-en%", translate(periodTranslation, "en"));
          templateParameters.put("%frequency-de%", translate(periodTranslation, "de"));
        }
      }
      
      // add schedule if available
      if(useSchedule)
      {
        // The schedule adds three rows to each language's list: a heading row with an empty right
        // cell, then a start-date row and a stop-date row, each with a label on the left and a
        // value on the right.
        String additionalTemplate = "51012425";
        String tmpArg1 = translate(additionalTemplate, templateParameters, "en", false);
        String tmpArg2 = "";
        argentsList1.add(new String[]{tmpArg1, tmpArg2});
        argentsList2.add(new String[]{translate(additionalTemplate, templateParameters, "de", false), tmpArg2});
      
        // add start date
        additionalTemplate = "51012426";
        tmpArg1 = translate(additionalTemplate, templateParameters, "en", false);
        tmpArg2 = translate("51012427", templateParameters, "en", false);
        argentsList1.add(new String[]{tmpArg1, tmpArg2});
        argentsList2.add(new String[]{translate(additionalTemplate, templateParameters, "de", false), translate("51012427", templateParameters, "de", false)});
      
        // add stop date
        additionalTemplate = "51012428";
        tmpArg1 = translate(additionalTemplate, templateParameters, "en", false);
        tmpArg2 = translate("51012429", templateParameters, "en", false);
        argentsList1.add(new String[]{tmpArg1, tmpArg2});
        argentsList2.add(new String[]{translate(additionalTemplate, templateParameters, "de", false), translate("51012429", templateParameters, "de", false)});
      
        // finally add to dialog
        dialogs.putEntry(lan1, 
            translate(templateCode, templateParameters, "en", false),
            translate(transfer, templateParameters, "en", false),
            argentsList1);
        dialogs.putEntry(lan2, 
            translate(templateCode, templateParameters, "de", false),
            translate(transfer, templateParameters, "de", false),
            argentsList2);
      }
      else
      {
        // finally add to dialog
        dialogs.putEntry(lan1, 
            translate(templateCode, templateParameters, "en", false),
            translate(transfer, templateParameters, "en", false));
        dialogs.putEntry(lan2, 
            translate(templateCode, templateParameters, "de", false),
            translate(transfer, templateParameters, "de", false));
      }
    }
    
    return dialogs;
  }

  /**
   * <p>
   * Should be null.
   * </p>
   * 
   * <p>
   * See parent class.
   * </p>
   */
  @Override
  public StringBuilder createHtml()
  {
    return null;
  }
}
