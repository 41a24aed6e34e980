/*
 * Looks up SAML service provider rows by name or issuer, by ID, or by organization. The single-row
 * lookups all go through queryExactlyOne. That method turns a SQL failure, no match or several
 * matches into a SecSignerException whose message names the search, so callers of those lookups
 * never get null.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import welroren.mobile.bo.SamlServiceProv;

public class SamlServiceProvDao extends BaseDao<SamlServiceProv> {

    public SamlServiceProvDao(RequestContext requestContext, DaoConfig appThread) {
        super(requestContext, appThread);
    }

    public SamlServiceProv findByNameOrIssuer(String name, String issuer, Long orgId, Connection conn) throws SecSignerException {
        // searchBy only feeds error messages. The name wins there when both are given, though both
        // name and issuer go onto the pattern.
        String searchBy = (name != null ?
                           "name '" + name + "'" :
                           "issuer '" + issuer + "'");

        SamlServiceProv pattern = new SamlServiceProv();
        pattern.setName(name);
        pattern.setIssuer(issuer);
        pattern.setOrgId(orgId);

        return queryExactlyOne(pattern, searchBy, conn);
    }

    /**
     * Returns the SignUnitId of the provider with this ID, not the ID itself. The pattern passed
     * to remove names SignUnitId as the selected column.
     */
    public Long findSingleId(Long samlServiceProviderId, Connection conn) throws SecSignerException {
        String searchBy = "ID " + samlServiceProviderId;
        SamlServiceProv pattern = new SamlServiceProv();
        pattern.setId(samlServiceProviderId);
        SamlServiceProv columnSelect = new SamlServiceProv();
        columnSelect.setSignUnitId(1L);
        pattern.remove(columnSelect);

        SamlServiceProv result = queryExactlyOne(pattern, searchBy, conn);
        return result.getSignUnitId();
    }

    public SamlServiceProv findById(Long samlServiceProviderId, Connection conn) throws SecSignerException {
        String searchBy = "ID " + samlServiceProviderId;
        SamlServiceProv pattern = new SamlServiceProv();
        pattern.setId(samlServiceProviderId);
        return queryExactlyOne(pattern, searchBy, conn);
    }

    /**
     * The size check after the empty check only fires for two or more rows. For example, two
     * providers sharing a name in the org give "Found 2 ...".
     */
    private final SamlServiceProv queryExactlyOne(SamlServiceProv pattern, String searchBy, Connection conn) throws SecSignerException {
        List<SamlServiceProv> res;
        try {
            res = findByExample(pattern, conn);
        } catch (SQLException e) {
            Logger.logException(e);
            throw new SecSignerException("Could not query the SAML service provider having " + searchBy + " from the database: " + e.getMessage());
        }

        if (res.isEmpty()) {
            throw  new SecSignerException("Did not find a SAML service provider having " + searchBy + " in the database.");
        }
        if (res.size() != 1) {
            throw  new SecSignerException("Found " + res.size() + " SAML service providers having " + searchBy + " in the database. Expected exactly one.");
        }

        return res.get(0);
    }

    @Override
    protected SamlServiceProv createBo() {
        return new SamlServiceProv();
    }

    /**
     * SQLException from the query is not wrapped on this path and reaches the caller.
     */
    public List <SamlServiceProv> findByOrgId(Long orgId, Connection connection) throws SecSignerException, SQLException {
        return queryByOrgId(null, orgId, connection);
    }

    /**
     * A null orgId is rejected before querying. An empty result comes back as the immutable
     * Collections.emptyList(), so callers must not add to it.
     */
    private final List <SamlServiceProv> queryByOrgId(Boolean active, Long orgId, Connection conn) throws SecSignerException, SQLException {
        if (orgId==null){
           throw new SecSignerException("Cannot get list of SAML identity provider. Org ID is null.");
        }
        Logger.logTrace("Get SAML identity providers from database with orgId='" + orgId + "',"+ " active=" + active + ".");
        SamlServiceProv samlIdentityProvCond = new SamlServiceProv();
        samlIdentityProvCond.setOrgId(orgId);
        List<SamlServiceProv> samlIdentityProv = findByExample(samlIdentityProvCond, conn);
        if (samlIdentityProv.isEmpty()) {
            Logger.logTrace("No SAML identity providers found");
            return Collections.emptyList();
        } else {
            return samlIdentityProv;
        }
    }

}
