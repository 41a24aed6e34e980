package welroren.secsignersigg;

import welroren.log.bo.LogSubjectType;

/**
 * Application logic used to handle stored data of class LogSubjectType
 */
public class LogSubjectTypeStorage extends BaseDao<LogSubjectType> {

	/**
	 * Storage logic for LogSubjectType business objects.
	 */
	public LogSubjectTypeStorage(RequestContext context, DaoConfig thread) {
		super(context, thread);
	}

	@Override
	protected LogSubjectType createBo() {
		return new LogSubjectType();
	}

}
