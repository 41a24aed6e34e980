package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.SamlAttrSrvProv;
import welroren.mobile.bo.SamlRespAttrib;

public class SamlRespAttribDao extends BaseDao<SamlRespAttrib> {

    /**
     *
     * @param name Name for the mapped attribute.
     * @param sourceAttrName Name of the source attribute.
     * @param isMultiValue Not used; the attribute is always marked as not multi-valued.
     */
    public static SamlRespAttrib createAttrib(String name, String sourceAttrName, boolean isMultiValue) {
        SamlRespAttrib attrib = new SamlRespAttrib();
        attrib.setName(name);
        attrib.setSourceAttrName(sourceAttrName);
        // isMultiValue is ignored here.
        attrib.setMultiValue(Boolean.FALSE);
        return attrib;
    }

    public SamlRespAttribDao(RequestContext requestContext, DaoConfig appThread) {
        super(requestContext, appThread);
    }

    @Override
    protected SamlRespAttrib createBo() {
        return new SamlRespAttrib();
    }

    public SamlRespAttrib[] findByServiceProvider(
            Long serviceProviderId, Connection conn) throws BoException, SQLException, AttributeNotFoundException, DisallowedAttributeException {

        // Find the attribute mappings in the auxiliary table SAML_AttrSrvProv
        // for the given service provider id:
        SamlAttrSrvProv pattern = new SamlAttrSrvProv();
        // The pattern is narrowed by service provider ID, and columnPattern chooses which column
        // the nested select returns.
        pattern.setSamlServiceProvId(serviceProviderId);
        SamlAttrSrvProv columnPattern = new SamlAttrSrvProv();
        // Column pattern for the nested select
        columnPattern.setSamlRespAttribId(Long.valueOf(-1L));
        pattern.remove(columnPattern);
        pattern.setName("SamlAttrSrvProv");

        // From this list of attribute mappings, get the list
        // of those attributes that are assigned to the given service provider.
        SamlRespAttrib criteria = new SamlRespAttrib();
        // Selects response attributes whose ID is among those linked to the provider; the meaning
        // of operator 12 is not shown here.
        criteria.addCondition("samlRespAttribID", 12,
                              pattern);
        List<SamlRespAttrib> res = findByExample(criteria, conn);
        // Returns null, not an empty array, when the provider has no mapped attributes.
        if(res.isEmpty()){
            return null;
        }
        return res.toArray(new SamlRespAttrib[0]);
    }
}
