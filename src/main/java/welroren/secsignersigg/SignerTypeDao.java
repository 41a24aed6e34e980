/*
 * Data access for WorkflSignerType records, built on BaseDao's generic query and save methods.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflSignerType;

public class SignerTypeDao extends BaseDao<WorkflSignerType>
{

	public static Integer[] signerTypeIds = new Integer[]{ 1, 2 };

	public SignerTypeDao( RequestContext serviceContext, DaoConfig daoConfig )
	{
		super( serviceContext, daoConfig );
	}

	/**
	 * @see BaseDao#createBo()
	 */
	@Override
	protected WorkflSignerType createBo()
	{
		return new WorkflSignerType();
	}

	/**
	 * Every save goes through saveBoFlagged with the flag fixed to false, so callers of save
	 * cannot choose that flag.
	 */
	@Override
	public void save( BusinessObject businessObject, Connection con ) throws ServiceException, LengthLimitException, SQLException
	{
		saveBoFlagged( businessObject, con, false );
	}
}
