/*
 * Data-access class for shared-access objects; it only supplies the base class with new empty
 * instances.
 */
package welroren.secsignersigg;

import welroren.mobile.portal.bo.SharedAccess;

public class SharedAccessRepository extends PortalBL<SharedAccess> {
    public SharedAccessRepository(RequestContext context, DaoConfig thread) {
        super(context, thread);
    }

    @Override
    protected SharedAccess createBo() {
        return new SharedAccess();
    }
}
