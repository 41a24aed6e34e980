/*
 * Data access for DocTimestampType records that relies wholly on inherited BaseDao methods, with
 * createBo supplying the empty instance they fill.
 */
package welroren.secsignersigg;

import welroren.bo.DocTimestampType;

/**
 * Business Logic for class DocTimestampType.
 *
 */
public class DocTimestampTypeBl extends BaseDao<DocTimestampType> {

    public DocTimestampTypeBl(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected DocTimestampType createBo() {
        return new DocTimestampType();
    }
}
