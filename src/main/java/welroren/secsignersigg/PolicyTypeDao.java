package welroren.secsignersigg;

import welroren.pintan.bo.PolicyType;

/**
 * Data access for the password policy types.
 */
public class PolicyTypeDao extends BaseDao<PolicyType> {

	public PolicyTypeDao(RequestContext context, DaoConfig daoConfig) {
		super(context, daoConfig);
	}

	/**
	 * The base DAO fills this empty object from each row it reads.
	 */
	@Override
	protected PolicyType createBo() {
		return new PolicyType();
	}
}
