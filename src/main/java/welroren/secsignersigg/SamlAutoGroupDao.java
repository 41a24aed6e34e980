/*
 * Keeps the set of generic user groups linked to one SAML provider within one organization, stored
 * as one SamlAutoGroup row per group. Reads match on the provider and org pair. saveAutoGroups
 * replaces the whole set: it deletes the pair's rows and then saves one new row per group ID, all
 * on the caller's connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SamlAutoGroup;

public class SamlAutoGroupDao extends BaseDao<SamlAutoGroup> {

    public SamlAutoGroupDao(RequestContext requestContext, DaoConfig appThread) {
        super(requestContext, appThread);
    }

    @Override
    protected SamlAutoGroup createBo() {
        return new SamlAutoGroup();
    }

    /**
     * Both IDs are required and are checked before any query runs. The result comes from
     * findByExample on an example that holds only the provider and org.
     */
    @NotNull
    public List <SamlAutoGroup> findByProviderAndOrg(Long samlProviderId, Long orgId, Connection conn) throws BoException, SQLException {
        if (orgId == null) {
            throw new BoException("No orgID given");
        }
        if (samlProviderId == null) {
            throw new BoException("No providerID given");
        }
        SamlAutoGroup samlAutoGroup = new SamlAutoGroup();
        samlAutoGroup.setSamlProviderId(samlProviderId);
        samlAutoGroup.setOrgId(orgId);
        return findByExample(samlAutoGroup, conn);
    }

    public void saveAutoGroups(Long[] autoGroups, Long samlProviderId, Long orgId, Connection conn) throws BoException, SecSignerException, SQLException {
        if (orgId == null) {
            throw new BoException("No orgID given");
        }
        if (samlProviderId == null) {
            throw new BoException("No providerID given");
        }
        // Clearing the pair's rows first makes the call a replacement rather than an addition. For
        // example, saving {5, 7} after {3} leaves rows for 5 and 7 only, and an empty array leaves
        // no rows for the pair.
        SamlAutoGroup delAutoGroup = new SamlAutoGroup();
        delAutoGroup.setSamlProviderId(samlProviderId);
        delAutoGroup.setOrgId(orgId);
        deleteByBo(delAutoGroup, conn);

        if (autoGroups != null) {
            for (Long group : autoGroups) {
                SamlAutoGroup autoGroup = new SamlAutoGroup();
                autoGroup.setSamlProviderId(samlProviderId);
                autoGroup.setGenericUserGroupId(group);
                autoGroup.setOrgId(orgId);

                save(autoGroup, conn);
            }
        } else {
            throw new BoException("No autoGroups given");
        }
    }

    /**
     * Only the provider ID is checked here; orgId goes onto the delete example as given.
     */
    public void deleteByProvider(Long samlProviderId, Long orgId, Connection conn) throws BoException, SecSignerException, SQLException {
        if (samlProviderId == null) {
            throw new BoException("No providerID given");
        }
        SamlAutoGroup delAutoGroup = new SamlAutoGroup();
        delAutoGroup.setSamlProviderId(samlProviderId);
        delAutoGroup.setOrgId(orgId);
        deleteByBo(delAutoGroup, conn);
    }
}
