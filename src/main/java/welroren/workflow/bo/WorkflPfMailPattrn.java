/*
 * Stores one custom mail pattern of a portfolio, keyed by the portfolio id and the pattern key
 * together, and keeps the pattern text as UTF-8 bytes behind String accessors. It reports itself
 * as neither persistent nor single-keyed.
 */
package welroren.workflow.bo;

import java.nio.charset.StandardCharsets;

import welroren.secsignersigg.BusinessObject;

public class WorkflPfMailPattrn extends BusinessObject {
    private static final long serialVersionUID = 20211021001L;

    private final static String[] attributeNames = {
            "workflPortfolioId", "custEmailPttrnKey", "custEmailPttrnVal"
    };

    private Long workflPortfolioId;
    private String custEmailPttrnKey;
    /**
     * Kept as bytes, and the String accessors convert with UTF-8 in each direction, so text
     * without unpaired surrogates comes back unchanged.
     */
    private byte[] custEmailPttrnVal;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public boolean isSingleKey() {
        return false;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public String getIdName() {
        return "workflPortfolioId,custEmailPttrnKey";
    }

    public void setWorkflPortfolioId(Long workflPortfolioId) {
        this.workflPortfolioId = workflPortfolioId;
    }

    public String getCustEmailPttrnKey() {
        return custEmailPttrnKey;
    }

    public void setCustEmailPttrnKey(String custEmailPttrnKey) {
        this.custEmailPttrnKey = custEmailPttrnKey;
    }

    public String getCustEmailPttrnVal() {
        // Decodes a new String on every call; null stays null, and an empty array gives an empty
        // string.
        if (custEmailPttrnVal == null)
            return null;
        return new String(custEmailPttrnVal, StandardCharsets.UTF_8);
    }

    public void setCustEmailPttrnVal(String value) {
        // Null clears the bytes; otherwise a new array is made. For example, "Grüße" becomes 7
        // bytes, because ü and ß take two bytes each.
        if (value == null)
            custEmailPttrnVal = null;
        else
            custEmailPttrnVal = value.getBytes(StandardCharsets.UTF_8);
    }

    public Long getWorkflPortfolioId() {
        return workflPortfolioId;
    }
}
