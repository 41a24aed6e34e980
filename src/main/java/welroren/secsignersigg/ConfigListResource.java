/*
 * Answers a GET with exactly one path parameter, a template type number, by putting each field of
 * that message template type into the result under its field name; POST and DELETE are rejected.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

public class ConfigListResource extends RestRequest {

    @Override
    protected void doGet(RequestContext ctx, Connection conn) throws SQLException, SecSignerException, SecResultException {
        // Get the fields of the requested message template type
        if (this.getUrlParamCount() != 1) {
            throw wrongParameterCount();    //  Wrong parameter count
        }
        // intValueOr supplies 0 as the fallback type when the path value yields no integer.
        int templateType = SoapUtils.intValueOr(this.getPathParamInt(0), 0);
        List<TemplateField> templateFields = PortalMessageTemplates.getTemplateFields(templateType);
        for (TemplateField field : templateFields) {
            // Fields with the same name overwrite each other in the map, so the last one in the
            // list wins.
            result.put(field.getFieldName(), TemplateFieldMapper.toMap(field));
        }
    }

    @Override
    protected void doPost(RequestContext ctx, Connection conn) throws SQLException, SecSignerException, SecResultException {
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection conn) throws SQLException, SecSignerException, SecResultException {
        throw methodNotAllowed();
    }

    @Override
    protected Set<Integer> allowedMethods() {
        return getOnlyMethods;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuilder createHtml() {
        return null;
    }
}
