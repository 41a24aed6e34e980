package welroren.secsignersigg;

import welroren.secpki.bo.SigDocHashType;

/**
 * Data access for the hash types of signed document hashes.
 */
public class SigDocHashTypeDao extends BaseDao<SigDocHashType> {

	public SigDocHashTypeDao(RequestContext context, DaoConfig daoConfig) {
		super(context, daoConfig);
	}

	@Override
	protected SigDocHashType createBo() {
		return new SigDocHashType();
	}
}
