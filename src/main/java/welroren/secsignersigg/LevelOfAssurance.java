/*
 * Ties each level of assurance, from the BUND and eIDAS groups, to its fixed URI. getUrl reads the
 * URI of a level, and fromUrl does the reverse lookup.
 */
package welroren.secsignersigg;

public enum LevelOfAssurance {
    // BUND
    BUND_UNDEFINED("http://bsi.bund.de/eID/LoA/undefined"),
    BUND_NORMAL("http://bsi.bund.de/eID/LoA/normal"),
    BUND_SUBSTANTIELL("http://bsi.bund.de/eID/LoA/substantiell"),
    BUND_HOCH("http://bsi.bund.de/eID/LoA/hoch"),

    // eIDAS
    EIDAS_LOW("http://eidas.europa.eu/LoA/low"),
    EIDAS_SUBSTANTIAL("http://eidas.europa.eu/LoA/substantial"),
    EIDAS_HIGH("http://eidas.europa.eu/LoA/high"),
    ;

    private final String url;

    LevelOfAssurance(String url) {
        this.url=url;
    }

    public String getUrl(){
        return url;
    }

    /**
     * Searches all seven constants in order and ignores case. An unknown URI returns null, and so
     * does a null argument, since equalsIgnoreCase(null) is false.
     */
    public static LevelOfAssurance fromUrl(String url) {
        for (LevelOfAssurance loa : values()) {
            if (loa.url.equalsIgnoreCase(url)) {
                return loa;
            }
        }
        return null;
    }
}
