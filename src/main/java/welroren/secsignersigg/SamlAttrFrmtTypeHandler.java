/*
 * Lists all SAML attribute format types for REST GET calls. Outside REST defaults, GET checks a
 * permission and reads every type through SamlAttrFormatTypeDao. Each type is then stored in
 * result keyed by its id; with REST defaults, GET does nothing. POST and DELETE are refused, and
 * createHtml produces no page.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SamlAttrFrmtType;

//******************************************************************************
//                  Show SAML attribute format types
//******************************************************************************
public class SamlAttrFrmtTypeHandler extends RestRequest {

    @Override
    protected void doGet(RequestContext context, Connection connection) throws java.sql.SQLException, SecResultException {
        // When isUsingRestDefaults is true, no query runs and result keeps whatever it held before
        // doGet.
        if (!isUsingRestDefaults()) {
            result = listAttributeTypes(context, connection);
        }
    }

    @Override
    protected void doPost(RequestContext context, Connection connection) throws SecResultException {
        // POST not allowed for this resource
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext context, Connection connection) throws SecResultException {
        // DELETE not allowed for this resource
        throw methodNotAllowed();
    }

//------------------------------------------------------------------------------
    private final Map<String, Object> listAttributeTypes(final RequestContext context, final Connection connection) throws java.sql.SQLException, SecResultException {
        // Listing needs the permission for creating a SAML service provider. A user without it
        // gets 403 before the table is read.
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SAMLServiceProvider.createSAMLServiceProvider", context, connection)) {
            throw new SecResultException("User '" + permissionChecker.getUserName()
                    + "' is not allowed to get list of saml attribute types.", 403);
        }
        final Map<String, Object> attrTypes = new HashMap<>();
        final List<SamlAttrFrmtType> entry = new SamlAttrFormatTypeDao(context, getIdentityProvider()).readAllBos(connection);
        // Add attribute types to the result map
        if (entry != null) {
            for (SamlAttrFrmtType samlAtrFrmtType : entry) {
                final Map<String, Object> map = toMap(samlAtrFrmtType);
                // Keys are String.valueOf(id), so id 3 becomes "3" and a null id becomes "null". A
                // duplicate id would replace the earlier entry.
                attrTypes.put(String.valueOf(samlAtrFrmtType.getId()), map);
            }
        }

        return attrTypes;
    }

    @Override
    protected Set<Integer> allowedMethods() {
        // Only the methods in the shared getOnlyMethods set are allowed. doPost and doDelete also
        // throw methodNotAllowed themselves.
        return getOnlyMethods;
    }

    @Override
    public StringBuilder createHtml() {
        // Both branches return null, so no HTML is produced, whatever the number of path
        // parameters.
        return (getPathParamCount() < 1) ? emptyPage() : emptyDetailPage();
    }

//------------------------------------------------------------------------------
//                                Rendering
//------------------------------------------------------------------------------
    private static StringBuilder emptyPage() {
        return null;
    }

    private static StringBuilder emptyDetailPage() {
        return null;
    }
}
