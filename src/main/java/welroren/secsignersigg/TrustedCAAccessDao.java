package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.TrustedCAAccess;

/**
 * DAO for the {@link TrustedCAAccess} objects.
 */
public class TrustedCAAccessDao extends BaseDao<TrustedCAAccess> {

  /**
   * Constructor.
   * 
   * @param context The {@link RequestContext}
   * @param session The {@link SecAppServerThread}.
   */
  public TrustedCAAccessDao(RequestContext context, DaoConfig session) {
    super(context, session);
  }

  @Override
  protected TrustedCAAccess createBo() {
    return new TrustedCAAccess();
  }
 
  /**
   * Process an {@link InsertTrustedCaAccessRequest}.
   * @param processRequest The {@link InsertTrustedCaAccessRequest}.
   * @param callerOrgId The ID set as trusted CA ID of the deleted and inserted accesses.
   * @param connection The {@link Connection} to access the database.
   * @return The {@link CancelResponse2}.
   * @throws SQLException In case of a database error.
   * @throws SecSignerException In case of any error.
   * @throws LengthLimitException In case of any error.
   */
  public CancelResponse2 processAccessRequest(
      final InsertTrustedCaAccessRequest processRequest,
      final Long callerOrgId, final Connection connection) throws
      SQLException, SecSignerException, LengthLimitException {

    // The response object only carries the final status; no per-entry outcome is recorded.
    final CancelResponse2 cancelResponse = new CancelResponse2();

    // Deletions run before insertions, so an org ID present in both arrays ends up with its access
    // granted.
    final Integer[] deleteOrgIds = processRequest.getTrustedCaIds();
    if(null != deleteOrgIds) {
      for(Integer orgId : deleteOrgIds) {
        final TrustedCAAccess trustedCaAccess = new TrustedCAAccess();
        // The caller org is always set as trusted CA, so a caller can only remove accesses to its
        // own CA.
        trustedCaAccess.setOrgId(Long.valueOf(orgId.longValue()));
        trustedCaAccess.setTrustedCAId(callerOrgId);
        // A missing or null array is skipped; a null element inside it throws a
        // NullPointerException when unboxed.
        deleteByBo(trustedCaAccess, connection);
      }
    }

    final Integer[] insertOrgIds = processRequest.getAccessUserIds();
    if(null != insertOrgIds) {
      for(Integer orgId : insertOrgIds) {
        final TrustedCAAccess trustedCaAccess = new TrustedCAAccess();
        // Duplicates are refused so that repeating the same request leaves one access row per org
        // and CA.
        final boolean allowDuplicates = false;
        trustedCaAccess.setOrgId(Long.valueOf(orgId.longValue()));
        trustedCaAccess.setTrustedCAId(callerOrgId);
        saveBoFlagged(trustedCaAccess, connection, allowDuplicates);
      }
    }

    // Status 0 with "OK" is returned only when every delete and insert completed; failures surface
    // as exceptions instead.
    cancelResponse.setStatusCode(0);
    cancelResponse.setStatusMsg("OK");

    return cancelResponse;
  }
  
  /**
   * Create a {@link TrustedCAAccess} if it is not yet existing.
   * @param caUserOrgId The ID of the user who obtains the permission to use the certificate of a
   * trusted CA selected by trustedCAId.
   * @param trustedCAId The ID of the trusted CA for which the access may be granted to
   * caUserOrgId.
   * @param connection The {@link Connection} to the database.
   * @throws SecSignerException In case of any error.
   */
  public void grantAccessIfMissing(final Long caUserOrgId, final Long trustedCAId,
      final Connection connection) throws SecSignerException, SQLException, LengthLimitException  {
    
    final TrustedCAAccess example = new TrustedCAAccess();
    example.setOrgId(caUserOrgId);
    example.setTrustedCAId(trustedCAId);
    // The count check skips the insert call entirely when the pair already exists;
    // a row that appears in between makes the insert fail as a duplicate.
    if(countBo(example, connection) == 0L) {
      saveBoFlagged(example, connection, false);
    }
  }
}
