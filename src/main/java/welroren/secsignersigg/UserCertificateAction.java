package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.UserCertificate;

/**
 * REST API class to get information about a user certificate.
 * <p>
 * Supported HTTP(s) methods: GET
 * </p>
 */
public class UserCertificateAction extends RestRequest {

    @Override
    protected Set<Integer> allowedMethods() {
        return getOnlyMethods;
    }

    @Override
    protected void doGet(RequestContext ctx, Connection con)
            throws SQLException, SecSignerException, SecResultException {
        switch(getPathParamCount()) {
            case 1:
                // The single path segment is parsed as a Long hash.
                Long certHash = getPathParamLong(0);
                result = getUserCertificate(certHash, ctx, con);

                break;
            default:
                throw wrongParameterCount();
        }
    }

    @Override
    protected void doPost(RequestContext ctx, Connection con)
            throws SecResultException {
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection con)
            throws SecResultException {
        throw methodNotAllowed();
    }

    /**
     * Returns information about the certificate with the given certificate hash.
     *
     * @param certHash the certificate hash
     * @param ctx the context
     * @param con the database connection
     * @return information about the certificate
     *
     * @throws SQLException in case of database problems
     * @throws SecSignerException in case of errors creating the response
     * @throws SecResultException in case of any error
     */
    private final Map<String, Object> getUserCertificate(Long certHash, RequestContext ctx, Connection con)
    throws SQLException, SecSignerException, SecResultException {
        // The lookup is limited to the session's organisation, so a hash known only to another
        // organisation is not found.
        Long orgId = getSessionOrgId();
        UserCertificateManager userCertMgr = new UserCertificateManager(ctx, getIdentityProvider());
        UserCertificate[] userCerts = userCertMgr.getUserCertificatesArrayByCertHash(certHash, orgId, con);
        // No match, a null array and more than one match are all reported as not found; two
        // certificates with the same hash give a not-found answer.
        if(userCerts == null || userCerts.length != 1) {
            throw notFound("UserCertificate", (Object) certHash);
        }
        return toMap(userCerts[0], false);
    }

    @Override
    public StringBuilder createHtml() {
        // This action has no HTML view.
        return null;
    }
}
