/*
 * Holds one named text style of an organisation, with its colour, font weight and font size, as a
 * business object that the base class handles through its attribute names. The key is the pair of
 * organisation id and style name, and the object reports itself as not persistent. validate first
 * runs the inherited checks, then limits each of the four style strings to 255 characters.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class OrgThemeStyle extends BusinessObject {

    private static final long serialVersionUID = 20240214001L;
    
    /**
     * Order and spelling must stay in step with the fields below; the trailing index comments pair
     * each name with its field.
     */
    private static final String attributeNames[] = {
        "orgId", // 0
        "styleName", // 1
        "color", // 2
        "fontWeight", // 3
        "fontSize", // 4
        };
    
    private Long orgId; // 0
    private String styleName; // 1
    private String color; // 2
    private String fontWeight; // 3
    private String fontSize; // 4
    
    /**
     * Composite key: both columns named here together identify one style, which is why isSingleKey
     * returns false.
     */
    @Override
    public String getIdName() {
        return "orgId,styleName";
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

        // The checks run in order and stop at the first one that throws; orgId is numeric and gets
        // no length check here.
        checkRequiredMaxLength("styleName",   getStyleName(),   255);
        checkRequiredMaxLength("color",       getColor(),       255);
        checkRequiredMaxLength("fontWeight",  getFontWeight(),  255);
        checkRequiredMaxLength("fontSize",    getFontSize(),    255);
    }
    
    
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
    
    
    public String getStyleName() {
        return styleName;
    }


    public void setStyleName(String styleName) {
        this.styleName = styleName;
    }


    public String getColor() {
        return color;
    }


    public void setColor(String color) {
        this.color = color;
    }


    public String getFontWeight() {
        return fontWeight;
    }


    public void setFontWeight(String fontWeight) {
        this.fontWeight = fontWeight;
    }


    public String getFontSize() {
        return fontSize;
    }


    public void setFontSize(String fontSize) {
        this.fontSize = fontSize;
    }
    

    public Long getOrgId() {
        return orgId;
    }
}
