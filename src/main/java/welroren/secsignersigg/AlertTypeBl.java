/*
 * Data access for AlertType records that relies wholly on inherited BaseDao methods, with createBo
 * supplying the empty instance they fill.
 */
package welroren.secsignersigg;

import welroren.bo.AlertType;

/**
 * Business Logic for class AlertType.
 *
 */
public class AlertTypeBl extends BaseDao<AlertType> {

    public AlertTypeBl(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected AlertType createBo() {
        return new AlertType();
    }
}
