/*
 * Drives FIDO credential registration during the onboarding step of a login session. GET redirects
 * to "/" when an active session exists, when there is no session, or when the login session may
 * proceed from a forward. Otherwise it forwards the session to the onboarding step if FIDO is not
 * allowed there, or prepares registration options for the user. POST checks the same session
 * state, completes registration from posted fields and, on success, advances the login session
 * with a redirect URL. Both paths write into the inherited result map and cast the inherited
 * session to SecSignLoginSession.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

/**
 * Handle FIDO authentication requests.
 */
public class FidoLoginHandler extends RestRequest implements RequestMarker {

    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPost;
    }

    @Override
    protected void doGet(final RequestContext context, final Connection conn) throws SecResultException {
        final ServerSession activeSession = findActiveSession();
        // Evaluation order matters: a null session sends the user to "/" before the cast on the
        // right is ever evaluated.
        if ((activeSession != null && activeSession.isActive()) || this.session == null || ((SecSignLoginSession) session).canProceedFromForward()) {

            // Active session is found, redirect to main app.
            result.clear();
            result.put("sendredirect", "/");

        } else {
            final SecSignLoginSession loginSession = (SecSignLoginSession) session;
            // Outside the onboarding state for FIDO, the session's forward map becomes the
            // response instead of registration data.
            if (!SecSignLoginSession.checkSessionAllowed(this.session, SecSignLoginSession.SessionState.ONBOARDING, LoginMethod.FIDO)) {
                result.putAll(loginSession.forwardToStep(SecSignLoginSession.SessionState.ONBOARDING, LoginMethod.FIDO));
            } else {

                prepareFidoRegistration(session.getUserIdentity(), conn);
            }
        }
    }

    @Override
    protected void doPost(final RequestContext requestContext, final Connection conn) throws SQLException, SecSignerException, SecResultException {
        // Casting null yields null, so a missing session reaches the explicit null check below
        // rather than failing here.
        final SecSignLoginSession loginSession = (SecSignLoginSession) this.session;
        if (!SecSignLoginSession.checkSessionAllowed(this.session, SecSignLoginSession.SessionState.ONBOARDING, LoginMethod.FIDO)) {
            if (loginSession == null) {
                throw new SecResultException("This request is not allowed! Error code: LOGIN-RTL-N1");
            }
            result.putAll(loginSession.forwardToStep(SecSignLoginSession.SessionState.ONBOARDING, LoginMethod.FIDO));
        } else {

            // Registration looks the user up by the session's login name, while the redirect below
            // resolves loginSession.getUserName().
            final boolean fidoRegSuccess = completeFidoRegistration(session.getLoginName(), requestContext, conn);

            // A false result, meaning a wrong type or a missing field, adds nothing to the result
            // and raises no error.
            if (fidoRegSuccess) {
                // Registration successful, proceed with next login step
                final String redirectPage = getRedirectUrl(resolveSecSignId(loginSession.getUserName(), requestContext, conn), true, requestContext, conn);
                // The next step is recorded as FIDO_WITH_PW, not plain FIDO.
                result.putAll(loginSession.nextLoginStep(SecSignLoginSession.SessionState.ONBOARDING, LoginMethod.FIDO_WITH_PW, redirectPage, this, requestContext, conn));
            }
        }
    }

    /*
    *****************************************************************************************************************
    **                              Internal methods                                                               **
    **                              ----------------                                                               **
    *****************************************************************************************************************
    */

    private final void prepareFidoRegistration(final String userAccountName, final Connection conn) throws SecResultException {
        // Options are built only when no credential exists for this user under this relying-party
        // id; otherwise only success is returned. Any exception, including one from resolving the
        // user, is logged with the account name and replaced by a generic internal error.
        try {
            RequestContext context = RequestContext.getInstance();

            final FidoCredentialService credentialService = new FidoCredentialService(context, getIdentityProvider());
            // The request host serves as the relying-party id and is passed as both id and name
            // below.
            final String rpId = getRequest().getHost();
            final SecSignID secSignId = resolveSecSignId(userAccountName, context, conn);

            if (credentialService.findByIdAndRpId(secSignId.getId(), rpId, conn).isEmpty()) {

                String displayNameParam = getFirstParamValue(new String[]{"displayName"});
                // Without a displayName parameter, account "user1" gets "user1 Fido Login".
                if (StringUtil.isNullOrEmpty(displayNameParam)) {
                    displayNameParam = userAccountName + " Fido Login";
                }

                final CreationOptions options = FidoCeremonyService.createRegistrationOptions(
                        rpId,
                        rpId,
                        secSignId,
                        secSignId.getUserName(),
                        displayNameParam,
                        displayNameParam,
                        null,
                        getRequest().getUserAgent(),
                        credentialService,
                        conn);

                // "type" tells the client to run a registration, with the options under
                // "requestOptions".
                result.put("type", "register");
                result.put("requestOptions", options.toRequestMap());
            }

            // Success is set even when a credential already exists and no options are sent.
            result.put("success", Boolean.TRUE);
        } catch (final Exception e) {
            Logger.logExceptionWithMessage(e, "An error occured when preparing a Fido Login for user:'" + userAccountName + "'");
            throw internalError("An error occured when preparing the Fido login");
        }
    }

    /**
     * Returns true only when "type" equals "register" ignoring case, all three fields are present
     * and finishRegistration does not throw. A throw becomes a SecResultException, and any other
     * case returns false. The user is resolved first in every case.
     */
    public boolean completeFidoRegistration(final String userAccountName, final RequestContext context, final Connection conn) throws SecResultException {
        final SecSignID secSignId = resolveSecSignId(userAccountName, context, conn);

        if ("register".equalsIgnoreCase(getFirstParamValue(new String[]{"type"}))) {

            final String credentialId = getFirstParamValue(new String[]{"credentialId"});
            final String clientDataJson = getFirstParamValue(new String[]{"clientDataJSON"});
            final String attestationObjectBase64 = getFirstParamValue(new String[]{"attestationObjectBase64"});

            if (credentialId != null && clientDataJson != null && attestationObjectBase64 != null) {
                try {
                    FidoCeremonyService.finishRegistration(secSignId, credentialId, clientDataJson, attestationObjectBase64, new FidoCredentialService(context, getIdentityProvider()), conn);
                } catch (Exception e) {
                    Logger.logException(e);
                    throw new SecResultException("Could not complete FIDO registration.");
                }
            } else {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    @Override
    protected void doDelete(final RequestContext requestContext, final Connection conn) throws SecResultException {
        throw methodNotAllowed();
    }

    @Override
    public StringBuilder createHtml() {
        // No HTML view; null is returned.
        return null;
    }
}
