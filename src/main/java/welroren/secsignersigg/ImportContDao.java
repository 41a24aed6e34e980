/*
 * BaseDao for ImportCont objects: it only supplies new instances and inherits everything else from
 * BaseDao.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.ImportCont;

public class ImportContDao extends BaseDao<ImportCont> {

    public ImportContDao(RequestContext requestContext, DaoConfig applicationServerThread) {
        super(requestContext, applicationServerThread);
    }

    @Override
    protected ImportCont createBo() {
        return new ImportCont();
    }

}
