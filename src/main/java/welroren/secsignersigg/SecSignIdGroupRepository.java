/*
 * Data-access class for group business objects; it only tells the portal base class how to create
 * an empty instance.
 */
package welroren.secsignersigg;

import welroren.mobile.portal.bo.SecSignIdGroup;

public class SecSignIdGroupRepository extends PortalBL<SecSignIdGroup> {
    public SecSignIdGroupRepository(RequestContext context, DaoConfig thread) {
        super(context, thread);
    }

    @Override
    protected SecSignIdGroup createBo() {
        return new SecSignIdGroup();
    }
}
