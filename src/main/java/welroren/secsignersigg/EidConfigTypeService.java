/*
 * Data access for EidConfigType rows, plus a static mapping from the config type ids used in
 * EidConfigService to display names.
 */
package welroren.secsignersigg;

import welroren.mobile.bo.EidConfigType;

public class EidConfigTypeService extends BaseDao<EidConfigType> {

    public EidConfigTypeService(RequestContext c, DaoConfig session) {
        super(c, session);
    }
    
    @Override
    protected EidConfigType createBo() {
        return new EidConfigType();
    }
    
    public static String getTypeName(int id) {
        switch(id) {
            case 1:
                return "eID-Service";
            case 2:
                return "AusweisIdent";
        }
        // Ids other than 1 and 2 fall through to here; for example, 3 gives "Unknown (3)".
        return "Unknown (" + id + ")";
    }
}
