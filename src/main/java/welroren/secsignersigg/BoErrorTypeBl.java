/*
 * Data access for BoErrorType records that relies wholly on inherited BaseDao methods, with
 * createBo supplying the empty instance they fill.
 */
package welroren.secsignersigg;

import welroren.bo.BoErrorType;

/**
 * Business Logic for class BoErrorType.
 *
 */
public class BoErrorTypeBl extends BaseDao<BoErrorType> {

    public BoErrorTypeBl(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected BoErrorType createBo() {
        return new BoErrorType();
    }
}
