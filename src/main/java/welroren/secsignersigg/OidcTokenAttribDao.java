/*
 * Finds the token attributes of one org that are linked to a given OIDC client, by nesting a query
 * over the client link records inside an org-filtered attribute query.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.OidcAttrClient;
import welroren.mobile.bo.OidcTokenAttrib;

public class OidcTokenAttribDao extends BaseDao<OidcTokenAttrib> {

    @Override
    protected OidcTokenAttrib createBo() {
        return new OidcTokenAttrib();
    }

    public OidcTokenAttribDao(RequestContext ctx, DaoConfig thread) {
        super(ctx, thread);
    }

    /**
     * Adds a nested condition on oidcTokenAttribID built from the link records of the client, and
     * filters the attributes by org. Returns null rather than an empty array when nothing matches;
     * otherwise returns an array in the order findByExample produced.
     */
    public OidcTokenAttrib[] findByIdAndClient(Long oidcClientId, Long orgId, Connection connection) throws BoException, SQLException, AttributeNotFoundException, DisallowedAttributeException {
        OidcAttrClient oidcAttrClient = new OidcAttrClient();
        oidcAttrClient.setOidcClientId(oidcClientId);
        OidcAttrClient oidcAttrClient1 = new OidcAttrClient();
        oidcAttrClient1.setOidcTokenAttribId(-1L);
        oidcAttrClient.remove(oidcAttrClient1);
        oidcAttrClient.setName("OidcAttrClient");

        OidcTokenAttrib oidcTokenAttrib = new OidcTokenAttrib();
        oidcTokenAttrib.setOrgId(orgId);
        oidcTokenAttrib.addCondition("oidcTokenAttribID", 12, oidcAttrClient);
        List<OidcTokenAttrib> oidcTokenAttribs = findByExample(oidcTokenAttrib, connection);
        if (oidcTokenAttribs.isEmpty()) {
            return null;
        }

        return oidcTokenAttribs.toArray(new OidcTokenAttrib[0]);
    }

}
