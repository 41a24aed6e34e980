/*
 * Links one user group to one SAML service provider by their ids. validate requires both ids,
 * getIdName makes the pair the key, and the association reports no source or target objects.
 */
package welroren.mobile.bo;

import welroren.bo.AccessAssociation;
import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Links a user group to a SAML service provider.
 */
public class SamlSPUserGroup extends AccessAssociation {    
    
    private static final long serialVersionUID = 20171016001L;
    
    private Long userGroupId;
    private Long samlServiceProvId;    

    /**
     * Attribute names for SamlSPUserGroup BOs
     */
    private static final String [] attributeNames = new String [] {"userGroupId", "SamlServiceProvID"};
    @Override
    public String [] defAttributes () {
        return attributeNames;
    }
    
    /**
     * The user group is checked first, so when both ids are missing only userGroupId is reported.
     */
    @Override
    public void validate () throws LengthLimitException {
        if  (getUserGroupId() == null)
            throw new LengthLimitException (this, "userGroupId", BoErrorType.REQUIRED);
        if  (getSamlServiceProvId () == null)
            throw new LengthLimitException (this, "samlServiceProvID", BoErrorType.REQUIRED);
    }

    public Long getUserGroupId () {
        return userGroupId;
    }

    public void setUserGroupId (Long userGroupId) {
        this.userGroupId = userGroupId;
    }

    public Long getSamlServiceProvId () {
        return samlServiceProvId;
    }

    public void setSamlServiceProvId (Long samlServiceProvId) {
        this.samlServiceProvId = samlServiceProvId;
    }

    /**
     * The key is the comma-separated pair, in the same order as attributeNames.
     */
    @Override
    public String getIdName () {
        return "userGroupId,samlServiceProvID";
    }

    /**
     * Returns null, as getTarget does; the link is carried by the two id fields alone, so callers
     * of either method must expect null.
     */
    @Override
    public BusinessObject getSource () {
        return null;
    }

    @Override
    public BusinessObject getTarget () {
        return null;
    }
}
