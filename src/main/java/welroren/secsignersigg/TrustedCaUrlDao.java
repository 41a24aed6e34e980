/*
 * Gives database access to TrustedCAURL rows through BaseDao; removeCrlsOfCa uses it to find a
 * trusted CA's URLs and their owning CA.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.TrustedCAURL;

public class TrustedCaUrlDao
	extends BaseDao<TrustedCAURL> {

	public TrustedCaUrlDao(
		RequestContext context,
		DaoConfig session) {
		super(context, session);
	}

	@Override
	protected TrustedCAURL createBo() {
		return new TrustedCAURL();
	}
}
