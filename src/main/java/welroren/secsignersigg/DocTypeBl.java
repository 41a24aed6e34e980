/*
 * Data access for DocType records that relies on inherited BaseDao methods, with createBo
 * supplying the empty instance.
 */
package welroren.secsignersigg;

import welroren.bo.DocType;

/**
 * Business Logic for class DocType.
 *
 */
public class DocTypeBl extends BaseDao<DocType> {

    public DocTypeBl(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected DocType createBo() {
        return new DocType();
    }
}
