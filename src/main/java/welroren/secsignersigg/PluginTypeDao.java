/*
 * Gives base data access for plugin type records and a static mapping from a plugin type number to
 * its display name.
 */
package welroren.secsignersigg;

import welroren.mobile.bo.PluginType;

public class PluginTypeDao extends BaseDao<PluginType> {
    @Override
    protected PluginType createBo() {
        return new PluginType();
    }

    public PluginTypeDao(RequestContext ctx, DaoConfig thread) {
        super(ctx, thread);
    }
    
    /**
     * Only the numbers 1 to 5 have names; any other value, including 0 or a negative number,
     * returns Unknown, e.g. 7 gives Unknown.
     */
    public static String getPluginTypeName(int id) {
        switch (id) {
            case 1: return "Atlassian"; //NON-NLS
            case 2: return "Nextcloud"; //NON-NLS
            case 3: return "Shibboleth"; //NON-NLS
            case 4: return "Custom Plugin"; //NON-NLS
            case 5: return "Typo3"; //NON-NLS
            default: return "Unknown";  //NON-NLS
        }
    }

}
