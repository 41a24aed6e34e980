/*
 * Makes sure each org has a SignUp configuration for use cases 0 and 1, creating missing ones from
 * a default configuration. checkDefaultSignUpConfigs covers every org id found in the database,
 * and checkSignUpConfigsForOrg covers a single org. Both delegate to ensureSignUpConfigs and only
 * log failures, never throw them.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.user.bo.SignUpConf;

public final class SignUpConfigChecker
{
	public static void checkDefaultSignUpConfigs(RequestContext context, Connection conn)
	{
		try
		{
			Logger.logTrace("Will check whether all SignUp configurations are available in the database.");
			Long[] orgIds = new OrgDao(context, null).getAllOrgIds(conn);

			// A null id array means no org exists yet, so nothing is created.
			if (null != orgIds)
			{
				ensureSignUpConfigs(context, conn, orgIds);
				Logger.logInfo("All SignUp configurations are aviable in the database.");
				
			}
			else
			{
				Logger.logInfo("No Org exists yet so default SignUp configurations have not been set in the database.");
			}			
		}
		catch (Exception e)
		{
			Logger.logWarning("Error during default SignUp configuration check: " + e.getLocalizedMessage());
			Logger.logException(e);
		}
	}
	
	public static void checkSignUpConfigsForOrg(Long orgId, RequestContext context, Connection conn)
	{
		try
		{
			Logger.logTrace("Will check whether all default SignUp configurations are available in the database for org ID '" + orgId + "'.");

			// The single id is passed as a one-element varargs array.
			ensureSignUpConfigs(context, conn, orgId);

			Logger.logInfo("All SignUp configurations are aviable in the database for org ID '" + orgId + "'.");
		}
		catch (Exception e)
		{
			Logger.logWarning("Error during default SignUp configuration check: " + e.getLocalizedMessage());
			Logger.logException(e);
		}
	}
	
	private static void ensureSignUpConfigs(RequestContext context, Connection conn, Long ... orgIds)
	{
		try
		{
			// default SignUp configuration, stored once for each org and each use case
			SignUpConf defaultSignUpConf = SignUpConfManager.createDefaultSignUpConf();
			// The use cases are fixed to 0 and 1, so two configurations are checked per org.
			int[] usecases = new int[] {0, 1};

			SignUpConfManager confManager = new SignUpConfManager(context, null);

			// verify for each config, if a config exists for an org or otherwise create the config in db
			for (Long orgId : orgIds)
			{
				for (int uc : usecases)
				{
					// Only missing configurations are written; existing ones are left as they are.
					if (confManager.getSignUpConfByUsecase(uc, orgId, conn) == null)
					{
						// One default object is reused, with its org and use case overwritten
						// before each save, so each save carries the current pair.
						defaultSignUpConf.setOrgId(orgId);
						defaultSignUpConf.setUsecase((long) uc);
						confManager.saveSignUpConf(defaultSignUpConf, null, orgId, conn);
					}
				}
			}
		}
		catch (Exception e)
		{
			Logger.logWarning("Error during default SAML response attribute check: " + e.getLocalizedMessage());
			Logger.logException(e);
		}
	}
}
