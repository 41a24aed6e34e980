package welroren.secsignersigg;

import welroren.secpki.bo.SecSigOcspResp;

/**
 * Data access for the OCSP responses stored with signatures.
 */
public class SecSigOcspRespDao extends BaseDao<SecSigOcspResp> {

	public SecSigOcspRespDao(RequestContext context, DaoConfig daoConfig) {
		super(context, daoConfig);
	}

	/**
	 * Returns a new, empty SecSigOcspResp on every call, so no instance is shared between calls.
	 */
	@Override
	protected SecSigOcspResp createBo() {
		return new SecSigOcspResp();
	}
}
