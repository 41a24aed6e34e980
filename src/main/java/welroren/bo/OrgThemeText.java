/*
 * Describes a named text entry of an organisation: its text id, a linked text id and a position
 * id, plus two string-to-string maps for name and description translations. The five names in
 * attributeNames are what the base class sees; the two maps are not among them and travel only
 * through their getters and setters. The object is keyed by organisation id and text name and is
 * not persistent. validate adds only a 255-character check on the text name after the inherited
 * checks.
 */
package welroren.bo;

import java.util.Map;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class OrgThemeText extends BusinessObject {

    private static final long serialVersionUID = 20240214001L;
    
    private static final String attributeNames[] = {
        "orgId", // 0
        "textName", // 1
        "textId", // 2
        "linkTextId", // 3
        "textPositionId", // 4
        };
    
    private Long orgId; // 0
    
    private String textName; // 1
    
    private Long textId; // 2

    private Long linkTextId; // 3
    
    private Integer textPositionId; // 4
    
    /**
     * Not listed in attributeNames; the setter stores the given map reference as is, so later
     * changes by the caller show through the getter.
     */
    private Map<String, String> nameTranslations;
    
    private Map<String, String> descriptionTranslations;
    
    /**
     * The key is the pair orgId and textName, and isSingleKey returning false matches this
     * two-part key.
     */
    @Override
    public String getIdName() {
        return "orgId,textName";
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean isSingleKey() {
        return false;
    }
    
    @Override
    public String[] defAttributes() {
        return attributeNames;
    }
    
    /**
     * check if attribute values are within allowed range
     */
    @Override
    public void validate() throws LengthLimitException {
        super.validate();

        // Only textName gets a length rule; textId, linkTextId and textPositionId are numeric and
        // are left unchecked here.
        checkRequiredMaxLength("textName", getTextName(), 255);
    }
    
    
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
    
    
    public String getTextName() {
        return textName;
    }


    public void setTextName(String textName) {
        this.textName = textName;
    }

    
    public Long getTextId() {
        return textId;
    }
    
    public void setTextId(Long textId) {
        this.textId = textId;
    }
    
    
    public Long getLinkTextId() {
        return linkTextId;
    }
    
    public void setLinkTextId(Long linkTextId) {
        this.linkTextId = linkTextId;
    }
    
    
    public Integer getTextPositionId() {
        return textPositionId;
    }


    public void setTextPositionId(Integer textPositionId) {
        this.textPositionId = textPositionId;
    }


    public Map<String,String> getNameTranslations() {
        return nameTranslations;
    }
    
    public void setNameTranslations(Map<String,String> translations) {
        this.nameTranslations = translations;
    }


    public Map<String,String> getDescriptionTranslations() {
        return descriptionTranslations;
    }
    
    public void setDescriptionTranslations(Map<String,String> translations) {
        this.descriptionTranslations = translations;
    }
    
    

    public Long getOrgId() {
        return orgId;
    }
}
