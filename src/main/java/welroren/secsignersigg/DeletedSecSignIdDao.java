/*
 * Keeps a per-organization blocklist of deleted SecSignIDs, stored only as hashes of the user
 * name. hashUsername lowercases, digests and Base64-encodes a name, so adding, removing and
 * checking by name all compare the same hash. removeFromBlocklist instead takes a hash directly,
 * in the form getBlocklist lists it. Each row is matched on org id plus hash.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.DeletedSecSignId;

public class DeletedSecSignIdDao extends BaseDao<DeletedSecSignId> {

    public DeletedSecSignIdDao(RequestContext context, DaoConfig session) {
        super(context,session);
    }

    @Override
    protected DeletedSecSignId createBo() {
        return new DeletedSecSignId();
    }

    /**
     * Saves through saveBoFlagged with false; the stored row holds only the hash, while the plain
     * user name appears in the trace log.
     */
    public void addToBlocklist(String userName, Long orgID, String deleteReason, Connection con) throws SecSignerException, SQLException, LengthLimitException {
        final String hashedUsername = hashUsername(userName);

        final DeletedSecSignId secSignId = new DeletedSecSignId();
        secSignId.setOrgId(orgID);
        secSignId.setUserNameHash(hashedUsername);
        secSignId.setDeleteReason(deleteReason);
        secSignId.setDateDeleted(new Date());
        saveBoFlagged(secSignId, con, false);
        Logger.logTrace("Added SecSignID " + userName + " to DeletedSecSignId Blocklist with hash " + hashedUsername + " orgid " + orgID + " and " +
                "reason '" + deleteReason + "'");
    }

    /**
     * The delete runs before the count is checked, so more than one deleted row throws
     * IllegalStateException after those rows are already gone on this connection. One row returns
     * true and zero returns false.
     */
    public boolean removeFromBlocklist(String hashedUserName, Long orgID, Connection con) throws SecSignerException, SQLException {
        final DeletedSecSignId secSignId = new DeletedSecSignId();
        secSignId.setOrgId(orgID);
        secSignId.setUserNameHash(hashedUserName);
        final long deletedRowCount = delete(secSignId, con);
        Logger.logTrace("Deleted " + deletedRowCount + " rows in DeletedSecSignId with OrgId " + orgID + " and hash " + hashedUserName);

        if (deletedRowCount > 1) {
            throw new IllegalStateException("Tried to delete " + deletedRowCount + " rows in DeletedSecSignId with OrgId " + orgID + " and hash " + hashedUserName + " but it should have just been one row.");
        }
        return deletedRowCount == 1;
    }

    /**
     * Same rule as removeFromBlocklist, but hashes the given name first, so any case variant of
     * the name removes the same entry.
     */
    public boolean removeUsernameFromBlocklist(String userName, Long orgID, Connection con) throws SecSignerException, SQLException {
        final DeletedSecSignId secSignId = new DeletedSecSignId();
        secSignId.setOrgId(orgID);
        secSignId.setUserNameHash(hashUsername(userName));
        final long deletedRowCount = delete(secSignId, con);
        Logger.logTrace("Deleted " + deletedRowCount + " rows in DeletedSecSignId with OrgId " + orgID + " and username " + userName);

        if (deletedRowCount > 1) {
            throw new IllegalStateException("Tried to delete " + deletedRowCount + " rows in DeletedSecSignId with OrgId " + orgID + " and username " + userName + " but it should have just been one row.");
        }
        return deletedRowCount == 1;
    }
    
    public Map<String, Object> getBlocklist(Long orgID, Connection con) throws SQLException {
        final DeletedSecSignId criteria = new DeletedSecSignId();
        criteria.setOrgId(orgID);
        // The code field carries "dateDeleted DESC" to findByExample, and the LinkedHashMap keeps
        // the returned order.
        criteria.setCode("dateDeleted DESC");

        final List<DeletedSecSignId> blocklist = findByExample(criteria, con);
        final Map<String, Object> usernameHashTable = new LinkedHashMap<>(); // Keep the order
        for (int i = 0; i < blocklist.size(); i++) {
            final DeletedSecSignId hashEntity = blocklist.get(i);
            final Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("dateDeleted", hashEntity.getDateDeleted());
            dataMap.put("userNameHash", hashEntity.getUserNameHash());
            dataMap.put("deleteReason", hashEntity.getDeleteReason());
            dataMap.put("orgId", hashEntity.getOrgId());
            // Keys are the row positions "0", "1" and so on in returned order, not database ids,
            // so they shift when the list changes.
            usernameHashTable.put(Integer.toString(i), dataMap);
        }

        return usernameHashTable;
    }

    public boolean isUsernameBlocked(String userName, Long orgID, Connection con) throws SQLException {
        return isHashBlocked(hashUsername(userName), orgID, con);
    }

    /**
     * Lowercasing uses the default locale and the bytes are UTF-8, so "Alice" and "alice" give the
     * same hash.
     */
    private static String hashUsername(String userName) {
        final HashAlgorithm digest = new Sha256Digest();
        final byte[] userNameToHash = userName.toLowerCase().getBytes(StandardCharsets.UTF_8);
        digest.update(userNameToHash);
        return Base64Codec.encode(digest.doFinal());
    }

    private boolean isHashBlocked(String hashedUserName, Long orgID, Connection con) throws SQLException {
        final DeletedSecSignId userNameHashToCheck = new DeletedSecSignId();
        userNameHashToCheck.setOrgId(orgID);
        userNameHashToCheck.setUserNameHash(hashedUserName);
        // Only a count of exactly one counts as blocked; zero, and also two or more duplicate
        // rows, return false.
        final long containingHashes = countBo(userNameHashToCheck, con);
        if (containingHashes == 1) {
            Logger.logInfo("The username hash " + hashedUserName + " is on the block list for orgid " + orgID);
        }
        return containingHashes == 1;
    }
}
