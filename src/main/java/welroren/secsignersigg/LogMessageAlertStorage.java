package welroren.secsignersigg;

import welroren.log.bo.LogMessageAlert;

/**
 * Application logic used to handle stored data of class LogMessageAlert
 */
public class LogMessageAlertStorage extends BaseDao<LogMessageAlert> {

	/**
	 * Storage logic for LogMessageAlert business objects.
	 */
	public LogMessageAlertStorage(RequestContext context, DaoConfig thread) {
		super(context, thread);
	}

	@Override
	protected LogMessageAlert createBo() {
		return new LogMessageAlert();
	}

}
