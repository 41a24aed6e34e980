package welroren.secsignersigg;

import welroren.log.bo.ActionCodeType;

/**
 * Application logic used to handle stored data of class ActionCodeType
 */
public class ActionCodeTypeStorage extends BaseDao<ActionCodeType> {

	/**
	 * Storage logic for ActionCodeType business objects.
	 */
	public ActionCodeTypeStorage(RequestContext context, DaoConfig thread) {
		super(context, thread);
	}

	@Override
	protected ActionCodeType createBo() {
		return new ActionCodeType();
	}

}
