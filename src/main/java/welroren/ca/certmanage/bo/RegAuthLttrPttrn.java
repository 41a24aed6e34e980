package welroren.ca.certmanage.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * Fills a field of a PIN letter: the form field's name and the value put in it (pin, serialno,
 * date or an ID profile field).
 */
public class RegAuthLttrPttrn extends BusinessObject {

    private static final long serialVersionUID = 20231114110L;

    private static final String[] attributeNames = {
        "RegAuthPinLetterId", "PatternName", "ColumnName"
    };

    /**
     * This is the RegAuthPinLetter whose form holds the field. A letter with several fields to
     * fill has several objects.
     */
    private Long regAuthPinLetterId;
    private String patternName;
    private String columnName;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getRegAuthPinLetterId() {
        return regAuthPinLetterId;
    }

    public void setRegAuthPinLetterId(Long regAuthPinLetterId) {
        this.regAuthPinLetterId = regAuthPinLetterId;
    }

    public String getPatternName() {
        return patternName;
    }

    public void setPatternName(String patternName) {
        this.patternName = patternName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }
}
