/*
 * Binds BaseDao to TLSSession records, with createBo giving the base class a fresh empty
 * TLSSession.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.TLSSession;

public class TLSSessionDao extends BaseDao<TLSSession> {

    public TLSSessionDao(RequestContext context, DaoConfig appServer) {
        super(context, appServer);
    }

    @Override
    protected TLSSession createBo() {
        return new TLSSession();
    }
}
