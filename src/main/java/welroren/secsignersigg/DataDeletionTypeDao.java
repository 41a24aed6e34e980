/*
 * Data access for DataDeletionType rows, plus a static mapping from type id to display name.
 */
package welroren.secsignersigg;

import welroren.mobile.bo.DataDeletionType;

public class DataDeletionTypeDao extends BaseDao<DataDeletionType> {

    public DataDeletionTypeDao(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected DataDeletionType createBo() {
        return new DataDeletionType();
    }

    /**
     * Ids outside 1 to 3 fall back to a label carrying the number, so 4 gives "Unknown (4)".
     */
    public static String getDataDeletionTypeName(int typeId) {
        return switch (typeId) {
            case 1 -> "Usage History";
            case 2 -> "Transaction History";
            case 3 -> "Acme ID";
            default -> "Unknown (" + typeId + ")";
        };
    }

}
