package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Handles locking a SecSign ID through a mailed ticket. GET "Lock" checks a ticket with the final
 * flag false. POST "Lock" with both ID and ticket checks with the flag true and then locks for
 * good. Any other POST "Lock" mails a new lock ticket.
 */
public class SecSignLockAction extends RestRequest implements RequestMarker {

    @Override
    protected void doGet(RequestContext ctx, Connection con)
            throws SecResultException, SecSignerException {
        String command = getPathParam(0);
        if (command == null) {
            throw unknownParameter();
        }
        if (command.equals("Lock")) {
            String SecSignId = getFirstParamValue("SecSignId");
            String ticket = getFirstParamValue("V");
            // An absent or empty ticket makes GET "Lock" do nothing and raise no error. The same
            // holds for "EmailConfirmation" below.
            if (StringUtil.isNotEmpty(ticket)) {
                checkLockTicket(SecSignId, ticket, ctx, con);
            }
        }
        else if (command.equals("EmailConfirmation")) {
            String ticket = getFirstParamValue("V");
            if (StringUtil.isNotEmpty(ticket)) {
                sendEmailConfirmation(ticket, ctx, con);
            }
        }
        else {
            throw unknownParameter();
        }
    }

    @Override
    protected void doPost(RequestContext ctx, Connection con)
            throws SecResultException {
        String command = getPathParam(0);
        if (command == null) {
            throw unknownParameter();
        }
        if (command.equals("Lock")) {
            String ticket = getFirstParamValue("V");
            String SecSignId = getFirstParamValue("SecSignId");
            // Both values must be non-empty to lock. If either is missing, the request falls
            // through to mailing a lock ticket, so a POST carrying only the ID starts the flow.
            if (StringUtil.isNotEmpty(SecSignId) && StringUtil.isNotEmpty(ticket)) {
                result = lockIrrecoverably(SecSignId, ticket, ctx, con);
                return;
            }
            result = sendLockMail(SecSignId, ctx, con);
        }
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection con)
            throws SecResultException {
        throw methodNotAllowed();
    }

    /**
     * Checks an email confirmation ticket.
     *
     * @param ticket the email confirmation ticket
     * @param ctx the context to use
     * @param con the database connection to use
     * @throws SecSignerException in case of internal errors
     * @throws SecResultException in case of any error
     */
    private final void sendEmailConfirmation(String ticket, RequestContext ctx, Connection con)
            throws SecSignerException, SecResultException {
        try {
            getMobileAuthService().validateRestorationCode(ticket, getOrgIdOrDefault(),
                                                           permissionChecker.getUserName(), getRemoteAddress(), null,
                                                           con);
        } catch (AuthSessionException e) {
            // The localized message 50006001 is logged with the exception text before the failure
            // is reported as 500.
            logMessage(CertificateMessages.formatMessageForLanguage(getLanguage(), 50006001,
                                            new String[] {e.getMessage()}));
            throw new SecResultException("Could not check email confirmation ticket: " + e.getMessage(),
                                         500, e);
        }
    }

