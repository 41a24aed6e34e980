package welroren.secsignersigg;

import welroren.ca.certmanage.bo.QualCertType;

/**
 * Forms a QualCertType BO instance.
 */
public class QualCertTypeFactory
	extends BaseDao<QualCertType>
{
	/**
	 * @param ctx
	 * 		The request context.
	 * @param parentThread
	 * 		The parent thread.
	 */
	public QualCertTypeFactory
	(
		RequestContext ctx,
		DaoConfig parentThread
	)
	{
		super(ctx, parentThread);
	}

	/**
	 * @see welroren.secsignersigg.BusinessLogic
	 * 	   #createBo()
	 */
	@Override
	protected QualCertType createBo()
	{
		return new QualCertType();
	}
}
