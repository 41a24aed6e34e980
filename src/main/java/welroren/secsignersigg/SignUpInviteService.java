/*
 * Stores and looks up sign-up invites, each keyed by organisation plus a one-time code or an email
 * address. Queries use BaseDao.findByExample, which builds a template object with the wanted
 * fields set. createInvites reuses any active invite (state 0) for an email, or else creates one
 * with a random code that differs from every code already in use for that organisation.
 * updateInviteState closes an invite by setting state 2, the end date and the user id. It first
 * checks that the invite belongs to the given organisation. Every method takes the caller's
 * Connection, so transactions are owned by the caller.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SignUpInvite;
import welroren.user.bo.UserContingentSU;

public class SignUpInviteService extends BaseDao<SignUpInvite> {

    public SignUpInviteService(RequestContext ctx, DaoConfig s) {

        super(ctx, s);
    }

    @Override
    protected SignUpInvite createBo() {

        return new SignUpInvite();
    }

    /**
     * Matches the otp and the organisation in any state. It returns null when nothing matches and
     * throws when more than one matches, so an otp must be unique within an organisation.
     */
    public SignUpInvite findByOtpAndOrg(String otp, Long orgID, Connection dbConnection) throws SecSignerException, SQLException {

        if (StringUtil.isNullOrEmpty(otp) || orgID == null) {
            throw new SecSignerException("Can't find active invites for the provided values!");
        }

        SignUpInvite invite = new SignUpInvite();
        invite.setOtp(otp);
        invite.setOrgId(orgID);

        List<SignUpInvite> signUpInvites = findByExample(invite, dbConnection);

        if (signUpInvites.isEmpty()) {
            return null;
        } else if (signUpInvites.size() > 1) {
            throw new SecSignerException("Found " + signUpInvites.size() + " signup invite entries for otp '" + otp + "' and orgid '"
                    + orgID + "' in database. Must be exactly 1.");
        } else {
            return signUpInvites.get(0);
        }
    }

    @NotNull
    public List<SignUpInvite> findActiveByOrg(final Long orgID, final Connection dbConnection) throws SecSignerException {

        if (orgID == null) {
            throw new SecSignerException("No OrgId provided!");
        }

        SignUpInvite invite = new SignUpInvite();
        invite.setOrgId(orgID);
        invite.setSignUpInviteState(Long.valueOf(0L));

        try {
            return findByExample(invite, dbConnection);
        } catch (SQLException ex) {
            Logger.logException(ex);
            throw new SecSignerException("Could not find the active SignUp invites for the Org: " + orgID);
        }
    }

    /**
     * Unlike findActiveByOrg, this returns invites in every state.
     */
    public List<SignUpInvite> findByOrg(final Long orgID, final Connection dbConnection) throws SecSignerException {

        if (orgID == null) {
            throw new SecSignerException("No OrgId provided!");
        }

        SignUpInvite invite = new SignUpInvite();
        invite.setOrgId(orgID);

        try {
            return findByExample(invite, dbConnection);
        } catch (SQLException ex) {
            Logger.logException(ex);
            throw new SecSignerException("Could not find the SignUp invites for the Org: " + orgID);
        }
    }

    /**
     * Closes an invite by moving it to state 2, recording the user who used it and the time.
     */
    public void updateInviteState(final Long userId, final Long signUpInviteId, final Long orgID, final Connection dbConnection)
            throws SecSignerException, LengthLimitException, BoException {

        changeInviteState(Long.valueOf(2L), userId, signUpInviteId, orgID, dbConnection);
    }

    private void changeInviteState(final Long newSignUpInviteState, final Long userId, final Long signUpInviteId, final Long orgID,
                                   final Connection dbConnection) throws SecSignerException, LengthLimitException, BoException {

        // Both ids are required. The userId may be null, in which case null is written as the
        // invite's user id.
        if (orgID == null || signUpInviteId == null) {
            throw new SecSignerException("No OrgId and signUpInviteID provided!");
        }

        Logger.logTrace("SignUp: Attempting to change the state of the SignUpInvite to '" + newSignUpInviteState + "' for the id:" +
                signUpInviteId);

        SignUpInvite invite = null;
        try {
            invite = getById(signUpInviteId, dbConnection);
        } catch (SQLException ex) {
            Logger.logException(ex);
            throw new SecSignerException("Could not find the SignUp invites for the Org: " + orgID);
        }

        // An invite found by id is only changed if its organisation matches, so one organisation
        // cannot close another's invite by guessing an id.
        if (!orgID.equals(invite.getOrgId())) {
            throw new SecSignerException("The signUpInvite does not belong to the provided org. The state will not be changed!");
        }

        // Only the new state, end date and user id are placed in updateData. The loaded invite is
        // passed as the record to update.
        SignUpInvite updateData = new SignUpInvite();

        updateData.setSignUpInviteState(newSignUpInviteState);
        updateData.setEndDate(new Date());
        updateData.setUserIdId(userId);

        long rc;
        try {
            rc = update(updateData, invite, dbConnection);
        } catch (SQLException ex) {
            Logger.logException(ex);
            throw new SecSignerException("Couldn't update the state to '" + newSignUpInviteState + "' for the SignUpInvite: " + signUpInviteId);
        }

        // A count of zero neither logs nor throws, so the caller learns nothing when no row
        // changed.
        if (rc > 0) {
            Logger.logTrace("SignUp: Successfully changed the state of the SignUpInvite to '" + newSignUpInviteState + "' for the id:"
                    + signUpInviteId);
        }
    }

    /**
     * Creates and saves an active invite (state 0). It is rejected when StringUtil.allEmpty(otp,
     * emailAddress) holds or orgId is null.
     */
    public SignUpInvite createInvite(String otp, String emailAddress, Long adminId, Long orgId, Long userContingentSuId,
                                     Connection dbConnection) throws LengthLimitException, SecSignerException, SQLException {

        if (StringUtil.allEmpty(otp, emailAddress) || orgId == null) {
            throw new SecSignerException("No otp, email and orgId provided!");
        }

        SignUpInvite newInvite = new SignUpInvite();

        newInvite.setOrgId(orgId);
        newInvite.setOtp(otp);
        newInvite.setEmailAddress(emailAddress);
        newInvite.setSignUpInviteState(Long.valueOf(0L));
        newInvite.setStartDate(new Date());
        // The end date starts out equal to the start date. changeInviteState overwrites it when
        // the invite is closed.
        newInvite.setEndDate(new Date());
        newInvite.setCreatedBy(adminId);
        newInvite.setUserContingentSuId(userContingentSuId);

        saveBoFlagged(newInvite, dbConnection, newInvite.isSingleKey());

        return newInvite;
    }

    /**
     * Returns one invite per entry of emails, in the same order, whether it was reused or newly
     * created. codeLength is the number of random bytes, not the length of the code text.
     */
    public List<SignUpInvite> createInvites(Collection<String> emails, int codeLength, Long adminId, Long orgID,
                                            UserContingentSU userContingentSU, Connection dbConnection)
            throws SQLException, LengthLimitException, SecSignerException {

        // availableInvites maps email to invite, and uniqueCredentials holds every code in use for
        // the organisation, so a new code never repeats an active one.
        Map<String, SignUpInvite> availableInvites = new HashMap<>();
        Set<String> uniqueCredentials = new HashSet<>();

        List<SignUpInvite> activeInvites = findActiveByOrg(orgID, dbConnection);

        if (!activeInvites.isEmpty()) {
            Logger.logTrace("SignUp: Building the cache to create new SignUp invite(s)");
            for (SignUpInvite invite : activeInvites) {
                uniqueCredentials.add(invite.getOtp());
                // If two active invites share an email, the later one in the list wins the map
                // entry.
                availableInvites.put(invite.getEmailAddress(), invite);
            }
        }

        List<SignUpInvite> newInvites = new ArrayList<>();

        Logger.logTrace("SignUp: There were '" + emails.size() + "' unique emails provided to be invited.");

        // A repeated email in the collection finds the invite created for its first occurrence in
        // the map. The result list then holds that same invite twice.
        for (String s : emails) {
            Logger.logTrace("SignUp: Getting/Creating a SignUp invite for: " + s);
            SignUpInvite invite = availableInvites.get(s);

            if (invite == null) {

                Long userContingentSuId = null;
                // The same userContingentSU object is saved once for each new invite, and each
                // invite gets the id it holds after that save. No contingent is saved for reused
                // invites.
                if (userContingentSU != null) {
                    UserContingentSuDao userContingentSuDao = new UserContingentSuDao(context, session);
                    try {
                        userContingentSuDao.save(userContingentSU, dbConnection);
                        userContingentSuId = userContingentSU.getUserContingentSUId();
                    } catch (BoException e) {
                        Logger.logException(e);
                        throw new SecSignerException("Can't create User Contingent for sign up");
                    }
                }

                String uniqueCode = generateUniqueCode(uniqueCredentials, codeLength);
                invite = createInvite(uniqueCode, s, adminId, orgID, userContingentSuId, dbConnection);

                Logger.logTrace("SignUp: Created a SignUp invite for: " + s);

                // The code and email are recorded right away, so later emails in the same loop
                // cannot clash with it or duplicate it.
                uniqueCredentials.add(uniqueCode);
                availableInvites.put(s, invite);
            } else {
                Logger.logTrace("SignUp: " + s + "already had a valid invite and it will be reused.");
            }

            newInvites.add(invite);
        }
        return newInvites;
    }

    /**
     * Draws random bytes and Base64-encodes them until the result is not in uniqueCodes. For
     * example, 6 bytes encode to 8 characters. Codes are only compared against the set passed in.
     */
    private static String generateUniqueCode(Set<String> uniqueCodes, int codeLength) {

        String uniqueCode;

        do {
            final byte[] b = OidcTokenManager.generateRandomBytes(codeLength);
            uniqueCode = Base64Codec.encode(b);
        } while (uniqueCodes.contains(uniqueCode));

        return uniqueCode;
    }
}