    /**
     * Irrecoverably locks a SecSign ID.
     *
     * @param SecSignId the ID to lock
     * @param ticket the ticket sent to the user via mail
     * @param ctx the context to use
     * @param con the database connection to use
     * @return the result entity including status "locked" with value true otherwise an exception is thrown
     */
    private final Map<String, Object> lockIrrecoverably(String SecSignId, String ticket, RequestContext ctx,
                                                        Connection con)
    throws SecResultException {

        SecSignIdManager secSignIdMgr = getMobileAuthService();

        // Check the lock ticket first
        try {
            // The ticket is verified before the ID is loaded. A failed check always throws, so the
            // lock step is never reached.
            secSignIdMgr.checkLockTicket(SecSignId, getOrgIdOrDefault(), ticket, true);
        }
        catch (AuthSessionException ex) {
            Logger.logError("Final lock ticket check failed for SecSignID '" + SecSignId + "': " + ex.getMessage());
            Logger.logException(ex);
            // Error code 6 becomes 6000002 and everything else becomes 6000001. checkLockTicket
            // below uses the same mapping, so change both together.
            int errorCode = ex.getErrorCode() == 6 ? 6000002 : 6000001;
            throw new SecResultException(ex.getMessage(), errorCode, ex);
        }
        catch (Exception ex) {
            Logger.logError("Final lock ticket check failed for SecSignID '" + SecSignId + "': " + ex.getMessage());
            Logger.logException(ex);
            throw new SecResultException(ex.getMessage(), 6000001, ex);
        }

        // OK, irrecoverably lock the SecSign ID
        try {
            // Loading and locking share one try block. A failure to load the ID therefore surfaces
            // like a lock failure, through the two-argument SecResultException with no explicit
            // error code.
            secSignIdMgr.lockSecSignIdIrrevocably(secSignIdMgr.loadSecSignId(SecSignId, getOrgIdOrDefault(), true, con),
                                                    null, null, null, null,
                                                    getRemoteAddress(), permissionChecker.getUserName(),
                                                    true,
                                                    con);
            logMessage(CertificateMessages.formatMessageForLanguage(getLanguage(), 50006000,
                                                                    new String[] {SecSignId}));
            Logger.logInfo("SecSign ID '" + SecSignId + "' has been locked irrecoverably!");
            // A single-entry immutable map; nothing may be added to it afterwards.
            return Collections.singletonMap("locked", true);
        }
        catch (Exception ex) {
            Logger.logError("Could not lock SecSignID '" + SecSignId + "': " + ex.getMessage());
            Logger.logException(ex);
            throw new SecResultException(ex.getMessage(), ex);
        }
    }

    /**
     * Checks the lock ticket.
     *
     * @param SecSignId the ID
     * @param ticket the lock ticket
     * @param ctx the context to use
     * @param con the database connection to use
     * @throws SecResultException in case of any error
     */
    private final void checkLockTicket(String SecSignId, String ticket, RequestContext ctx, Connection con)
    throws SecResultException {
        try {
            getMobileAuthService().checkLockTicket(SecSignId, getOrgIdOrDefault(), ticket, false);
        }
        catch (AuthSessionException ex) {
            Logger.logError("Lock ticket check failed for SecSignID '" + SecSignId + "': " + ex.getMessage());
            Logger.logException(ex);
            int errorCode = ex.getErrorCode() == 6 ? 6000002 : 6000001;
            throw new SecResultException(ex.getMessage(), errorCode, ex);
        }
        catch (Exception ex) {
            Logger.logError("Lock ticket check failed for SecSignID '" + SecSignId + "': " + ex.getMessage());
            Logger.logException(ex);
            throw new SecResultException(ex.getMessage(), 6000001, ex);
        }
    }

    /**
     * Sends a mail with a lock ticket to irrecoverably lock a SecSign ID.
     *
     * @param SecSignId the ID to lock
     * @param ctx the context to use
     * @param con the database connection to use
     * @return the current result map
     */
    private final Map<String, Object> sendLockMail(String SecSignId, RequestContext ctx, Connection con)
    throws SecResultException {
        try {
            getMobileAuthService().createLockTicket(SecSignId, getOrgIdOrDefault(),
                                                    permissionChecker.getUserName(), getRemoteAddress(),
                                                    con);
        }
        catch (AuthSessionException e) {
            // Maps creation errors 2 to 2000000, 16 to 2000011 and 17 to 6500000, which also
            // carries the ID as a message argument. Any other code becomes 500.
            switch (e.getErrorCode()) {
                case 2:
                    throw new SecResultException("Cannot send mail with lock ticket to lock SecSign ID: " + e.getMessage(),
                                                 2000000, e);
                case 16:
                    throw new SecResultException("Cannot send mail with lock ticket to lock SecSign ID: " + e.getMessage(),
                                                 2000011, e);
                case 17:
                    throw new SecResultException("Cannot send mail with lock ticket to lock SecSign ID: " + e.getMessage(),
                                                 6500000, new String[] {SecSignId}, e);
                default:
                    throw new SecResultException("Cannot send mail with lock ticket to lock SecSign ID: " + e.getMessage(),
                                                 500, e);
            }
        }
        catch (SecSignerException ex) {
            throw new SecResultException("Cannot send mail with lock ticket to lock SecSign ID: " + ex.getMessage(),
                                         500, ex);
        }
        // Returns the inherited result unchanged, and doPost assigns it back, so a successful
        // mailing leaves result as it was.
        return result;
    }

    @Override
    public StringBuilder createHtml() {
        return null;
    }

    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPostPut;
    }
}
