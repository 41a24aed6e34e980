/*
 * Binds the generic data access base to password send mode records, supplying a new empty record
 * from createBo.
 */
package welroren.secsignersigg;

import welroren.ca.certmanage.bo.CrtPrPwdSendMode;

public class PasswordSendModeModel extends BaseDao<CrtPrPwdSendMode> {

	public PasswordSendModeModel(RequestContext ctx, DaoConfig appServer)
	{
		super(ctx, appServer);
	}

	@Override
	protected CrtPrPwdSendMode createBo() {
		return new CrtPrPwdSendMode();
	}

}
