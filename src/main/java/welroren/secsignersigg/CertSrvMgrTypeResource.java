/*
 * Lists the available certificate service manager types and adds preset connection values for the
 * two type ids the code knows. Only GET without a specific type is accepted. The result is keyed
 * by each type's short name, and createHtml returns null, so no HTML page is rendered.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.secpki.bo.CertSrvMgrType;

/**
 * REST resource collection to query information about an available certificate
 * service manager type.
 */
public class CertSrvMgrTypeResource extends RestRequest {

    @Override
    protected void doGet(RequestContext ctx, Connection con) throws SQLException, SecResultException {
        // A single type cannot be addressed, so the isUsingRestDefaults form is rejected before
        // the permission check.
        if (isUsingRestDefaults()) {
            throw  wrongParameterCount();
        }
        if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.CertificateServiceManager.getCertificateServiceManagerList", ctx, con) ) {
            throw new SecResultException("User '"+permissionChecker.getUserName()+"' is not allowed to " +
                    "get a list of certificate service manager type.", HTTP_403_FORBIDDEN);
        }
        List<CertSrvMgrType> typesList = new CertSrvMgrTypeDao(ctx, getSession()).readAllBos(con);
        // A null list leaves result empty, so the response carries no types rather than an error.
        if (typesList == null) {
            return;
        }
        for (CertSrvMgrType type : typesList) {
            Map<String,Object> map = boToMap(type);
            int typeId = type.getId().intValue();
            // Types 1 and 2 get a fixed CMP request URL and certificate product name under cmp_url
            // and csm_product_name. Any other id only logs a warning and is still returned with
            // its type name and icon.
            switch (typeId) {
                case 1:
                    map.put("cmp_url", "https://csm.d-trust.net/httpcmp/request");
                    map.put("csm_product_name", "ADVANCED_ENTERPRISE_SIG_ID_1");
                    break;
                case 2:
                    map.put("cmp_url", "https://csm-ref.d-trust.net/httpcmp/request");
                    map.put("csm_product_name", "TEST_ADVANCED_ENTERPRISE_SIG_ID");
                    break;
                default:
                    Logger.logWarning("Attributes of unknown certificate status manager type " + typeId + " queried.");
                    break;
            }
            map.put("csm-type", CertSrvMgrTypeDao.getTypeName(type.getId()));
            map.put("csm-icon",CertServiceMgrResource.getCsmIconName(typeId));
            // Types sharing a short name overwrite each other here, and the one later in the DAO's
            // list order wins.
            result.put(type.getShortName(), map);
        }
    }

    @Override
    protected void doPost(RequestContext ctx, Connection con) throws SecResultException {
        throw  methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection con) throws SecResultException {
        throw methodNotAllowed();
    }

    @Override
    public StringBuilder createHtml() {
        return null;
    }

    @Override
    protected Set<Integer> allowedMethods() {
        return getOnlyMethods;
    }
}
