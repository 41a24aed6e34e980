/*
 * A placement candidate that also records the keyword it was found for, plus optional match
 * details: a value, a required flag, and start and end offsets. Only the keyword is set by the
 * constructor.
 */
package welroren.secsignersigg;

import java.awt.geom.Rectangle2D;

public class KeywordPosition extends PlacementCandidate {
    private String keyword;
    private String value;
    /**
     * Boxed types let null mean "not set" for this field and the two offsets until a setter runs.
     */
    private Boolean required;
    private Long startOffset;
    private Long endOffset;

    public KeywordPosition(PdfPageLayout page, Rectangle2D bounds, float score, HorizontalAlignment horizontal, Alignment vertical, String str) {
        super(page, bounds, score, horizontal, vertical);
        this.keyword = str;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public Boolean isRequired() {
        return required;
    }

    public void setStartOffset(Long startOffset) {
        this.startOffset = startOffset;
    }

    public Long getStartOffset() {
        return startOffset;
    }

    public void setEndOffset(Long endOffset) {
        this.endOffset = endOffset;
    }

    public Long getEndOffset() {
        return endOffset;
    }
}
