/*
 * Gives base data access for public key type records, with createBo supplying an empty
 * PublicKeyType.
 */
package welroren.secsignersigg;

import welroren.mobile.bo.PublicKeyType;

public class PublicKeyTypeDao extends BaseDao<PublicKeyType> {
    @Override
    protected PublicKeyType createBo() {
        return new PublicKeyType();
    }

    public PublicKeyTypeDao(RequestContext ctx, DaoConfig thread) {
        super(ctx, thread);
    }
}
