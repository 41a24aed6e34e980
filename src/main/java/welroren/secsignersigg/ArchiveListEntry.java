/*
 * Holds one AOID with its version IDs, kept in a hash set so duplicate IDs collapse.
 */
package welroren.secsignersigg;

import java.util.HashSet;

public class ArchiveListEntry
{
    private String aoid;
    private HashSet<String> versionIds = new HashSet<String>();

    public String getAoid()
    {
        return aoid;
    }

    public String[] getVersionIds()
    {
        // Copies the set into a new array on each call, so callers get no fixed order.
        return versionIds.toArray(new String[0]);
    }
}
