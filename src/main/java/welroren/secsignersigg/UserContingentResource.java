/*
 * Serves a REST resource and HTML page for user contingents: per-manager quotas of signature,
 * seal, remote-signature and identification counts, plus the assignments that tie users to a
 * contingent. GET fills the inherited result map by the first URL parameter ("Assign", "Manage" or
 * neither), and can also join a contingent by invite code or email an invitation. createHtml later
 * reads that same map and picks a template by the same URL test, so the keys each GET branch
 * stores must match the keys createHtml reads. POST creates or updates a contingent, toggles its
 * confirmation requirement, or lets a member join or leave; DELETE removes a manager's contingent.
 */
package welroren.secsignersigg;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;
import welroren.user.bo.UsrCntngntHistry;

/**
 * The session, the result map and the URL and parameter helpers used below are not declared here
 * and come from RestRequest. Each handler reads them within a single request.
 */
public class UserContingentResource extends RestRequest {
    @Override
    protected Set<Integer> allowedMethods() {
        // The returned set decides which HTTP methods reach the handlers; this class overrides
        // doGet, doPost and doDelete to match.
        return methodsGetPostDelete;
    }

    /**
     * Handles reads. An invitecode parameter first joins the caller to the matching contingent,
     * independent of what follows. Then exactly one of four branches runs: the
     * emailaddresstoinvite branch, which takes priority over the URL so an invitation request
     * never renders Assign or Manage data, then Assign, then Manage, then the plain member view.
     */
    @Override
    protected void doGet(RequestContext requestContext, Connection connection) throws SQLException, SecSignerException, SecResultException {
        // The four session guards run before any DAO call because every branch below dereferences
        // the session's ID, its user ID and that user ID's id. A missing piece surfaces as
        // IllegalArgumentException rather than as a result error with a status code.
        if (this.session == null) {
            throw new IllegalArgumentException("Session is null.");
        }
        
        if (this.session.getSecSignId() == null) {
            throw new IllegalArgumentException("LoggedIn SecSign ID in session is null.");
        }

        if (this.session.getUserId() == null) {
            throw new IllegalArgumentException("UserId in session is null.");
        }
    
        if (this.session.getUserId().getId() == null) {
            throw new IllegalArgumentException("UserIdId in session is null.");
        }

        // create dao for UserContingent and UsrCntngntAssign
        UserContingentDao userContingentDao = new UserContingentDao(requestContext, this.getDaoContext());
        // Both DAOs are built once and shared by the invite-code step and by whichever branch runs
        // after it, all on the same connection.
        UsrCntngntAssignDao usrCntngntAssignDao = new UsrCntngntAssignDao(requestContext, this.getDaoContext());

        // Joining by invite code also happens on GET. After a successful insert the method falls
        // through into the branch chain, so with no other parameter the member view below renders
        // the new assignment at once, as pending or confirmed.
        if (this.hasParameter("invitecode")) {
            String invitecodeFromRequest = getFirstParamValue("invitecode");

            // If the parameter is present but its first value is null, the join is skipped without
            // an error and the branch chain runs as usual.
            if (invitecodeFromRequest != null) {
                UserContingent userContingentForQuery = new UserContingent();
                userContingentForQuery.setInvitecode(invitecodeFromRequest);

                List<UserContingent> usersContingents = userContingentDao.findByExample(userContingentForQuery, connection);
                
                // either not found (0) or multiple (>1), throw error
                if (usersContingents.size() != 1) {
                    // Zero matches and several matches are rejected with the same message, so the
                    // caller cannot tell an unknown code from an ambiguous one.
                    throw new SecResultException("Invitation code is invalid.");
                }

                // check that the user contingent is in the same org
                if (!usersContingents.get(0).getOrgId().equals(this.session.getSecSignId().getOrgId())) {
                    // A cross-org code is logged with both org ids and raised as
                    // IllegalStateException, not SecResultException, so it carries no result
                    // message or status code of its own.
                    Logger.logError("UserContingent OrgId " + usersContingents.get(0).getOrgId() + " does not equal loggedin secsignid OrgId " + this.session.getSecSignId().getOrgId());
                    throw new IllegalStateException("OrgId mismatch of contingent and user");
                }
                UsrCntngntAssign usrcntngntassign = new UsrCntngntAssign();

                // check that the user is not already assigned to a contingent
                usrcntngntassign.setUserIdID(this.session.getUserId().getId());
                // countBo is given an example with only the user id set, so it counts this user's
                // assignments in any contingent. A count of one or more blocks the join, so a user
                // who is already assigned cannot add a second assignment here.
                long numberOfAssignmentsForAdmin = usrCntngntAssignDao.countBo(usrcntngntassign, connection);
                if (numberOfAssignmentsForAdmin > 0L) {
                    throw new SecResultException("You are already invited to a signature contingent. Please leave your current contingent before joining a new one.");
                }

                // create user contingent assignment
                UsrCntngntAssign usrCntngntAssignToInsert = new UsrCntngntAssign();
                usrCntngntAssignToInsert.setUserIdID(this.session.getUserId().getId());
                usrCntngntAssignToInsert.setUserContingentId(usersContingents.get(0).getUserContingentId());
                // The new assignment's confirmed flag is the inverse of the contingent's
                // confirmRequired: with confirmRequired true the row starts unconfirmed and the
                // member view shows the pending page; with false the user sees the contingent
                // details immediately.
                usrCntngntAssignToInsert.setConfirmed(!usersContingents.get(0).getConfirmRequired());
                try {
                    // Any failure of the insert, unchecked ones included, is logged and rethrown
                    // as a SecResultException whose message carries the cause's message.
                    usrCntngntAssignDao.saveBoFlagged(usrCntngntAssignToInsert, connection, false);
                } catch (Exception ex) {
                    Logger.logException(ex);
                    throw new SecResultException("Can't insert user into new contingent: " + ex.getMessage());
                }
            }
        }

        // if this is an invitation, then...
        if (this.hasParameter("emailaddresstoinvite")) {
            // The invitation always uses the contingent that findContingent returns for the
            // logged-in ID; if there is none the request ends with 403 before the email address is
            // even checked.
            UserContingent userContingent = userContingentDao.findContingent(this.session.getSecSignId(), connection);

            // The result is replaced by an empty map before the checks, so it stays empty if any
            // of them fails.
            this.result = new HashMap<>();

            if (userContingent == null) {
                throw new SecResultException("User '" + this.session.getUserIdentity() + "' got no user contingent to manage.", 403);
            }

            // validate email to invite
            String emailToInvite = this.getParameter("emailaddresstoinvite");
            // The only check on the address is that it is non-null and contains '@'; anything
            // else, such as "name.example", gets 403.
            if (emailToInvite == null || !emailToInvite.contains("@")) {
                throw new SecResultException("Given email is not valid", 403);
            }

            Logger.logTrace("Sending invitation email for user contingent of " + this.session.getUserIdentity() + " to " + emailToInvite);

            // send email
            String returnUrl = null;
            try {
                // The link points back at this resource's GET with the contingent's invite code as
                // the query parameter, so opening it runs the invite-code join at the top of
                // doGet. URL-encoding keeps codes with reserved characters intact; UTF-8 is a
                // charset every Java runtime must support.
                returnUrl = this.getServerBaseUrl() + "/rest/v2/UserContingent?invitecode=" + URLEncoder.encode(userContingent.getInvitecode(), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                Logger.logException(ex);
                throw new SecResultException("Can't encode url", 500);
            }
            
            // The email pattern gets the invite code, the sender's user name under two keys and
            // the join link under two keys, so the pattern text may use either name for each.
            Map<String, String> pattern = new HashMap<>();
            pattern.put("OTP", userContingent.getInvitecode());
            pattern.put("SECSIGNID", this.session.getSecSignId().getUserName());
            pattern.put("USER_NAME", this.session.getSecSignId().getUserName());
            pattern.put("OTP_RETURN_URL", returnUrl);
            pattern.put("OTP_LINK", returnUrl);

            try {
              // A false return from send and an AuthSessionException both end the request with a
              // 500 result error, so the use logging below runs only after the email was reported
              // as sent.
              if (!EmailPatternUtils.create(61, getSessionOrgId()).addRecipient(emailToInvite).addParameters(pattern).send(getLanguage(), connection)) {
                throw new SecResultException("Can't send email", 500);
              }
            } catch (AuthSessionException ex) {
              Logger.logException(ex);
              throw new SecResultException("Can't send email", 500);
            }

            // log secsignid use
           SecSignIdUseBL secSignIdUseBL = new SecSignIdUseBL(requestContext, null);
           InetAddress clientAddr = this.getClientAddress();
           // A null client address leaves the logged IP null instead of failing the request.
           String clientIpStr = ((clientAddr != null) ? clientAddr.getHostAddress() : null);
           String clientUaStr = this.getRequest().getUserAgent();

           SecSignIDUse secSignIDUse = new SecSignIDUse();
           // The use record ties the sending to the logged-in ID together with the client's IP,
           // user agent and this resource's path.
           secSignIDUse.setSecSignIdId(this.session.getSecSignId().getId());
           secSignIDUse.setSecSignIDUseTypeId(Long.valueOf(19L));
           secSignIDUse.setServiceIpAddr(clientIpStr);
           secSignIDUse.setServiceType("/rest/v2/UserContingent");
           secSignIDUse.setBrowserUserAgent(clientUaStr);

           try {
            // If logging fails the request reports 500, although the email has already been sent
            // at that point.
            secSignIdUseBL.insert(secSignIDUse, connection);
          } catch (Exception ex) {
            Logger.logException(ex);
            throw new SecResultException("Could not log the sending of an e-mail in the database", 500);
          }
        }
        // if request is "Assign"
        else if (this.isUsingRestDefaults() && this.getUrlParamCount() >= 1 && this.getUrlParam(0).equalsIgnoreCase("Assign")) {
            // Assign is reached only with rest defaults on and a first URL parameter equal to
            // "Assign", ignoring case, and requires the getUserContingent data-process permission.
            if (! this.session.hasDataProcess("welroren.secsignid.rest.v2.UserContingent.getUserContingent", requestContext, connection)) {
                throw new SecResultException("User '" + this.session.getUserIdentity() + "' is not allowed to get user contingents.", 403);
            }

            // With a username the branch reports either the contingent that user manages or
            // all-zero quotas for creating one. Without a username the result stays empty, which
            // createHtml turns into the user-selection page.
            if (this.hasParameter("username")) {
                // check if username exists as secsignId
                SecSignID secsignidUser = this.getSecSignId(this.getParameter("username"), true, requestContext, connection);

                // Unlike the Manage branch, the lookup here is for the named user, not for the
                // logged-in ID.
                UserContingent userContingent = userContingentDao.findContingent(secsignidUser, connection);

                this.result = new HashMap<>();

                if (userContingent != null) {
                    // Each quota is stored as a String because createHtml casts every quota value
                    // to String; usercontingentexists stays a Boolean and is converted with
                    // toString there.
                    this.result.put("usercontingentexists", Boolean.valueOf(true));
                    this.result.put("managerusername", secsignidUser.getUserName());
                    this.result.put("simpleSig", userContingent.getSimpleSig().toString());
                    this.result.put("advancedSig", userContingent.getAdvancedSig().toString());
                    this.result.put("advancedSeal", userContingent.getAdvancedSeal().toString());
                    this.result.put("qualifiedSealId", userContingent.getQualifiedSealId().toString());
                    this.result.put("qualifiedSig", userContingent.getQualifiedSig().toString());
                    this.result.put("qualifiedSeal", userContingent.getQualifiedSeal().toString());
                    this.result.put("simpleRmtSig", userContingent.getSimpleRmtSig().toString());
                    this.result.put("advancedRmtSig", userContingent.getAdvancedRmtSig().toString());
                    this.result.put("qualifiedRmtSig", userContingent.getQualifiedRmtSig().toString());
                    this.result.put("qualifiedRmtSeal", userContingent.getQualifiedRmtSeal().toString());
                    this.result.put("identification", userContingent.getIdentification().toString());
                } else {

                    // A user who manages no contingent but is a member of another one cannot have
                    // one created, so instead of an empty form the request fails with 403 naming
                    // that contingent's manager.
                    UsrCntngntAssign assignment= usrCntngntAssignDao.getAssignByUserId(secsignidUser.getUserIdId(), connection);

                    if (assignment != null) {
                        UserContingent userContingentOfAssignedUser = userContingentDao.getById(usrCntngntAssignDao.getAssignByUserId(secsignidUser.getUserIdId(), connection).getUserContingentId(), connection);
                        SecSignID secSignId = getSecSignId(userContingentOfAssignedUser.getAdmin(), requestContext, connection);
                        String otherContingentManagerUsername = secSignId.getUserName();
                        throw new SecResultException("Can't create a user contingent for " + this.getParameter("username") + " because it is already assigned to a user contingent managed by " + otherContingentManagerUsername, 403);
                    }

                    // Every quota reads "0" so the admin form starts blank, and
                    // usercontingentexists false feeds the %exists% placeholder so the page can
                    // tell creation from update.
                    this.result.put("usercontingentexists", Boolean.valueOf(false));
                    this.result.put("managerusername", secsignidUser.getUserName());
                    this.result.put("simpleSig", "0");
                    this.result.put("advancedSig", "0");
                    this.result.put("advancedSeal", "0");
                    this.result.put("qualifiedSealId", "0");
                    this.result.put("qualifiedSig", "0");
                    this.result.put("qualifiedSeal", "0");
                    this.result.put("simpleRmtSig", "0");
                    this.result.put("advancedRmtSig", "0");
                    this.result.put("qualifiedRmtSig", "0");
                    this.result.put("qualifiedRmtSeal", "0");
                    this.result.put("identification", "0");
                }
            } else {
                // no username given, so we only render the template with the empty fields.
                this.result = new HashMap<>();
            }
        } else if (this.isUsingRestDefaults() && this.getUrlParamCount() >= 1 && this.getUrlParam(0).equalsIgnoreCase("Manage")) {
            // check if admin already has a contingent
            UserContingent userContingent = userContingentDao.findContingent(this.session.getSecSignId(), connection);

            // Manage shows the caller's own contingent. Unlike Assign it checks no data-process
            // permission; it only needs findContingent to return a contingent for the logged-in
            // ID, otherwise 403.
            this.result = new HashMap<>();

            if (userContingent == null) {
                throw new SecResultException("User '" + this.session.getUserIdentity() + "' got no user contingent to manage.", 403);
            }

            // put the found user contingent to the result
            this.result.put("managerusername", this.session.getSecSignId().getUserName());
            this.result.put("simpleSig", userContingent.getSimpleSig().toString());
            this.result.put("advancedSig", userContingent.getAdvancedSig().toString());
            this.result.put("advancedSeal", userContingent.getAdvancedSeal().toString());
            this.result.put("qualifiedSealId", userContingent.getQualifiedSealId().toString());
            this.result.put("qualifiedSig", userContingent.getQualifiedSig().toString());
            this.result.put("qualifiedSeal", userContingent.getQualifiedSeal().toString());
            this.result.put("simpleRmtSig", userContingent.getSimpleRmtSig().toString());
            this.result.put("advancedRmtSig", userContingent.getAdvancedRmtSig().toString());
            this.result.put("qualifiedRmtSig", userContingent.getQualifiedRmtSig().toString());
            this.result.put("qualifiedRmtSeal", userContingent.getQualifiedRmtSeal().toString());
            this.result.put("identification", userContingent.getIdentification().toString());
            // Manage also exposes the invite code, used by the invitation email, and the
            // confirmRequired flag, which the POST to Manage/Confirmswitch flips.
            this.result.put("invitecode", userContingent.getInvitecode());
            this.result.put("confirmrequired", userContingent.getConfirmRequired().toString());

            // get number of users
            long numberOfContingentUsers = usrCntngntAssignDao.countByContingentAndConfirmed(userContingent.getUserContingentId(), Boolean.valueOf(true), connection);
            // Members are counted twice, once per confirmed state; for example five confirmed and
            // two pending assignments give numberofusers "5" and numberofunconfirmedusers "2".
            this.result.put("numberofusers", String.valueOf(numberOfContingentUsers));
            long numberOfUnconfirmedContingentUsers = usrCntngntAssignDao.countByContingentAndConfirmed(userContingent.getUserContingentId(), Boolean.valueOf(false), connection);
            this.result.put("numberofunconfirmedusers", String.valueOf(numberOfUnconfirmedContingentUsers));
        } else {
            // request is a normal user
            UsrCntngntAssign usrCntngntAssign = usrCntngntAssignDao.getAssignByUserId(this.session.getUserId().getId(), connection);


            // render template "user is not invited to a user contingent"
            if (usrCntngntAssign == null) {
                // An empty map, holding neither invitationpending nor usercontingent, makes
                // createHtml render the not-invited page.
                this.result = new HashMap<>();
                return;
            }

            // The contingent is loaded through the assignment's contingent id, and its manager
            // through the contingent's admin user id.
            UserContingent userContingent = userContingentDao.getById(usrCntngntAssign.getUserContingentId(), connection);

            SecSignIdBL secSignIdBL = new SecSignIdBL(requestContext, this.getDaoContext());
            SecSignID contingentManager = secSignIdBL.getSecSignIdForUserIdId(userContingent.getAdmin(), connection);

            // Both org checks must pass before anything is rendered: the contingent must share its
            // org with its manager and with the logged-in ID, otherwise the mismatch is logged and
            // IllegalStateException is thrown.
            if (!userContingent.getOrgId().equals(contingentManager.getOrgId())) {
                Logger.logError("UserContingent OrgId " + userContingent.getOrgId() + " does not equal manager OrgId " + contingentManager.getOrgId());
                throw new IllegalStateException("OrgId mismatch of contingent and manager");
            }

            if (!userContingent.getOrgId().equals(this.session.getSecSignId().getOrgId())) {
                Logger.logError("UserContingent OrgId " + userContingent.getOrgId() + " does not equal loggedin secsignid OrgId " + this.session.getSecSignId().getOrgId());
                throw new IllegalStateException("OrgId mismatch of contingent and user");
            }

            if (!usrCntngntAssign.getConfirmed()) {
                /* if not confirmed -> renders invitation is still pending
                   and the contingent manager is displayed.
                */
                this.result = new HashMap<>();
                // While pending, only the marker and the manager's name are stored; the quotas are
                // not put into the result until the assignment is confirmed.
                this.result.put("invitationpending", Boolean.TRUE);
                this.result.put("managerusername", contingentManager.getUserName());
            } else {
                /* render user of user contingent with the contingent details */
                this.result = new HashMap<>();
                // usercontingent is a marker key; createHtml tests for its presence, not for its
                // value.
                this.result.put("usercontingent", Boolean.TRUE);
                this.result.put("managerusername", contingentManager.getUserName());
                this.result.put("simpleSig", userContingent.getSimpleSig().toString());
                this.result.put("advancedSig", userContingent.getAdvancedSig().toString());
                this.result.put("advancedSeal", userContingent.getAdvancedSeal().toString());
                this.result.put("qualifiedSealId", userContingent.getQualifiedSealId().toString());
                this.result.put("qualifiedSig", userContingent.getQualifiedSig().toString());
                this.result.put("qualifiedSeal", userContingent.getQualifiedSeal().toString());
                this.result.put("simpleRmtSig", userContingent.getSimpleRmtSig().toString());
                this.result.put("advancedRmtSig", userContingent.getAdvancedRmtSig().toString());
                this.result.put("qualifiedRmtSig", userContingent.getQualifiedRmtSig().toString());
                this.result.put("qualifiedRmtSeal", userContingent.getQualifiedRmtSeal().toString());
                this.result.put("identification", userContingent.getIdentification().toString());
            }
        }
    }

    /**
     * Handles writes with the same session guards as doGet. Assign creates a contingent for the
     * named user or updates its counters, Manage can toggle the confirmation requirement, and any
     * other path is a member joining by invite code or leaving. Only the Manage branch sets the
     * result, and only to an empty map.
     */
    @Override
    protected void doPost(RequestContext requestContext, Connection connection) throws SQLException, SecSignerException, SecResultException {
        if (this.session == null) {
            throw new IllegalArgumentException("Session is null.");
        }
        
        if (this.session.getSecSignId() == null) {
            throw new IllegalArgumentException("LoggedIn SecSign ID in session is null.");
        }

        if (this.session.getUserId() == null) {
            throw new IllegalArgumentException("UserId in session is null.");
        }
    
        if (this.session.getUserId().getId() == null) {
            throw new IllegalArgumentException("UserIdId in session is null.");
        }

        if (this.isUsingRestDefaults() && this.getUrlParamCount() >= 1 && this.getUrlParam(0).equalsIgnoreCase("Assign")) {
            // get the username of the user to assign from the request parameters
            String userToAssignUsername = this.getParameter("username");
            // A missing username fails through unparsableParameter before any lookup or permission
            // check.
            if (userToAssignUsername == null) {
                throw unparsableParameter("username");
            }
            // check if username exists as secsignId
            SecSignID secsignIdOfUserToAssign = this.getSecSignId(userToAssignUsername, true, requestContext, connection);

            // get user contingent if user is a contingent admin
            UserContingentDao userContingentDao = new UserContingentDao(requestContext, this.getDaoContext());
            // Whether the named user already manages a contingent picks the path: creation,
            // needing the createUserContingent permission, or update, needing
            // updateUserContingent.
            UserContingent userContingent = userContingentDao.findContingent(secsignIdOfUserToAssign, connection);
            if (userContingent == null) {
                // user is not a contingent admin, so we create a new contingent
                // check it we have permission for this
                if (!this.session.hasDataProcess("welroren.secsignid.rest.v2.UserContingent.createUserContingent", requestContext, connection)) {
                    throw new SecResultException("User '" + this.session.getUserIdentity() + "' is not allowed to create user contingents.", 403);
                }

                // new contingent
                Logger.logTrace("Creating new user contingent for " + secsignIdOfUserToAssign);
                userContingent = new UserContingent();
                // The named user becomes the admin while the session user is recorded as creator.
                // The org comes from the session, and confirmRequired starts TRUE, so later
                // invite-code joins stay pending until the manager switches it off.
                userContingent.setAdmin(secsignIdOfUserToAssign.getUserIdId());
                userContingent.setOrgId(this.getSessionOrgId());
                userContingent.setDateCreated(new Date());
                userContingent.setCreatedBy(this.session.getUserId().getId());
                userContingent.setConfirmRequired(Boolean.TRUE);
                // The invite code is obtained from the DAO before the insert; the invite-code
                // joins in doGet and doPost accept a code only when exactly one contingent carries
                // it.
                userContingent.setInvitecode(userContingentDao.reserveUniqueInvitecode(connection));

                // create user contingent quota
                UserContingentUpdate userContingentQuota = buildQuotaFromRequest();
                userContingent.setSimpleSig(userContingentQuota.simpleSig);
                userContingent.setAdvancedSig(userContingentQuota.advancedSig);
                userContingent.setAdvancedSeal(userContingentQuota.advancedSeal);
                userContingent.setQualifiedSealId(userContingentQuota.qualifiedSealId);
                userContingent.setQualifiedSig(userContingentQuota.qualifiedSig);
                userContingent.setQualifiedSeal(userContingentQuota.qualifiedSeal);
                userContingent.setSimpleRmtSig(userContingentQuota.simpleRmtSig);
                userContingent.setAdvancedRmtSig(userContingentQuota.advancedRmtSig);
                userContingent.setQualifiedRmtSig(userContingentQuota.qualifiedRmtSig);
                userContingent.setQualifiedRmtSeal(userContingentQuota.qualifiedRmtSeal);
                userContingent.setIdentification(userContingentQuota.identification);

                // insert user contingent
                try {
                    // Insert failures of any kind are logged and rethrown as a SecResultException
                    // carrying the cause's message.
                    userContingentDao.insert(userContingent, connection);
                } catch (Exception ex) {
                    Logger.logException(ex);
                    throw new SecResultException("Can't create new contingent: " + ex.getMessage());
                }

                // check if user that gets assigned to the contingent is already assigned to another contingent
                UsrCntngntAssignDao usrCntngntAssignDao = new UsrCntngntAssignDao(requestContext, this.getDaoContext());
                // A user may hold only one assignment, so an existing assignment elsewhere ends
                // the request with an error naming that contingent's id and its manager's user
                // name.
                UsrCntngntAssign assignment = usrCntngntAssignDao.getAssignByUserId(secsignIdOfUserToAssign.getUserIdId(), connection);
                if (assignment != null) {
                    UserContingent otherUserContingent = userContingentDao.getById(assignment.getUserContingentId(), connection);
                    SecSignIdBL secSignIdBL = new SecSignIdBL(requestContext, null);
                    SecSignID otherUserContingentManager = secSignIdBL.getSecSignIdForUserIdId(otherUserContingent.getAdmin(), connection);
                    throw new SecResultException("The user is already assigned to a user contingent (UserContingentId " + assignment.getUserContingentId() + ") managed by user \"" + otherUserContingentManager.getUserName() + "\". A user can only be assigned to exactly one contingent.");
                }

                // create assignment
                UsrCntngntAssign usrCntngntAssignToInsert = new UsrCntngntAssign();
                usrCntngntAssignToInsert.setUserIdID(secsignIdOfUserToAssign.getUserIdId());
                usrCntngntAssignToInsert.setUserContingentId(userContingent.getUserContingentId());
                // The manager's own assignment is confirmed at once, unlike invite-code joins,
                // which follow confirmRequired. The leave branch refuses to delete this assignment
                // because it checks whether the leaver is the admin.
                usrCntngntAssignToInsert.setConfirmed(Boolean.TRUE);
                try {
                    usrCntngntAssignDao.saveBoFlagged(usrCntngntAssignToInsert, connection, false);
                } catch (Exception ex) {
                    Logger.logException(ex);
                    throw new SecResultException("Can't insert user into new contingent: " + ex.getMessage());
                }

                /** insert into history table */
                UserContingent updatedUserContingent = userContingentDao.findContingent(secsignIdOfUserToAssign, connection);
                UsrCntngntHistryDao hdao = new UsrCntngntHistryDao(RequestContext.getInstance(), null);
                UsrCntngntHistry histry = new UsrCntngntHistry();
                histry.setUserContingentId(updatedUserContingent.getUserContingentId());
                histry.setDateCreated(new Date());
                // The history row records who made the change, the session's ID, not the manager
                // who was just assigned.
                histry.setUserIdID(this.session.getSecSignId().getUserIdId());
                histry.setUsername(this.session.getSecSignId().getUserName());
                // Each quota is copied with null mapped to 0, so the history row never receives a
                // null count.
                histry.setSimpleSig(userContingentQuota.simpleSig != null ? userContingentQuota.simpleSig : Long.valueOf(0));
                histry.setAdvancedSig(userContingentQuota.advancedSig != null ? userContingentQuota.advancedSig : Long.valueOf(0));
                histry.setAdvancedSeal(userContingentQuota.advancedSeal != null ? userContingentQuota.advancedSeal : Long.valueOf(0));
                histry.setQualifiedSealId(userContingentQuota.qualifiedSealId != null ? userContingentQuota.qualifiedSealId : Long.valueOf(0));
                histry.setQualifiedSig(userContingentQuota.qualifiedSig != null ? userContingentQuota.qualifiedSig : Long.valueOf(0));
                histry.setQualifiedSeal(userContingentQuota.qualifiedSeal != null ? userContingentQuota.qualifiedSeal : Long.valueOf(0));
                histry.setSimpleRmtSig(userContingentQuota.simpleRmtSig != null ? userContingentQuota.simpleRmtSig : Long.valueOf(0));
                histry.setAdvancedRmtSig(userContingentQuota.advancedRmtSig != null ? userContingentQuota.advancedRmtSig : Long.valueOf(0));
                histry.setQualifiedRmtSig(userContingentQuota.qualifiedRmtSig != null ? userContingentQuota.qualifiedRmtSig : Long.valueOf(0));
                histry.setQualifiedRmtSeal(userContingentQuota.qualifiedRmtSeal != null ? userContingentQuota.qualifiedRmtSeal : Long.valueOf(0));
                histry.setIdentification(userContingentQuota.identification != null ? userContingentQuota.identification : Long.valueOf(0));
                try {
                    hdao.insert(histry, connection);
                } catch (Exception ex) {
                    Logger.logException(ex);
                    throw new SecResultException("Can't insert entry into user contingent history: " + ex.getMessage());
                }
            } else {
                // user contingent already exists, so we update it
                // check it we have permission for this
                if (!this.session.hasDataProcess("welroren.secsignid.rest.v2.UserContingent.updateUserContingent", requestContext, connection)) {
                    // Updating an existing contingent needs its own permission, separate from
                    // creation.
                    throw new SecResultException("User '" + this.session.getUserIdentity() + "' is not allowed to update user contingents.", 403);
                }

                // update a already existing contingent
                Logger.logTrace("Updating user contingent for " + secsignIdOfUserToAssign);

                // The update parses the same parameters as creation, then rejects with 403 a
                // request in which all eleven values are zero, such as every field sent as "0"
                // with the seals left out.
                UserContingentUpdate userContingentUpdate = buildQuotaFromRequest();
                // check if some of the values are non-zero
                if (userContingentUpdate.simpleSig.intValue() == 0 && userContingentUpdate.advancedSig.intValue() == 0
                    && userContingentUpdate.advancedSeal.intValue() == 0 && userContingentUpdate.qualifiedSealId.intValue() == 0
                    && userContingentUpdate.qualifiedSig.intValue() == 0 && userContingentUpdate.qualifiedSeal.intValue() == 0
                    && userContingentUpdate.simpleRmtSig.intValue() == 0 && userContingentUpdate.advancedRmtSig.intValue() == 0
                    && userContingentUpdate.qualifiedRmtSig.intValue() == 0 && userContingentUpdate.qualifiedRmtSeal.intValue() == 0
                    && userContingentUpdate.identification.intValue() == 0) {

                        throw new SecResultException("The update of the user contingent contains only zeros.", 403);
                    }

                // update all counters
                userContingentUpdate.userIdId = secsignIdOfUserToAssign.getUserIdId();

                // The update carries the target manager's user id and goes to the shared
                // UserContingentCounters instance together with the org from getOrgIdOrDefault and
                // the session's ID. The history insert above is on the creation path only and is
                // not repeated here.
                UserContingentCounters userContingentCounters = UserContingentCounters.getInstance();
                userContingentCounters.updateCounters(userContingentUpdate, getOrgIdOrDefault(), session.getSecSignId(), null);
            }
        } else if (this.isUsingRestDefaults() && this.getUrlParamCount() >= 1 && this.getUrlParam(0).equalsIgnoreCase("Manage")) {
            // check if admin already has a contingent
            UserContingentDao userContingentDao = new UserContingentDao(requestContext, this.getDaoContext());
            // A Manage POST first requires that findContingent returns a contingent for the
            // caller; the result is already an empty map when the 403 is thrown.
            UserContingent userContingent = userContingentDao.findContingent(this.session.getSecSignId(), connection);

            this.result = new HashMap<>();

            if (userContingent == null) {
                throw new SecResultException("User '" + this.session.getUserIdentity() + "' got no user contingent to manage.", 403);
            }


            // Only the exact path Manage/Confirmswitch flips confirmRequired for the caller's
            // contingent; Manage with no second parameter or any other one changes nothing.
            // Setting it to false makes later invite-code joins confirmed at once.
            if (this.getUrlParamCount() == 2 && this.getUrlParam(0).equalsIgnoreCase("Manage") && this.getUrlParam(1).equalsIgnoreCase("Confirmswitch")
                ) {
                // switch confirmRequired from true to false or vice versa.
                userContingentDao.switchConfirmRequired(this.session.getSecSignId(), connection);
            }

        } else {
            /** request is from a normal user */
            String invitecodeFromRequest = this.getParameter("invitecode");
            // leave is tested only for null, so any value getBooleanParameter returns, false
            // included, triggers the leave path.
            Boolean leave = this.getBooleanParameter("leave");

            // user invitation
            if (invitecodeFromRequest != null) {
                // An invite code takes precedence over leave: when both are sent, only the join
                // runs. The join repeats doGet's checks: exactly one matching contingent, the same
                // org and no existing assignment.
                UserContingent userContingentForQuery = new UserContingent();
                userContingentForQuery.setInvitecode(invitecodeFromRequest);

                UserContingentDao userContingentDao = new UserContingentDao(requestContext, this.getDaoContext());
                List<UserContingent> usersContingents = userContingentDao.findByExample(userContingentForQuery, connection);

                // either not found (0) or multiple (>1), throw error
                if (usersContingents.size() != 1) {
                    throw new SecResultException("Invitation code is invalid.");
                }

                // check that the user contingent is in the same org
                if (!usersContingents.get(0).getOrgId().equals(this.session.getSecSignId().getOrgId())) {
                    Logger.logError("UserContingent OrgId " + usersContingents.get(0).getOrgId() + " does not equal loggedin secsignid OrgId " + this.session.getSecSignId().getOrgId());
                    throw new IllegalStateException("OrgId mismatch of contingent and user");
                }

                // user chose enter -> assign user to user contingent specified by the invitecode
                UsrCntngntAssignDao usrCntngntAssignDao = new UsrCntngntAssignDao(requestContext, this.getDaoContext());
                // Here an existing assignment is found with getAssignByUserId, whereas doGet
                // counts with countBo; both reject the join with the same message.
                if (usrCntngntAssignDao.getAssignByUserId(this.session.getUserId().getId(), connection) != null) {
                    throw new SecResultException("You are already invited to a signature contingent. Please leave your current contingent before joining a new one.");
                }
                UsrCntngntAssign usrCntngntAssignToInsert = new UsrCntngntAssign();
                usrCntngntAssignToInsert.setUserIdID(this.session.getUserId().getId());
                usrCntngntAssignToInsert.setUserContingentId(usersContingents.get(0).getUserContingentId());
                // As in doGet, the assignment starts unconfirmed when the contingent requires
                // confirmation.
                usrCntngntAssignToInsert.setConfirmed(!usersContingents.get(0).getConfirmRequired());
                try {
                    usrCntngntAssignDao.saveBoFlagged(usrCntngntAssignToInsert, connection, false);
                } catch (Exception ex) {
                    Logger.logException(ex);
                    throw new SecResultException("Can't insert user into new contingent: " + ex.getMessage());
                }
            } else
            // user chose leave -> delete assignment for user
            if (leave != null) {
                // check that the current user is not the admin of the contingent
                UsrCntngntAssignDao usrCntngntAssignDao = new UsrCntngntAssignDao(requestContext, this.getDaoContext());
                UserContingentDao userContingentDao = new UserContingentDao(requestContext, this.getDaoContext());

                // Leaving requires an assignment; a user without one gets a result error instead
                // of a delete that removes nothing.
                UsrCntngntAssign usrCntngntAssign = usrCntngntAssignDao.getAssignByUserId(this.session.getUserId().getId(), connection);
                if (usrCntngntAssign == null) {
                    throw new SecResultException("You are not assigned to a user contingent.");
                }
                UserContingent userContingent = userContingentDao.getById(usrCntngntAssign.getUserContingentId(), connection);

                // The manager cannot leave their own contingent; the whole contingent is removed
                // through doDelete instead.
                if (userContingent.getAdmin().equals(this.session.getUserId().getId())) {
                    throw new SecResultException("You can't leave this contingent because you are the admin of it");
                }

                // create selector
                UsrCntngntAssign selector = new UsrCntngntAssign();
                // The selector holds only the user id, so the delete targets this user's
                // assignment rows. A count other than 1 is thrown inside the try, caught by the
                // catch below and rethrown with the "Can't delete user from contingent" prefix.
                selector.setUserIdID(this.session.getUserId().getId());
                try {
                    long numberOfDeletedObjects = usrCntngntAssignDao.delete(selector, connection);
                    if (numberOfDeletedObjects != 1) {
                        throw new SecResultException("Can't delete user from contingent because delete count is not 1 but " + numberOfDeletedObjects);
                    }
                } catch (Exception ex) {
                    Logger.logException(ex);
                    throw new SecResultException("Can't delete user from contingent: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Deletes the contingent managed by the user named in the second URL parameter, as in
     * Assign/<username>, after the deleteUserContingent permission check. Any other path,
     * including Assign with no username, passes the guards and does nothing.
     */
    @Override
    protected void doDelete(RequestContext requestContext, Connection connection) throws SQLException, SecSignerException, SecResultException {
        if (this.session == null) {
            throw new IllegalArgumentException("Session is null.");
        }
        
        if (this.session.getSecSignId() == null) {
            throw new IllegalArgumentException("LoggedIn SecSign ID in session is null.");
        }

        if (this.session.getUserId() == null) {
            throw new IllegalArgumentException("UserId in session is null.");
        }
    
        if (this.session.getUserId().getId() == null) {
            throw new IllegalArgumentException("UserIdId in session is null.");
        }

        // if request is "Assign"
        if (this.isUsingRestDefaults() && this.getUrlParamCount() >= 2 && this.getUrlParam(0).equalsIgnoreCase("Assign")) {
            // check if we have permission for deleting user contingents
            if (!this.session.hasDataProcess("welroren.secsignid.rest.v2.UserContingent.deleteUserContingent", requestContext, connection)) {
                throw new SecResultException("User '" + this.session.getUserIdentity() + "' is not allowed to delete user contingents.", 403);
            }

            // get username of SecSign ID from the url parameters.
            String userContingentAdminUsername = this.getUrlParam(1);
            // The username comes from the URL path, not from a request parameter as in the Assign
            // GET and POST.
            SecSignID secSignIdToDelete = this.getSecSignId(userContingentAdminUsername, true, requestContext, connection);

            // delete user contingent for this admin
            Logger.logTrace("Deleting User Contingent for SecSign ID " + secSignIdToDelete.getUserName());
            UserContingentDao userContingentDao = new UserContingentDao(requestContext, this.getDaoContext());
            // The delete is keyed by the manager's user id, not by a contingent id.
            userContingentDao.deleteContingentForAdmin(secSignIdToDelete.getUserIdId(), connection);
        }
    }

    /**
     * Builds a {@link UserContingentUpdate} from the request
     * parameters. Missing seal parameters default to 0.
     */
    private final UserContingentUpdate buildQuotaFromRequest() throws SecResultException {
        // Of the eleven values only advancedSeal, qualifiedSealId and qualifiedSeal fall back to
        // "0"; the other eight, qualifiedRmtSeal among them, are required. Parameters are checked
        // in this order, so the first missing one is reported. Long.valueOf throws
        // NumberFormatException for text such as "ten", and nothing here rejects negative values
        // such as "-5".
        UserContingentUpdate userContingentQuota = new UserContingentUpdate();


        String simpleSig = this.getParameter("simpleSig");
        if (simpleSig == null) {
            throw unparsableParameter("simpleSig");
        }
        userContingentQuota.simpleSig = Long.valueOf(simpleSig);

        String advancedSig = this.getParameter("advancedSig");
        if (advancedSig == null) {
            throw unparsableParameter("advancedSig");
        }
        userContingentQuota.advancedSig = Long.valueOf(advancedSig);

        String advancedSeal = this.getParameter("advancedSeal");
        if (advancedSeal == null) {
            advancedSeal = "0";
        }
        userContingentQuota.advancedSeal = Long.valueOf(advancedSeal);

        String qualifiedSealId = this.getParameter("qualifiedSealId");
        if (qualifiedSealId == null) {
            qualifiedSealId = "0";
        }
        userContingentQuota.qualifiedSealId = Long.valueOf(qualifiedSealId);

        String qualifiedSig = this.getParameter("qualifiedSig");
        if (qualifiedSig == null) {
            throw unparsableParameter("qualifiedSig");
        }
        userContingentQuota.qualifiedSig = Long.valueOf(qualifiedSig);

        String qualifiedSeal = this.getParameter("qualifiedSeal");
        if (qualifiedSeal == null) {
            qualifiedSeal = "0";
        }
        userContingentQuota.qualifiedSeal = Long.valueOf(qualifiedSeal);

        String simpleRmtSig = this.getParameter("simpleRmtSig");
        if (simpleRmtSig == null) {
            throw unparsableParameter("simpleRmtSig");
        }
        userContingentQuota.simpleRmtSig = Long.valueOf(simpleRmtSig);

        String advancedRmtSig = this.getParameter("advancedRmtSig");
        if (advancedRmtSig == null) {
            throw unparsableParameter("advancedRmtSig");
        }
        userContingentQuota.advancedRmtSig = Long.valueOf(advancedRmtSig);

        String qualifiedRmtSig = this.getParameter("qualifiedRmtSig");
        if (qualifiedRmtSig == null) {
            throw unparsableParameter("qualifiedRmtSig");
        }
        userContingentQuota.qualifiedRmtSig = Long.valueOf(qualifiedRmtSig);

        String qualifiedRmtSeal = this.getParameter("qualifiedRmtSeal");
        if (qualifiedRmtSeal == null) {
            // Unlike the other three seal values, qualifiedRmtSeal has no default and is reported
            // when missing.
            throw unparsableParameter("qualifiedRmtSeal");
        }
        userContingentQuota.qualifiedRmtSeal = Long.valueOf(qualifiedRmtSeal);

        String identification = this.getParameter("identification");
        if (identification == null) {
            throw unparsableParameter("identification");
        }
        userContingentQuota.identification = Long.valueOf(identification);

        return userContingentQuota;
    }

    @Override
    public TemplatePage createPage(RequestContext requestContext, Connection connection) {
        // Every request to this resource uses AdminDashboardPage, built from this resource and the
        // open connection.
        return new AdminDashboardPage(this, connection);
    }

    /**
     * Chooses a template by the same URL test as doGet and fills %key% placeholders from
     * this.result. It reads the map that the matching GET branch filled, so the casts to String
     * hold only because those branches store every quota, count and code as a String.
     */
    @Override
    public StringBuilder createHtml() {

        // Admin page, managing user contingent of other secsignid
        if (this.isUsingRestDefaults() && this.getUrlParamCount() >= 1 && this.getUrlParam(0).equalsIgnoreCase("Assign")) {
            // An empty result is what the Assign GET leaves when no username was given, and it
            // selects the user-selection page.
            if (this.result.isEmpty()) {
                // render select a user page.
                StringBuilder template = getPatternText("pattern/pattern_user_contingent_admin_no_user_selected.html");
                return template;
            }

            // render user contingent details template
            StringBuilder template = getPatternText("pattern/pattern_user_contingent_admin_details.html");

            // fill template
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("%username%", (String) this.result.get("managerusername"));
            dataMap.put("%simpleSig%", (String) this.result.get("simpleSig"));
            dataMap.put("%advancedSig%", (String) this.result.get("advancedSig"));
            dataMap.put("%advancedSeal%", (String) this.result.get("advancedSeal"));
            dataMap.put("%qualifiedSealId%", (String) this.result.get("qualifiedSealId"));
            dataMap.put("%qualifiedSig%", (String) this.result.get("qualifiedSig"));
            dataMap.put("%qualifiedSeal%", (String) this.result.get("qualifiedSeal"));
            dataMap.put("%simpleRmtSig%", (String) this.result.get("simpleRmtSig"));
            dataMap.put("%advancedRmtSig%", (String) this.result.get("advancedRmtSig"));
            dataMap.put("%qualifiedRmtSig%", (String) this.result.get("qualifiedRmtSig"));
            dataMap.put("%qualifiedRmtSeal%", (String) this.result.get("qualifiedRmtSeal"));
            dataMap.put("%identification%", (String) this.result.get("identification"));

            // usercontingentexists is stored as a Boolean, so it is converted with toString rather
            // than cast like the other values.
            dataMap.put("%exists%", this.result.get("usercontingentexists").toString());

            StringUtil.replaceKeysWithFlag(template, dataMap, true);

            return template;
        } else if (this.isUsingRestDefaults() && this.getUrlParamCount() >= 1 && this.getUrlParam(0).equalsIgnoreCase("Manage")) {
            StringBuilder template = getPatternText("pattern/pattern_user_contingent_manage.html");

            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("%username%", (String) this.result.get("managerusername"));
            dataMap.put("%simpleSig%", (String) this.result.get("simpleSig"));
            dataMap.put("%advancedSig%", (String) this.result.get("advancedSig"));
            dataMap.put("%advancedSeal%", (String) this.result.get("advancedSeal"));
            dataMap.put("%qualifiedSealId%", (String) this.result.get("qualifiedSealId"));
            dataMap.put("%qualifiedSig%", (String) this.result.get("qualifiedSig"));
            dataMap.put("%qualifiedSeal%", (String) this.result.get("qualifiedSeal"));
            dataMap.put("%simpleRmtSig%", (String) this.result.get("simpleRmtSig"));
            dataMap.put("%advancedRmtSig%", (String) this.result.get("advancedRmtSig"));
            dataMap.put("%qualifiedRmtSig%", (String) this.result.get("qualifiedRmtSig"));
            dataMap.put("%qualifiedRmtSeal%", (String) this.result.get("qualifiedRmtSeal"));
            dataMap.put("%identification%", (String) this.result.get("identification"));
            dataMap.put("%invitecode%", (String) this.result.get("invitecode"));
            // confirmrequired was already turned into a String in doGet, so toString here returns
            // it unchanged.
            dataMap.put("%confirmrequired%", this.result.get("confirmrequired").toString());
            // Both counts were stored with String.valueOf, so the casts hold.
            dataMap.put("%numberofusers%", (String) this.result.get("numberofusers"));
            dataMap.put("%numberofunconfirmedusers%", (String) this.result.get("numberofunconfirmedusers"));

            StringUtil.replaceKeysWithFlag(template, dataMap, true);

            return template;
        } else {
            // Member views are told apart by marker keys: invitationpending first, then
            // usercontingent, otherwise the not-invited page. An invitation GET on a path that is
            // neither Assign nor Manage leaves an empty map and also ends on the not-invited page.
            if (this.result.containsKey("invitationpending")) {
                // render invitation is pending info
                StringBuilder template = getPatternText("pattern/pattern_user_contingent_invitation_pending.html");
                Map<String, String> dataMap = new HashMap<>();
                // The pending page receives only the manager's name, matching the two keys the
                // pending branch of doGet stores.
                dataMap.put("%username%", (String) this.result.get("managerusername"));
                StringUtil.replaceKeysWithFlag(template, dataMap, true);
                return template;
            }

            if (this.result.containsKey("usercontingent")) {
                // render user of user contingent with the contingent details
                StringBuilder template = getPatternText("pattern/pattern_user_contingent_details.html");

                Map<String, String> dataMap = new HashMap<>();
                // These keys match the confirmed-member branch of doGet, which stores each quota
                // with toString.
                dataMap.put("%username%", (String) this.result.get("managerusername"));
                dataMap.put("%simpleSig%", (String) this.result.get("simpleSig"));
                dataMap.put("%advancedSig%", (String) this.result.get("advancedSig"));
                dataMap.put("%advancedSeal%", (String) this.result.get("advancedSeal"));
                dataMap.put("%qualifiedSealId%", (String) this.result.get("qualifiedSealId"));
                dataMap.put("%qualifiedSig%", (String) this.result.get("qualifiedSig"));
                dataMap.put("%qualifiedSeal%", (String) this.result.get("qualifiedSeal"));
                dataMap.put("%simpleRmtSig%", (String) this.result.get("simpleRmtSig"));
                dataMap.put("%advancedRmtSig%", (String) this.result.get("advancedRmtSig"));
                dataMap.put("%qualifiedRmtSig%", (String) this.result.get("qualifiedRmtSig"));
                dataMap.put("%qualifiedRmtSeal%", (String) this.result.get("qualifiedRmtSeal"));
                dataMap.put("%identification%", (String) this.result.get("identification"));

                StringUtil.replaceKeysWithFlag(template, dataMap, true);

                return template;
            }

            // render template "user is not invited to a user contingent"
            StringBuilder template = getPatternText("pattern/pattern_user_contingent_not_invited.html");
            // This template gets no placeholder values, since the not-invited branch stores
            // nothing in the result.
            return template;
        }
    }
}
