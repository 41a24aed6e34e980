/*
 * Records when an access decision was made and keeps the attribute byte arrays it was given only
 * when attribute caching is requested.
 */
package welroren.secsignersigg;

import java.util.LinkedList;

public class AccessDecision {

    private long timestamp;
    private boolean cacheAttributes;
    private LinkedList<byte[]> attributes;

    public AccessDecision(final LinkedList<byte[]> n, final boolean ca) {
        cacheAttributes = ca;
        // Without caching, the list is not stored, so getAttributes returns null.
        if (cacheAttributes) {
            attributes = n;
        }
        timestamp = System.currentTimeMillis();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean getCacheAttributes() {
        return cacheAttributes;
    }

    public LinkedList<byte[]> getAttributes() {
        return attributes;
    }

}
