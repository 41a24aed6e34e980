package welroren.secsignersigg;

import java.util.Collections;
import java.util.List;

/**
 * List settings. Defaults come from ServerConfig constants, and entries default to an
 * immutable empty list.
 */
public class ListSettingsTo extends TransferObject {

    private static final long serialVersionUID = -5729698923875006270L;

    private Integer startIndex = ServerConfig.inboxPortDefault;
    private String keyword;
    private Integer limit = ServerConfig.inboxListenBacklogDefault;
    private String separator = "";
    /**
     * The default list is immutable. Replace it through setEntries instead of adding to it.
     */
    private List<String> entries = Collections.emptyList();

    public Integer getStartIndex() {
        return startIndex;
    }

    public String getKeyword() {
        return keyword;
    }

    public Integer getLimit() {
        return limit;
    }

    public String getSeparator() {
        return separator;
    }

    public List<String> getEntries() {
        return entries;
    }

    public void setEntries(final List<String> entries) {
        this.entries = entries;
    }

}
