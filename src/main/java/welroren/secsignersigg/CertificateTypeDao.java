package welroren.secsignersigg;

import welroren.user.bo.CertificateType;

/**
 * Data access object (DAO) class for certificate type.
 */
public class CertificateTypeDao extends BaseDao<CertificateType> {

    public CertificateTypeDao(final RequestContext context, final DaoConfig session) {
        super(context, session);
    }

    @Override
    protected CertificateType createBo() {
        return new CertificateType();
    }
}
