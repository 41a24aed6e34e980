/*
 * Describes one attribute for SAML responses within an organization: a name, a source attribute
 * name, a fixed value and a multi-value flag. The base class sees these through attributeNames,
 * and validate limits the text fields to 255 characters.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class SamlRespAttrib extends BusinessObject {    
    
    private static final long serialVersionUID = 20210510001L;
    private Long orgId;
    private String sourceAttrName;
    private String fixedAttrValue;
    private Boolean multiValue;

    /**
     * Attribute names for SamlRespAttrib BOs
     */
    private static final String [] attributeNames = new String [] {"OrgId", "Name", "SourceAttrName", "FixedAttrValue", "MultiValue"};
    @Override
    public String [] defAttributes () {
        return attributeNames;
    }
    
    /**
     * Name, read through the inherited getName, is required; the source name and the fixed value
     * may each be null, and nothing requires either one to be set. Example: a name that is
     * present, a null source and a 256-character fixed value fail with TOO_LONG on FixedAttrValue.
     * orgId and multiValue are not checked.
     */
    @Override
    public void validate () throws LengthLimitException {
        String str = getName();
        if (str == null)
            throw new LengthLimitException (this, "Name", BoErrorType.REQUIRED);
        if(str.length() > 255)
            throw new LengthLimitException (this, "Name", BoErrorType.TOO_LONG);
        str = getSourceAttrName();
        if(str != null && str.length() > 255)
            throw new LengthLimitException (this, "SourceAttrName", BoErrorType.TOO_LONG);
        str = getFixedAttrValue();
        if(str != null && str.length() > 255)
            throw new LengthLimitException (this, "FixedAttrValue", BoErrorType.TOO_LONG);
    }

    
    public Long getOrgId () {
        return orgId;
    }
    public void setOrgId (Long orgId) {
        this.orgId = orgId;
    }
    public String getSourceAttrName () {
        return sourceAttrName;
    }
    public void setSourceAttrName (String sourceAttrName) {
        this.sourceAttrName = sourceAttrName;
    }
    public String getFixedAttrValue () {
        return fixedAttrValue;
    }
    public void setFixedAttrValue (String fixedAttrValue) {
        this.fixedAttrValue = fixedAttrValue;
    }
    /**
     * Null until set; no default is applied here.
     */
    public Boolean getMultiValue () {
        return multiValue;
    }
    public void setMultiValue (Boolean multiValue) {
        this.multiValue = multiValue;
    }
}
