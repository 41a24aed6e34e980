/*
 * Manages UserContingent records, each tied to one admin user id, together with the assignment and
 * history rows that point at them. Lookups use query-by-example on the admin field and treat more
 * than one match as an IllegalStateException; findContingent and switchConfirmRequired also reject
 * a record whose orgId differs from the SecSignID's. reserveUniqueInvitecode draws 8-character
 * codes from a password policy and retries while a code is already in use.
 * deleteContingentForAdmin removes the child assignment and history rows before the contingent
 * itself. No method here commits; all work on the caller's connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;
import welroren.user.bo.UsrCntngntHistry;

public class UserContingentDao extends BaseDao<UserContingent> {

    public UserContingentDao(RequestContext ctx, DaoConfig controllerThread){
        super(ctx,controllerThread);
    }

    @Override
    protected UserContingent createBo() {
        return new UserContingent();
    }

    /**
     * Counts instead of loading: 0 gives false, 1 gives true, more than 1 throws
     * IllegalStateException; a null id throws IllegalArgumentException rather than
     * SecSignerException.
     */
    public boolean hasContingentForAdmin(Long adminUserIdId, Connection conn) throws SQLException {
        if ( adminUserIdId == null) {throw new IllegalArgumentException("UserIdId is null"); }

        UserContingent cntSearch = new UserContingent();
        cntSearch.setAdmin(adminUserIdId);

        long count = this.countBo(cntSearch, conn);
        if ( count > 1 ) {
            throw new IllegalStateException("There should only be one UserContingent object for Admin UserIdId "
                    + adminUserIdId + " but here are " + count);
        }
        return count > 0;
    }

    /**
     * Looks up by the SecSignID's user id; no record gives null, and a found record must belong to
     * the same organisation as the SecSignID.
     */
    public UserContingent findContingent(SecSignID secSignID, Connection conn) throws SQLException {

        if ( secSignID == null) {throw new IllegalArgumentException("SecSignId is null"); }

        UserContingent user = this.findContingentByAdmin(secSignID.getUserIdId(), conn);
        if ( user != null && !user.getOrgId().equals(secSignID.getOrgId())) {
            Logger.logError("UserContingent OrgId " + user.getOrgId() + " does not equal manager OrgId " + secSignID.getOrgId());
            throw new IllegalStateException("OrgId mismatch of contingent and manager");
        }
        return user;
    }

    /**
     * Returns null when no record matches and throws when more than one does, so callers get at
     * most the single contingent of this admin.
     */
    public UserContingent findContingentByAdmin(Long userIdId, Connection conn) throws SQLException {
        if ( userIdId == null) {throw new IllegalArgumentException("userIdId is null"); }

        UserContingent cntSearch = new UserContingent();
        cntSearch.setAdmin(userIdId);

        final List<UserContingent> list = findByExample(cntSearch, conn);

        if (list.isEmpty()) {
            return null;
        }
        if ( list.size() > 1 ) {
            throw new IllegalStateException("There should only be one UserContingent object for userIdId " + userIdId + " but there are " + list.size());
        }
        return list.get(0);
    }

    /**
     * Requires exactly one contingent for the SecSignID's user in the same organisation, then
     * writes the negation of its confirmRequired value, for example true becomes false.
     */
    public void switchConfirmRequired(SecSignID secSignID, Connection conn) throws SQLException, SecSignerException {
        if ( secSignID == null) {throw new IllegalArgumentException("SecSignId is null"); }

        UserContingent cntSearch = new UserContingent();
        cntSearch.setAdmin(secSignID.getUserIdId());

        final List<UserContingent> list = findByExample(cntSearch, conn);

        if (list.isEmpty()) {
            throw new IllegalStateException("There should be one UserContingent object for SecSignID " + secSignID.getUserName() + " but there are none");
        }
        if ( list.size() > 1 ) {
            throw new IllegalStateException("There should only be one UserContingent object for SecSignID " + secSignID.getUserName() + " but there are " + list.size());
        }
        if ( !list.get(0).getOrgId().equals(secSignID.getOrgId())) {
            Logger.logError("UserContingent OrgId " + list.get(0).getOrgId() + " does not equal manager OrgId " + secSignID.getOrgId());
            throw new IllegalStateException("OrgId mismatch of contingent and manager");
        }

        // A fresh record carries only the new confirmRequired value, so that is the only value in
        // the update pattern applied to rows matching the admin search.
        UserContingent rec = new UserContingent();
        rec.setConfirmRequired(! list.get(0).getConfirmRequired());
        try {
            long result = this.updateBo(rec, cntSearch, conn);
            // Any count other than 1 is treated as a failure, so zero or several updated rows both
            // throw.
            if (result != 1) {
                throw new SecSignerException("Can't switch confirm settings, because the update count is not 1 but " + result);
            }
        } catch (BoException boex) {
            Logger.logException(boex);
            throw new SecSignerException("Can't switch confirm settings:" + boex.getMessage());
        }
    }


    /**
     * Generates a new invite code that no UserContingent record uses yet,
     * trying at most 10 times before giving up.
     */
    public String reserveUniqueInvitecode(Connection conn) throws SecSignerException, SQLException {
        // One pattern record is reused; each attempt replaces its invitecode and counts the
        // records already holding it, for up to 10 attempts.
        UserContingent rec = new UserContingent();
        long num = 0;
        int count = 0;
        String invitecode;
        do {
            count++;
            invitecode = generateInvitecodeValue();
            rec.setInvitecode(invitecode);

            num = countBo(rec, conn);
        } while ( num > 0 && count < 10);

        // num can only still be above 0 here if all 10 attempts collided; the code is returned
        // without being stored, so the check reflects the records present at the time of the call.
        if ( num > 0) {
            throw new SecSignerException("Can't generate unique invitecode");
        }
        return invitecode;
    }



    /**
     * Generates an 8 character invite code without special characters from a password policy.
     */
    private final String generateInvitecodeValue() {
        // Starts from the default password policy for the session's organisation and sets minimum
        // and maximum length both to 8, so every code has exactly 8 characters.
        PinTanAdmin pinTanAdmin = PinTanAdminDao.createDefaultPolicy(0, this.getSessionOrgId());
        pinTanAdmin.setAllowSpecialChars(false);
        pinTanAdmin.setMinPinLength(8);
        pinTanAdmin.setMaxPinLength(8);

        return SecSignIdManager.generatePasswordFromPolicy(pinTanAdmin);
    }

    /**
     * Returns the number of UserContingent rows deleted: 0 when the admin has no contingent, and
     * more than one match throws before anything is deleted.
     */
    public long deleteContingentForAdmin(Long userIdId, Connection conn) throws SecSignerException, SQLException {
        long result = 0;

        if ( userIdId == null) {throw new IllegalArgumentException("UserIdId is null"); }

        UserContingent cntSearch = new UserContingent();
        cntSearch.setAdmin(userIdId);

        List<UserContingent> results = this.findByExample(cntSearch, conn);
        if ( results.size() == 1 ) {
            UserContingent cnt = results.get(0);

            // Assignment and history rows are deleted first, keyed by the contingent id, so no
            // child rows are left pointing at a removed contingent.
            UsrCntngntAssignDao cntAssignBl = new UsrCntngntAssignDao(context, session);
            UsrCntngntAssign cntAssignSearch = new UsrCntngntAssign();
            cntAssignSearch.setUserContingentId(cnt.getUserContingentId());
            long rescount = cntAssignBl.delete(cntAssignSearch, conn);
            Logger.logTrace("Removed " + rescount + " entries from UsrCntngntAssign table for UserContingentID '" + cnt.getUserContingentId() + "'");

            UsrCntngntHistryDao cntHistryBl = new UsrCntngntHistryDao(context, session);
            UsrCntngntHistry cntHistrySearch = new UsrCntngntHistry();
            cntHistrySearch.setUserContingentId(cnt.getUserContingentId());
            rescount = cntHistryBl.delete(cntHistrySearch, conn);
            Logger.logTrace("Removed " + rescount + " entries from UsrCntngntHistry table for UserContingentID '" + cnt.getUserContingentId() + "'");

            UserContingent cntSearch2 = new UserContingent();
            // The final delete is by the contingent's id, so only the record found above is
            // removed.
            cntSearch2.setId(cnt.getUserContingentId());

            rescount = this.delete(cntSearch2, conn);
            Logger.logTrace("Removed " + rescount + " entries from UserContingent table for UserIdId '" + userIdId + "'");

            result = rescount;
        } else if ( results.size() > 1 ) {
            throw new IllegalStateException("There should only be one UserContingent object for Admin UserIdId "
                    + userIdId + " but here are " + results.size());
        }
        return result;
    }



}
