/*
 * Handles SAML identity broker requests and service provider metadata requests. dispatch sends
 * broker paths to runBrokerRequest, which wraps handleBrokerCall in one database transaction, and
 * sends the metadata path to sendSpMetadata. handleBrokerCall serves three sub-paths whose suffix
 * names the identity provider. Authorization redirects the browser to the IdP with an
 * AuthnRequest, and logout ends the session and redirects. Login validates the posted
 * SAMLResponse, matches it to a request remembered by SamlIdentityBroker, maps its username to a
 * local SecSign ID (creating one with status, external name and auto groups when missing) and
 * starts a session; errors the user sees go through redirectWithError.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SamlAutoGroup;
import welroren.mobile.bo.SamlIdentityProv;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.UserStatus;

/**
 * 
 * Handles the SAML identity broker requests (authorization, login, logout) and the SAML service provider metadata requests.
 * 
 */
public class SamlIdentityBrokerHandler extends SecSignWebRequest
{

    /**
     * Creates a new SAML identity broker request handler.
     * 
     * @param webConnection The web connection that is responsible for communication.
     * @param request The request to process.
     */
    protected SamlIdentityBrokerHandler(final WebConnection webConnection, final HttpRequest request, final RequestTarget target,
                                        final Long orgId, final ServerSession session)
    {
        super(webConnection, request, target, orgId, session);
    }

    /**
     * A path that is neither a broker path nor the metadata path gets no response from this
     * method.
     */
    @Override
    protected void dispatch()
    {
        if (path.isSamlBrokerPath())
        {
            runBrokerRequest();
        }
        else if (path.isSamlServiceProviderMeta())
        {
            sendSpMetadata();
        }
    }

    /**
     * Runs the broker call inside one transaction, so writes made through conn during a login land
     * together or not at all. Exceptions are logged and handed to the database error handler but
     * not rethrown, so no error page is sent from here.
     */
    private final void runBrokerRequest()
    {
        RequestContext ctx = RequestContext.getInstance();

        Connection conn = null;
        try
        {
            conn = ctx.openConnection();
            // With autocommit off, nothing done through conn is visible until the commit below.
            conn.setAutoCommit(false);

            // run identity broker handling
            handleBrokerCall(conn);

            // Also reached after the early returns that only showed an error page, so writes made
            // before such a return, such as a user created just before a failed status check, are
            // committed.
            conn.commit();
        }
        catch (final Exception e)
        {
            Logger.logException(e);
            Logger.logError("Rollback SecPKI's data base during a SAML Identity Broker request due to: " + e.getMessage());
            try
            {
                // handleError receives the original exception; if it fails as well, that second
                // failure is only logged.
                ctx.getDbOperations().handleError(conn, e);
            }
            catch (final SQLException e2)
            {
                Logger.logException(e2);
                Logger.logError("Rollback SecPKI's data base during a SAML Identity Broker request failed due to: " + e2.getMessage());
            }
            Logger.logError("SAML Identity Broker request failed: " + e.getMessage());
        }
        finally
        {
            // Runs even when openConnection failed and conn is still null.
            ctx.releaseConnection(conn);
        }
    }

    /**
     * Builds this server's SP metadata XML for the IdP named by the path suffix and sends it as
     * text. It only reads, so autocommit is left unchanged; the caught exceptions produce status
     * 500 with no connection passed to the error response.
     */
    private final void sendSpMetadata()
    {
        Long orgId = getOrgId();
        RequestContext ctx = RequestContext.getInstance();

        // extract IdP name from REST URL path class
        String idpName = getPath().getPath().substring("SamlServiceProviderMeta/".length());

        Connection conn = null;
        try
        {
            conn = ctx.openConnection();

            SamlIdentityBroker samlIdBroker = new SamlIdentityBroker(orgId, conn, idpName);
            Logger.logTrace("SAML SP Meta Request for the IDP '" + idpName + "'.");

            if (samlIdBroker.getIdentityProvider() == null)
            {
                // got no identity provider config 
                String errMsg = "No SAML IDP '" + idpName + "' found.";
                Logger.logWarning(errMsg);
                // An unknown IdP for metadata yields status 400 with the name in the message.
                sendErrorResponse(400, errMsg, null, conn);
            }
            else
            {
                SamlIdentityProv idp = samlIdBroker.getIdentityProvider();
                // Both values come from the org's base URL, so the metadata's issuer and its
                // endpoints change together when that URL changes.
                String issuer = OrgConfigDao.getBaseUrl(orgId); // the issuer of this server's AuthnRequests, see SamlRedirectUrlBuilder
                String baseUrl = OrgConfigDao.getBaseUrl(orgId);
                String xmlSpMetadata = SamlSpMetadataXmlBuilder.buildEntityDescriptor(baseUrl, idp, issuer).toXmlString();
                sendText(xmlSpMetadata);
            }
        }
        catch (SamlException | ParseException ex)
        {
            Logger.logError(ex.getClass() + " on sending SAML SP Meta Data for IDP " + idpName);
            sendErrorResponse(500, ex.getClass() + " for identityProvider", ex, null);
        }
        catch (NullPointerException nEx)
        {
            Logger.logError("NullPointerException on get SAML SP Meta Data for IDP " + idpName);
            sendErrorResponse(500, "NullPointerException for identityProvider", nEx, null);
        }
        catch (SQLException sqlEx)
        {
            Logger.logError("SQLException on get SAML SP Meta Data for IDP " + idpName);
            sendErrorResponse(500, "SQLException for identityProvider", sqlEx, null);
        }
        finally
        {
            ctx.releaseConnection(conn);
        }

    }

