/*
 * Holds one translated text, keyed by the pair of text id and language id, with the text itself as
 * the only value.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;

public class SecTranslation extends BusinessObject {
    private static final long serialVersionUID = 20210729001L;
    
    private static final String attributeNames [] = {
        "textId", // 0    
        "languageId", // 1    
        "text", // 2
    };

    private Long textId; // 0
    
    private Long languageId; // 1
    
    private String text; // 2

    /**
     * Returns the names of BO attributes
     * 
     * @return a String array containing BO attribute names
     */
    @Override
    public String[] defAttributes() {
      return attributeNames;
    }

    public Long getTextId() {
        return textId;
    }


    public void setTextId(Long textId) {
        this.textId = textId;
    }

    public Long getLanguageId() {
        return languageId;
    }

    public void setLanguageId(Long languageId) {
        this.languageId = languageId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
    
    /**
     * The two-part key named in getIdName is why isSingleKey returns false.
     */
    @Override
    public boolean isSingleKey() {
        return false;
    }
    
    @Override
    public String getIdName() {
        return "textId,languageId";
    }

    @Override
    public String toString() {
        // Includes the full text, so a long text gives long output, and a null text prints as
        // null.
        return "Translation [textId=" + textId + ", languageId=" + languageId + ", text=" + text + "]";
    }
    
}
