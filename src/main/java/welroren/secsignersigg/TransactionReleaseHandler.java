/*
 * Handles REST requests for transaction release authentication: a GET without path parameters
 * starts a release, a GET with one session id reports its state, and a DELETE with one session id
 * cancels it. Starting a release first resolves exactly one of four user identifiers to a SecSign
 * ID user name. The inherited buildLoginParameters then creates the authentication session, which
 * is wrapped in a token session carrying the request's transaction title. Each path first checks
 * that the session user holds the matching data process, and the state and cancel paths look the
 * token session up by id with the same value 8 that startRelease uses when creating it.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Collections;
import java.util.Map;

import welroren.mobile.bo.SecSignID;

/**
 * REST transaction release resource.
 */
public class TransactionReleaseHandler
    extends AuthSessionResource
{

    /**
     * Dispatches on the number of path parameters; whatever is stored in the result field becomes
     * the response.
     */
    @Override
    protected void doGet(RequestContext context, Connection con)
    throws SecSignerException, SecResultException
    {
        if(getPathParamCount() < 1) {
            result = startRelease(context, con);
        }
        else if(getPathParamCount() == 1) {
            // Long.parseLong throws NumberFormatException for a non-numeric id, so only numeric
            // ids reach the state query.
            result = buildAuthSessionResponse(Long.parseLong(getPathParam(0)), context, con);
        }
        else {
            throw wrongParameterCount();
        }
    }

    @Override
    protected void doDelete(RequestContext context, Connection con)
    throws SecSignerException, SecResultException
    {
        if(getPathParamCount() == 1) {
            // The same numeric id rule applies to cancelling; no path parameter or more than one
            // is rejected as a wrong parameter count.
            result = cancelRelease(Long.parseLong(getPathParam(0)), context, con);
        }
        else {
            throw wrongParameterCount();
        }
    }

    // -------------------- helper --------------------

    /**
     * Starts a transaction release auth session and returns the login parameters.
     */
    private final Map<String, Object> startRelease(RequestContext context, Connection con)
    throws SecResultException
    {
        // The permission check runs before any parameter is read, so a user without this data
        // process gets 403 even for a malformed request.
        if(session.hasDataProcess("welroren.secsignid.rest.v2.TransactionRelease.startTransactionRelease", context, con) == false) {
            throw new SecResultException("User '"+session.getUserDisplayName()
                +"' is not allowed to start transaction release "
                +"authentication for a secsign id.", 403);
        }

        String secSignId = getFirstParamValue("secsignid");
        String username  = getFirstParamValue("username");
        String guid      = getFirstParamValue("guid");
        String extPersonId= getFirstParamValue("personid");

        // Counts how many of the four identifier parameters are present, because the user must be
        // named in exactly one way. For example, secsignid alone gives 1 and is used directly,
        // while username plus guid gives 2 and yields a 400 that lists all four values.
        int secSignIdParameterCount = 0;
        if(secSignId != null) {
            secSignIdParameterCount++;
        }
        if(username != null) {
            secSignIdParameterCount++;
        }
        if(guid != null) {
            secSignIdParameterCount++;
        }
        if(extPersonId != null) {
            secSignIdParameterCount++;
        }

        if(secSignIdParameterCount == 0) {
            throw new SecResultException("Cannot request an authentication session. None of the username parameters is set.", 400);
        }
        if(secSignIdParameterCount != 1) {
            throw new SecResultException("Cannot request an authentication session. More than one username parameters is specified: secsignid=" + secSignId + ", username=" + username + ", extguid=" + guid + ", extpersonid=" + extPersonId, 400);
        }

        // Try to find existing secsignid
        if(secSignId == null) {
            // Runs only when secsignid is absent. Each branch follows the same rule: a null array
            // is a 400, a single match is taken as is, and several matches are narrowed by
            // findActiveSecSignId, with a 400 naming the match count if that returns null.
            try {
                SecSignIdBL sBL = new SecSignIdBL(context, getIdentityProvider());
                UserStatusDao uDao = new UserStatusDao(context, getIdentityProvider());
                if(username != null) {
                    SecSignID[] ids = sBL.getSecSignIdsForExtUserName(username, getOrgId(), con);
                    if(ids == null) {
                        throw new SecResultException("Cannot request an authentication session for transaction release. No SecSignID found for extern username '" + username + "'.", 400);
                    }
                    else if(ids.length == 1) {
                        secSignId = ids[0].getUserName();
                    }
                    else {
                        SecSignID secsignId = uDao.findActiveSecSignId(ids, con);
                        if(secsignId == null) {
                            throw new SecResultException("Cannot request an authentication session for transaction release. Found " + ids.length + " SecSignID users for extern username '" + username + "'.", 400);
                        }
                        else {
                            secSignId = secsignId.getUserName();
                        }
                    }
                }
                else if(guid != null) {
                    SecSignID[] ids = sBL.getSecSignIdsForExtGuid(guid, getOrgId(), con);
                    if(ids == null) {
                        throw new SecResultException("Cannot request an authentication session for transaction release. No SecSignID found for extern guid '" + guid + "'.", 400);
                    }
                    else if(ids.length == 1) {
                        secSignId = ids[0].getUserName();
                    }
                    else {
                        SecSignID secsignId = uDao.findActiveSecSignId(ids, con);
                        if(secsignId == null) {
                            throw new SecResultException("Cannot request an authentication session for transaction release. Found " + ids.length + " SecSignID users for extern guid '" + guid + "'.", 400);
                        }
                        else {
                            secSignId = secsignId.getUserName();
                        }
                    }
                }
                else if(extPersonId != null) {
                    SecSignID[] ids = sBL.getSecSignIdsForExtPersonId(extPersonId, getOrgId(), con);
                    if(ids == null) {
                        throw new SecResultException("Cannot request an authentication session for transaction release. No SecSignID found for extern person id '" + extPersonId + "'.", 400);
                    }
                    else if(ids.length == 1) {
                        secSignId = ids[0].getUserName();
                    }
                    else {
                        SecSignID secsignId = uDao.findActiveSecSignId(ids, con);
                        if(secsignId == null) {
                            throw new SecResultException("Cannot request an authentication session for transaction release. Found " + ids.length + " SecSignID users for extern person id '" + extPersonId + "'.", 400);
                        }
                        else {
                            secSignId = secsignId.getUserName();
                        }
                    }
                }
            }
            catch(Exception e) {
                // Any exception from the lookups lands here, including the SecResultExceptions
                // thrown above, and is logged and rethrown as a 400 with the message prefixed once
                // more.
                Logger.logExceptionWithMessage(e, "Cannot request an authentication session for transaction release: " + e.getMessage());
                throw new SecResultException("Cannot request an authentication session for transaction release: " + e.getMessage(), 400);
            }
        }

        // buildLoginParameters is expected to set the inherited authSession on success; the
        // returned map is the response body in either case.
        Map<String, Object> result = super.buildLoginParameters(secSignId, context, con);

        // build the session id
        if(super.authSession != null) {
            // The token session is created with the same value 8 that buildAuthSessionResponse and
            // cancelRelease pass to findSessionById, so a release started here can be found by
            // them later; it holds exactly this one auth session.
            TokenSession ts = (TokenSession)startSession(null, secSignId, 8, false);
            ts.setAuthSessions(Collections.singletonList(super.authSession));

            // The title is optional; when the parameter is absent, getFirstParamValue gives null
            // and that value is passed on unchanged.
            String transactionTitle = getFirstParamValue("transactiontitle");
            setTransactionTitle(transactionTitle, ts, context, con);
        }
        else if(result.get("exception") == null) { // otherwise the result already carries the exception
            // Having no auth session and no "exception" entry means nothing reports the failure,
            // so a 500 is raised; when an "exception" entry exists, the map is returned as the
            // response instead.
            throw new SecResultException("Could not create an authentication session for transaction", 500);
        }

        return result;
    }

    /**
     * Queries the state of the transaction release authentication session with the given id.
     */
    private final Map<String, Object> buildAuthSessionResponse(long sessionId
                                                                , RequestContext context
                                                                , Connection con)
    throws SecResultException
        , SecSignerException
    {
        // Reading the state needs its own data process, separate from the one for starting a
        // release.
        if(session.hasDataProcess("welroren.secsignid.rest.v2.TransactionRelease.getTransactionReleaseState", context, con) == false) {
            throw new SecResultException("User '"+session.getUserDisplayName()
                            +"' is not allowed to get state of transaction release for a secsign id.", 403);
        }

        // This local TokenSession shadows the inherited session field: the permission check above
        // uses the inherited field, and the state query receives the token session found by id
        // within the caller's organisation.
        TokenSession session = (TokenSession) getWebService().findSessionById(sessionId, 8, getOrgId());

        return super.queryAuthSessionState(sessionId, session, context, con);
    }

    private final Map<String, Object> cancelRelease(long sessionId, RequestContext context, Connection con)
    throws SecResultException
    , SecSignerException
    {
        if(session.hasDataProcess("welroren.secsignid.rest.v2.TransactionRelease.cancelTransactionRelease", context, con) == false) {
            throw new SecResultException("User '"+session.getUserDisplayName()
                            +"' is not allowed to cancel transaction release "
                            +"authentication for a secsign id.", 403);
        }

        // Cancelling is scoped like the state query: the token session is looked up by id, the
        // value 8 and the caller's org id, then handed to the inherited cancelAuthSession.
        TokenSession session = (TokenSession) getWebService().findSessionById(sessionId, 8, getOrgId());
        return cancelAuthSession(sessionId, session, context, con);
    }
}
