/*
 * Looks up SAML attribute format type records by ID and returns their description, treating a
 * missing or repeated ID as an error.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.SamlAttrFrmtType;

public class SamlAttrFormatTypeDao extends BaseDao<SamlAttrFrmtType> {

    @Override
    protected SamlAttrFrmtType createBo() {
        return new SamlAttrFrmtType();
    }

    public SamlAttrFormatTypeDao(RequestContext ctx, DaoConfig thread) {
        super(ctx, thread);
    }

    /**
     * Queries by ID through a template and requires exactly one row. No rows and two or more rows
     * both throw SecSignerException, and a SQLException is logged and rethrown as one.
     */
    public String getFormatName(Long samlAttributeId, Connection connection) throws SecSignerException {
        SamlAttrFrmtType attrFrmtTypeTemplate = new SamlAttrFrmtType();
        attrFrmtTypeTemplate.setId(samlAttributeId);
        List<SamlAttrFrmtType> foundPins;
        try {
            foundPins = findByExample(attrFrmtTypeTemplate, connection);
        } catch (SQLException e) {
            Logger.logException(e);
            throw new SecSignerException(
                "Could not query the SAML attribute format type having ID= " +
                    samlAttributeId +
                    " from the database: " +
                    e.getMessage()
            );
        }
        if (foundPins.isEmpty()) {
            throw new SecSignerException(
                "Did not find a SAML attribute format type having ID= " + samlAttributeId + " in the database."
            );
        }
        // For example, two rows with ID 3 give the message Found 2 SAML attribute format type
        // having ID= 3.
        if (1 != foundPins.size()) {
            throw new SecSignerException(
                "Found " + foundPins.size() + " SAML attribute format type having ID= "
                    + samlAttributeId + " in the database. Expected exactly one."
            );
        }
        SamlAttrFrmtType foundAttr = foundPins.get(0);
        // The returned text is the description field of the record.
        return foundAttr.getDescription();
    }

}