    /**
     * Picks one of the three broker flows from the path. Each flow resolves the IdP configuration
     * from the path suffix within this org, and a missing one ends in the error page rather than
     * an exception. Exceptions thrown from here reach runBrokerRequest, which rolls the
     * transaction back.
     */
    private final void handleBrokerCall(Connection conn) throws CodedException2, SecResultException
    {
        // extract request parameters
        Long orgId = getOrgId();
        RequestContext ctx = RequestContext.getInstance();
        HttpRequest request = getRequest();

        final String postLoginPath = request.getStringParameter("secsign-target-path");
        String baseUrl = OrgConfigDao.getBaseUrl(orgId);
        // A target counts only when it is non-null and neither a single space nor "/".
        boolean hasTarget = postLoginPath != null && !postLoginPath.equals(" ") && !postLoginPath.equals("/");
        String postLoginUrl = baseUrl;
        if (hasTarget)
        {
            Logger.logTrace("Process SAML Identity Broker Call for post login url '" + postLoginPath + "'");
        }
        if (hasTarget)
        {
            postLoginUrl = baseUrl + postLoginPath;
        }
        // Without the licence feature the call returns quietly, with no response and nothing
        // written.
        if (!(ctx.getLicence().isIdentityBrokerEnabled()))
        {
            Logger.logError("Using a SAML IdP is not enabled in the license file.");
            return;
        }
        if (this.path.isSamlBrokerAuthorization())
        {
            // extract IdP name from REST URL path class
            String idpName = this.path.getPath().substring("SamlIdentityBrokerAuthorization/".length());
            Logger.logTrace("SAML Auth Request with the IDP '" + idpName + "'.");

            SamlIdentityBroker samlIdBroker = new SamlIdentityBroker(orgId, conn, idpName);

            if (samlIdBroker.getIdentityProvider() == null)
            {
                // got no identity provider config 
                String errMsg = "No SAML IDP '" + idpName + "' found.";
                Logger.logWarning(errMsg);
                redirectWithError(errMsg, null, conn);
                return;
            }
            // Boolean.parseBoolean yields true only for "true" in any letter case; a missing
            // parameter gives false.
            final String testParam = getFirstParamValue(new String[] { "testlogin" });
            boolean isTestlogin = Boolean.parseBoolean(testParam);
            if (isTestlogin)
            {
                Logger.logTrace("This is a SAML test login");
            }
            ServerSession serverSession = getSession();
            String redirectAfterLogin = null;
            // A post-login target remembered on a SecSign login session is carried into the
            // redirect URL; other session types, or an empty value, pass null.
            if (serverSession instanceof SecSignLoginSession)
            {
                final SecSignLoginSession loginSession = (SecSignLoginSession) serverSession;

                if (StringUtil.isNotEmpty(loginSession.getRedirectAfterLogin()))
                {
                    redirectAfterLogin = loginSession.getRedirectAfterLogin();
                }
            }
            String url;
            try
            {

                // createAuthnRequest builds the request for this IdP and org, and
                // buildAuthnRedirectUrl turns it into the browser URL using the assertion consumer
                // attribute, the IdP name and the test flag. Failures become CodedException2 with
                // code 6.
                url = SamlRedirectUrlBuilder.buildAuthnRedirectUrl(SamlRedirectUrlBuilder.createAuthnRequest(samlIdBroker.getIdentityProvider(),
                                                                                                              orgId),
                                                                   redirectAfterLogin, orgId,
                                                                   samlIdBroker.getIdentityProvider().getAssertConsAttr(),
                                                                   samlIdBroker.getIdentityProvider().getName(), isTestlogin, null);
            }
            catch (IOException | SamlException e)
            {
                Logger.logException(e);
                throw new CodedException2("SAML Identity Broker '" + idpName
                                          + "' Login Call encountered an problem while generating a SAML Request. " + e.getMessage(),
                                          6);

            }
            try
            {
                // Status 303 makes the browser follow with a GET to the IdP.
                redirect(url, 303, null);
            }
            catch (final IOException ex)
            {
                Logger.logException(ex);
                throw new CodedException2("SAML Identity Broker Login Call encountered an problem while redirect to Dashboard. "
                                          + ex.getMessage(), 6);
            }
        }
        else if (this.path.isSamlBrokerLogin())
        {
            // Holds the posted SAMLResponse value that SamlResponse parses below.
            final String wctxcookie = request.getStringParameter("SAMLResponse");
            String idpName = this.path.getPath().substring("SamlIdentityBrokerLogin/".length());

            Logger.logTrace("SAML Login Request with the IDP '" + idpName + "'.");

            SamlIdentityBroker samlIdBroker = new SamlIdentityBroker(orgId, conn, idpName);

            if (samlIdBroker.getIdentityProvider() == null)
            {
                // got no identity provider config 
                String errMsg = "No SAML IDP '" + idpName + "' found.";
                Logger.logWarning(errMsg);
                redirectWithError(errMsg, null, conn);
                return;
            }
            // This check comes after the IdP lookup, so an unknown IdP gets the error page even
            // without a response, while an empty response for a known IdP throws code 7.
            if (wctxcookie == null)
            {
                Logger.logError("SAML Identity Broker Login Call encountered an error. The received SAML response is empty. Abort Login call");
                throw new CodedException2("SAML Response is not valid", 7);
            }

            List trustedSigningCerts = null;
            // Signing certificates come from the cached metadata at the IdP's metadata URL, and a
            // fetch failure aborts the login with code 6. Without a URL the list stays null and is
            // passed to SamlResponse as null.
            if (samlIdBroker.getIdentityProvider().getMetadataUrl() != null && !samlIdBroker.getIdentityProvider().getMetadataUrl().isEmpty())
            {
                try
                {
                    trustedSigningCerts = SamlMetadataCache.getMetadata(samlIdBroker.getIdentityProvider().getMetadataUrl())
                                                           .getSigningCerts();
                }
                catch (Exception e)
                {
                    Logger.logException(e);
                    Logger.logError("Can't get SAML Metadata from URL " + samlIdBroker.getIdentityProvider().getMetadataUrl() + " for SAML IdP "
                                    + samlIdBroker.getIdentityProvider().getName() + " with OrgId " + samlIdBroker.getIdentityProvider().getOrgId()
                                    + ". The signer of the signature of the SAML response can't be verified.");
                    throw new CodedException2("Can't get the SAML Metadata.", 6);
                }
            }
            else
            {
                Logger.logWarning("No SAML Metadata URL is set for the SAML IdP " + samlIdBroker.getIdentityProvider().getName()
                                  + " with OrgId " + samlIdBroker.getIdentityProvider().getOrgId()
                                  + ". The signer of the signature of the SAML response can't be verified. "
                                  + "Please consider adding the metadata in the dashboard config.");
            }

            // The expected recipient is this server's assertion consumer URL for the org and IdP,
            // handed to SamlResponse together with the posted value and the certificates.
            String validateRecipient = SamlIdentityBroker.getAssertionConsumerUrl(orgId, samlIdBroker.getIdentityProvider().getName());

            SamlResponse response = null;
            try
            {
                response = new SamlResponse(wctxcookie, validateRecipient, trustedSigningCerts);
            }
            catch (CodedException2 ex)
            {
                // Error code 8 from SamlResponse gets one retry below; any other code ends with
                // the error page.
                if (ex.getErrorCode() != 8)
                {
                    Logger.logException(ex);
                    String errMsg = ex.getMessage();
                    Logger.logWarning(errMsg);
                    redirectWithError(errMsg, ex, conn);
                    return;
                }
                Logger.logWarning("The SAML Signer of the Response is unknown. Will try to get a fresh copy of the metadata and then retry.");
                // Signer of the SAML response is not known, retry with fresh SAML Metadata
                if (samlIdBroker.getIdentityProvider().getMetadataUrl() != null && !samlIdBroker.getIdentityProvider().getMetadataUrl().isEmpty())
                {
                    try
                    {
                        // loadMetadata is called with true, unlike the getMetadata call above, to
                        // obtain new signing certificates. If that fails, the previous list is
                        // kept and the retry still runs.
                        trustedSigningCerts = SamlMetadataCache.loadMetadata(samlIdBroker.getIdentityProvider().getMetadataUrl(), true)
                                                               .getSigningCerts();
                    }
                    catch (Exception e)
                    {
                        Logger.logException(e);
                        Logger.logError("Can't get a fresh copy of the SAML Metadata from URL "
                                        + samlIdBroker.getIdentityProvider().getMetadataUrl() + " for SAML IdP "
                                        + samlIdBroker.getIdentityProvider().getName() + " with OrgId "
                                        + samlIdBroker.getIdentityProvider().getOrgId());
                    }
                }
                // A failure on this second attempt is not caught here; it propagates to
                // runBrokerRequest, which rolls back.
                response = new SamlResponse(wctxcookie, validateRecipient, trustedSigningCerts);
            }
            boolean signed = false;
            String inResponseTo = response.getInResponseTo();
            // A present InResponseTo ties the response to an AuthnRequest this server sent.
            // removeSentRequest takes the entry out, so a second delivery of the same response
            // finds nothing and is refused. The entry must also name this IdP and, when both org
            // ids are set, this org.
            if (inResponseTo != null)
            {
                SamlIdentityBroker.SentSamlRequest sentRequest = SamlIdentityBroker.removeSentRequest(inResponseTo);
                if (sentRequest == null)
                {
                    String errMsg = "The SAML Response is sent in response to the request id " + inResponseTo
                                    + " but this request id is unknown. "
                                    + "Maybe this response was already processed earlier or it timed out.";
                    Logger.logWarning(errMsg);
                    redirectWithError(errMsg, null, conn);
                    return;
                }
                if (!samlIdBroker.getIdentityProvider().getName().equals(sentRequest.idpName))
                {
                    String errMsg = "The SAML Response with the InResponseTo ID " + sentRequest.requestId
                                    + " should be for the identity provider " + sentRequest.idpName
                                    + " but is for the identity provider " + samlIdBroker.getIdentityProvider().getName();
                    Logger.logWarning(errMsg);
                    redirectWithError(errMsg, null, conn);
                    return;
                }
                if ((sentRequest.contextId != null) && (orgId != null) && !(sentRequest.contextId.equals(orgId)))
                {
                    String errMsg = "The SAML Response with the InResponseTo ID " + sentRequest.requestId
                                    + " should be for the orgid " + sentRequest.contextId + " but is for the orgid " + orgId;
                    Logger.logWarning(errMsg);
                    redirectWithError(errMsg, null, conn);
                    return;
                }

                Logger.logTrace("The SAML Response is sent in response to the request id " + sentRequest.requestId
                                + " which was sent on " + sentRequest.sentAt);
                // Only a matched request can set signed; IdP-initiated responses keep it false and
                // continue to a normal login.
                signed = sentRequest.signed;
            }
            else
            {
                Logger.logTrace("SAML Login is IDP initiated");
            }
            Logger.logTrace("Received and successfully verified SAML Reponse from idp '" + idpName + "'");

            // Test-Login handling

            if (signed)
            {
                SamlIdentityBroker.storeResponse(samlIdBroker.getIdentityProvider().getId(), response);
                Logger.logTrace("This is a test login. Redirecting back to dashboard, as there is already a logged-in user.");
                try
                {
                    String dashboardUrl = StringUtil.removeTrailing(baseUrl, "/");
                    redirect(dashboardUrl + "/rest/v1/SAMLIdentityProvider/" + samlIdBroker.getIdentityProvider().getId(),
                             303, null);
                }
                catch (final IOException ex)
                {
                    Logger.logException(ex);
                    throw new SecResultException("Encountered a problem while redirecting to the Dashboard after test login "
                                                 + ex.getMessage(), 500);
                }

                return;
            }

            // The attribute named in the IdP config supplies the username; a missing or empty one
            // ends with the message formatted for this IdP.
            String userName = response.getAuthenticatedUsername(samlIdBroker.getIdentityProvider().getAttrForUsername());
            if (userName == null || userName.isEmpty())
            {
                Logger.logWarning("SAML Identity Broker Login Call encountered an error. No username was found in the SAML response!");
                String errMsg = CertificateMessages.formatMessage(70000003, idpName);
                redirectWithError(errMsg, null, conn);
                return;
            }

            /*
             * If the username is not acceptable for a SecSign ID, replace unacceptable character with underscores.
            */

            boolean illegalCharInSecSignId = false;
            // Copies the name, keeping ASCII letters, digits and -_.@ and turning every other
            // character into an underscore; for "ab cd" the copy is "ab_cd" and the flag is set.
            StringWriter replaced = new StringWriter(userName.length());
            for (int f = 0; f < userName.length(); ++f)
            {
                final char ch = userName.charAt(f);
                if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || ("-_.@".indexOf(ch) > -1))
                {
                    replaced.append(ch);
                }
                else
                {
                    Logger.logTrace("The user name '" + userName + "' contains at least one illegal character (" + ch
                                    + "). Will replace it with an underscore.");
                    illegalCharInSecSignId = true;
                    replaced.append('_');
                }
            }

            String oldUserName = null;

            // look up the SecSign ID for the user name
            SecSignID secSignId = null;
            // A name that needs replacement is first looked up as an external SAML username in the
            // IdP's org. No match derives a new unique local name, one match reuses that ID, and
            // more than one aborts with code 6.
            if (illegalCharInSecSignId)
            {
                // we have illegal char in the username, check external username:
                SecSignIdBL secSignIdBL = new SecSignIdBL(ctx, null);
                try
                {
                    SecSignID[] foundSecSignIds = secSignIdBL.getSecSignIdsForExtSamlUserName(userName, samlIdBroker.getIdentityProvider().getOrgId(),
                                                                                              conn);
                    if (foundSecSignIds == null || foundSecSignIds.length == 0)
                    {
                        String acceptableUserName = replaced.toString();
                        int c = 0;

                        // Probes the cleaned name, then appends 1, 2 and so on until
                        // findExistingUser returns null; if "ab_cd" and "ab_cd1" exist, c ends at
                        // 2 and the new name is "ab_cd2". secSignId is null when the loop ends, so
                        // the creation branch below runs.
                        do
                        {
                            String tempUserName = acceptableUserName + (c > 0 ? String.valueOf(c) : "");
                            secSignId = samlIdBroker.findExistingUser(tempUserName, conn);
                            if (secSignId != null)
                            {
                                c++;
                            }
                        }
                        while (secSignId != null);

                        String newUserName = acceptableUserName + (c > 0 ? String.valueOf(c) : "");
                        Logger.logWarning("The SAML username \""
                                          + userName
                                          + "\" contains characters that are not allowed in SecSign ID usernames. "
                                          + "Disallowed characters were replaced by underscores. "
                                          + "The new SecSign ID username is \"" + newUserName + "\".");
                        // The original SAML name is kept so it can be stored on the newly created
                        // ID.
                        oldUserName = userName;
                        userName = newUserName;
                    }
                    else
                    {
                        if (foundSecSignIds.length > 1)
                        {
                            String msg = "";
                            for (SecSignID secSignID : foundSecSignIds)
                            {
                                msg += secSignID.getUserName() + " ";
                            }

                            Logger.logError("There are " + foundSecSignIds.length + " SecSign IDs with the external username '" + userName
                                            + "' but it should have only been one. SecSignIDs: " + msg);
                            throw new CodedException2("There are " + foundSecSignIds.length + " SecSign IDs with the external username '"
                                                      + userName + "' but it should have only been one.", 6);
                        }
                        // With exactly one match, that existing ID is used and userName keeps its
                        // original form, since no new ID is created.
                        secSignId = foundSecSignIds[0];
                        Logger.logWarning("The SAML username \""
                                          + userName
                                          + "\" contains characters that are not allowed in SecSign ID usernames. "
                                          + "Using the already existing SecSign ID \""
                                          + secSignId.getUserName() + "\".");
                    }
                }
                catch (SecSignerException ssEx)
                {
                    Logger.logException(ssEx);
                    String errMsg = "Can't get SecSign ID for external username '" + userName + "'.";
                    Logger.logError(errMsg);
                    throw new CodedException2(errMsg, 6);
                }
            }
            else
            {
                // Names with only allowed characters are looked up directly, and a null result
                // leads to creation.
                secSignId = samlIdBroker.findExistingUser(userName, conn);
            }

            if (secSignId == null)
            {
                Logger.logTrace("No local user was found for the provided username (" + userName
                                + ") send by the SAML Identity Provider '" + idpName + "'. Start to onboard as a new user.");
                // userName here is either the SAML name or the derived unique name.
                secSignId = samlIdBroker.createUser(userName, conn);

                // add SAML external user name to new user
                if (oldUserName != null)
                {
                    SecSignIdBL secSignIdBL = new SecSignIdBL(ctx, null);
                    try
                    {
                        // Stores the original SAML name on the new ID in the IdP's org with the
                        // numeric argument 21; a failure aborts the login with code 6 and the
                        // transaction is rolled back.
                        secSignIdBL.updateExtPersonDataValues(userName, samlIdBroker.getIdentityProvider().getOrgId(),
                                                              21, new String[] { oldUserName }, conn);
                    }
                    catch (BoException | SecSignerException | SQLException ex)
                    {
                        Logger.logException(ex);
                        String errMsg = "Can't set external username '" + oldUserName + "' for SecSign ID '" + userName + "'.";
                        Logger.logError(errMsg);
                        throw new CodedException2(errMsg, 6);

                    }
                }

                UserStatusDao userStatusDao = new UserStatusDao(ctx, getIdentityProvider());
                try
                {
                    // Applies status type 1 on top of the ID's latest status. A failure is only
                    // logged, and the status check further down then decides whether the login
                    // goes on.
                    userStatusDao.applyUserStatus(conn,
                                                  userStatusDao.getLastUserStatus(conn, secSignId.getUserIdId()),
                                                  1L,
                                                  "SecSign ID Create/SAML Login", secSignId.getUserIdId(), null);
                }
                catch (SQLException | SecSignerException | BoException ex)
                {
                    Logger.logException(ex);
                    Logger.logError("Can't set user to active for first SAML login of '" + secSignId + "'.");
                }
                // assign the configured SAML auto groups to the new user
                SamlAutoGroupDao samlAutoGroupDao = new SamlAutoGroupDao(ctx, getIdentityProvider());
                try
                {
                    // Auto groups configured for this IdP and the org are resolved to group names
                    // in list order, one array slot per group.
                    List<SamlAutoGroup> foundSamlAutoGroups = samlAutoGroupDao.findByProviderAndOrg(samlIdBroker.getIdentityProvider()
                                                                                                                .getId(),
                                                                                                    getOrgIdOrDefault(), conn);
                    String[] autoDetectedSamlSecSignIdGroups = new String[foundSamlAutoGroups.size()];
                    int counter = 0;

                    for (SamlAutoGroup samlAutoGroup : foundSamlAutoGroups)
                    {
                        GenericUserGroupRepository genericUserGroupRepository = new GenericUserGroupRepository(ctx,
                                                                                                               getIdentityProvider());
                        GenericUserGroup foundGenericUserGroup;
                        try
                        {
                            foundGenericUserGroup = genericUserGroupRepository.getById(samlAutoGroup.getGenericUserGroupId(),
                                                                                        conn);

                            // A group named Anonymous, in any letter case, is refused. That
                            // SecResultException is caught by the catch just below and rethrown as
                            // a 500 with its message, and it still ends in the outer catch, which
                            // only logs.
                            if (foundGenericUserGroup.getName().equalsIgnoreCase("Anonymous"))
                            {
                                throw new SecResultException("Cannot update users of usergroup 'Anonymous' since this group represents users that are anonymous.",
                                                             403);
                            }
                            autoDetectedSamlSecSignIdGroups[counter] = foundGenericUserGroup.getName();
                        }
                        catch (Exception e)
                        {
                            throw new SecResultException("User groups of secsign id cannot be updated: " + e.getMessage(),
                                                         500);
                        }
                        counter++;
                    }
                    SecSignIdBL secSignIdBlG = new SecSignIdBL(ctx, getIdentityProvider());
                    UserRoleDao userRoleDao = new UserRoleDao(ctx, getIdentityProvider());
                    try
                    {
                        // Looks up the user id for the SecSign ID name in the org, then hands the
                        // whole array of group names to updateUserRoles as that user's roles.
                        long userIdId = secSignIdBlG.getUserIdIdForSecSignId(secSignId.getUserName(), getOrgIdOrDefault(), conn);
                        new ArrayList<Long>().add(Long.valueOf(userIdId));
                        UpdateUserRoleRequest updateUserRoleRequest = new UpdateUserRoleRequest();
                        updateUserRoleRequest.setUserId(userIdId);
                        updateUserRoleRequest.setRoles(autoDetectedSamlSecSignIdGroups);

                        try
                        {
                            userRoleDao.updateUserRoles(conn, updateUserRoleRequest);
                        }
                        catch (Exception e)
                        {
                            throw new SecResultException("User groups of secsign id cannot be updated: " + e.getMessage(),
                                                         500);
                        }
                    }
                    catch (Exception e)
                    {
                        throw new SecResultException("User groups of secsign id cannot be updated: " + e.getMessage(),
                                                     500);
                    }
                }
                catch (Exception e)
                {
                    Logger.logError("Error updating auto groups for external LDAP Directory "
                                    + samlIdBroker.getIdentityProvider().getId());
                    Logger.logException(e);
                }
            }
            else
            {
                Logger.logTrace("Local user '" + secSignId.getUserName() + "' found. Create normal server session.");
            }

            // Runs for new and existing users alike. A latest status type other than 1 shows the
            // org theme's message translated for the request language and stops before any session
            // is created.
            UserStatus status;
            try
            {
                UserStatusDao dao = new UserStatusDao(ctx, getIdentityProvider());
                status = dao.getLastUserStatus(conn, secSignId.getUserIdId());
                if (status.getUserStatusTypeId().longValue() != 1L)
                {
                    String errMsg = ctx.getOrgTheme(orgId).translate("30000300", getLanguage());
                    Logger.logWarning("Can't login user by SAML, as the internal user '" + userName
                                      + "' is deactivated (userStatusType=" + status.getUserStatusTypeId() + ").");
                    redirectWithError(errMsg, null, conn);
                    return;
                }
            }
            catch (SQLException | SecSignerException ex)
            {
                Logger.logException(ex);
                String errMsg = "Can't check state for SAML Login of internal user '" + userName + "'.";
                Logger.logError(errMsg);
                throw new CodedException2(errMsg, 6);
            }
            ServerSession session = getSession();
            try
            {
                // The stored user is updated from the response before the session starts;
                // startSession returns the session that is then logged in and whose cookie is
                // sent.
                samlIdBroker.updateUser(secSignId, response, conn);
                ServerSession newSession = startSession(session,
                                                              secSignId.getUserName(),
                                                              9,
                                                              false);
                // store the IdP name in the SAML session
                if (newSession instanceof AuthSessionRequest)
                {
                    ((AuthSessionRequest) newSession).setRequestId(idpName);

                    // set ldap dir
                    ExtLdapDirService ldapService = new ExtLdapDirService(ctx, null);
                    List<ExtLdapDir> directories;
                    try
                    {
                        directories = ldapService.listActiveDirectories(orgId, conn);
                    }
                    catch (Exception e)
                    {
                        Logger.logException(e);
                        String errMsg = "Could not get the active LDAP server to look up user details after the SAML login.";
                        Logger.logError(errMsg + ": " + e.getMessage());
                        throw new CodedException2(errMsg, 6);
                    }
                    int dirCount = directories.size();
                    if (1 == dirCount)
                    {
                        ExtLdapDir activeLdapDirectory = directories.get(0);
                        Logger.logVerbose("Will assign the active LDAP server at '" + activeLdapDirectory.getUrl()
                                          + "' to this SAML session for later user queries.");
                        newSession.setLdapDir(activeLdapDirectory);
                    }
                    else
                    {
                        Logger.logWarning("Found " + dirCount
                                          + " active LDAP servers. It should be exactly one to assign it to this SAML session for later user queries.");
                    }

                }
                // log the user in
                Date loginDate = newSession.login(conn);

                // record the login in the login history
                SecSignIdUseBL secSignUseBL = new SecSignIdUseBL(ctx, getIdentityProvider());
                secSignUseBL.setTimestamp(loginDate);

                // A failed history insert is only logged, and the login still proceeds.
                try
                {
                    SecSignIDUse historyRecord = new SecSignIDUse();
                    historyRecord.setSecSignIdId(secSignId.getId());
                    historyRecord.setSecSignIDUseTypeId(Long.valueOf(28L));
                    historyRecord.setServiceIpAddr("");
                    historyRecord.setServiceStatedAddr(samlIdBroker.getIdentityProvider().getAssertConsAttr());
                    historyRecord.setServiceType("SAML");
                    historyRecord.setPluginName(samlIdBroker.getIdentityProvider().getAssertConsAttr());
                    historyRecord.setBrowserIpAddr(getClientAddress().getHostAddress());
                    historyRecord.setBrowserUserAgent(getRequest().getUserAgent());
                    secSignUseBL.insert(historyRecord, conn);
                }
                catch (BoException | SecSignerException | SQLException ex)
                {
                    Logger.logException(ex);
                    Logger.logError("Can't set login history for SAML login of '" + secSignId + "'.");
                }
                String location = null;
                // RelayState is used only when isSameOriginTarget accepts it; otherwise, or when
                // it is absent, getRedirectUrl decides the target for this user and session.
                if (hasParameter("RelayState"))
                {
                    final String relayState = getFirstParamValue(new String[] { "RelayState" });
                    if (isSameOriginTarget(relayState, baseUrl))
                    {
                        location = relayState;
                    }
                    else
                    {
                        Logger.logWarning("Ignoring the RelayState '" + relayState + "' as it does not point to this server.");
                    }
                }
                if (location == null)
                {
                    location = getRedirectUrl(secSignId, true, newSession, ctx, conn);
                }
                // The new session's cookie travels with the 303 redirect, so the browser holds it
                // on arrival.
                redirect(location, 303, CollectionUtils.listOf(newSession.createCookie()));
            }
            catch (Exception e)
            {
                // Any failure from updateUser onward, including the code 6 exceptions thrown
                // inside, is rewrapped as code 6 with the IdP name and assertion consumer
                // attribute, and runBrokerRequest then rolls back.
                String msg = "Could not create a SAML identity broker session during an identity broker login attempt. "
                             + "conflicted identity broker: '"
                             + samlIdBroker.getIdentityProvider().getName() + "' with the configured Service Url "
                             + samlIdBroker.getIdentityProvider().getAssertConsAttr() + "'. Errormessage: "
                             + e.getMessage();
                Logger.logError(msg);
                throw new CodedException2(msg, 6);
            }

        }
        else if (this.path.isSamlBrokerLogout())
        {
            // It´s a SAML logout request
            Logger.logTrace("Processing an SAML IdentityBroker Logout call.");
            // Only a session found for the id in secsign-server-session-id that is an
            // AuthSessionRequest is logged out; any other case logs a warning and sends nothing.
            String clientSessionId = getSessionIdFromRequest("secsign-server-session-id");
            ServerSession serverSession = findSession(clientSessionId, false);
            if (serverSession instanceof AuthSessionRequest)
            {
                // extract IdP name from REST URL path class
                String idpName = this.path.getPath().substring("SamlIdentityBrokerLogout/".length());

                Logger.logTrace("SAML Logout Request with the IDP '" + idpName + "'.");

                SamlIdentityBroker samlIdBroker = new SamlIdentityBroker(orgId, conn, idpName);

                if (samlIdBroker.getIdentityProvider() == null)
                {
                    // got no identity provider config 
                    String errMsg = "No SAML IDP '" + idpName + "' found.";
                    Logger.logTrace(errMsg);
                    // A null message makes redirectWithError fall back to the general message, so
                    // the missing IdP name appears only in the trace log.
                    redirectWithError(null, null, conn);
                    return;
                }
                Logger.logTrace("Session in IdentityBroker Logout Call is SamlIdentityBrokerSession");
                String logoutPath = DashboardRequests.logoutPath();
                // The IdP's own logout URI, when set, replaces the dashboard logout path.
                if (StringUtil.isNotEmpty(samlIdBroker.getIdentityProvider().getLogoutUri()))
                {
                    logoutPath = samlIdBroker.getIdentityProvider().getLogoutUri();
                }
                String userName = serverSession.getUserIdentity();
                // Invalidate session for server cookie
                serverSession.end();

                try
                {
                    redirect(logoutPath, 303, null);
                }
                catch (final IOException ex)
                {
                    Logger.logException(ex);
                    Logger.logError("SAML Identity Broker request failed to create a log-out session for SecSign ID='" + userName
                                    + "': " + ex.getMessage());
                    throw new CodedException2("Could not Log out User '" + userName + "' during SAML Identity Broker Log out request.",
                                              6);
                }
            }
            else
            {
                Logger.logWarning("There is no SAMLIdentityBrokerSession to do a Logout.");
            }
        }
    }

    /**
     * Accepts a relative reference with neither scheme nor authority, such as a plain path.
     * Otherwise the scheme and host must match the base URL ignoring case, and the ports must be
     * equal as URI reports them, where an omitted port is -1; path and query are not compared. A
     * null, empty or unparsable location, or a null base with an absolute target, gives false.
     */
    private static boolean isSameOriginTarget(final String location, final String baseUrl)
    {
        if (location == null || location.isEmpty())
        {
            return false;
        }
        try
        {
            final URI target = new URI(location);
            if (target.getScheme() == null && target.getRawAuthority() == null)
            {
                return true;
            }
            if (baseUrl == null)
            {
                return false;
            }
            final URI base = new URI(baseUrl);
            return target.getScheme() != null && target.getScheme().equalsIgnoreCase(base.getScheme())
                   && target.getHost() != null && target.getHost().equalsIgnoreCase(base.getHost())
                   && target.getPort() == base.getPort();
        }
        catch (URISyntaxException e)
        {
            return false;
        }
    }

    /**
     * Shows the user the error of a failed broker call; without a message, the general message of a
     * failed identity broker login.
     */
    private void redirectWithError(String message, Exception cause, Connection conn)
    {
        // Every caller gets status 500 from sendErrorResponse, including cases such as an unknown
        // IdP or a deactivated user; the cause and connection are passed through unchanged.
        sendErrorResponse(500, message != null ? message
                : CertificateMessages.getMessageForLanguage(getLanguage(), 70000005), cause, conn);
    }

}
