/*
 * Reads and writes global login settings held per org. Saves go through the three-argument BaseDao
 * save with false, inserts target the table name resolved for the object, and findByOrgId returns
 * every setting of one org.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GlobLoginSetting;

public class GlobLoginSettingRepository extends BaseDao<GlobLoginSetting>
{
	public GlobLoginSettingRepository(RequestContext context, DaoConfig session)
	{
		super(context, session);
	}

	@Override
	public void save(BusinessObject bo, Connection conn) throws SecSignerException, LengthLimitException, SQLException
	{
		save(bo, conn, false);
	}

	@Override
	public long insertBo(BusinessObject bo, Connection conn) throws ServiceException, SQLException
	{
		// The qualified table name is derived from the object passed in, not from a fixed value.
		String tableName = getQualifiedTableName(bo);
		return insertBoInto(bo, tableName, conn);
	}

	/**
	 * authProviderType picks the field that carries the id: "OIDC" sets the OIDC auto-redirect
	 * provider, and "SAML" sets the SAML one. Any other value sets neither, and a null type throws
	 * NullPointerException.
	 */
	public long deleteByIdentityProvider(Long authProviderId, String authProviderType, Connection conn) throws SecSignerException
	{
		long success;
		GlobLoginSetting globLoginSetting = new GlobLoginSetting();

		if (authProviderType.equals("OIDC"))
			globLoginSetting.setAutoRedirOidcPrvId(authProviderId);
		else if (authProviderType.equals("SAML"))
			globLoginSetting.setAutoRedirSamlPrvId(authProviderId);

		try
		{
			success = insertBo(globLoginSetting, conn);
			Logger.logTrace("Removed " + success + " entries from LoginSettings table with id the Identity Provider id '" + authProviderId + "'");
		}
		catch (SQLException e)
		{
			Logger.logException(e);
			throw new SecSignerException("Could not delete the LoginSettings with Identity Provider id '" + authProviderId + "' " + e.getMessage());
		}

		if (success == 0)
			Logger.logTrace("No LoginSettings found to delete");
		
		return success;
	}

	@Override
	protected GlobLoginSetting createBo()
	{
		return new GlobLoginSetting();
	}

	@NotNull
	public List<GlobLoginSetting> findByOrgId(Long orgId, Connection conn) throws SQLException, SecSignerException
	{
		// A null orgId is rejected before any query.
		if (orgId == null)
			throw new SecSignerException("Cannot get list of global login settings. Org ID is null.");

		GlobLoginSetting cond = new GlobLoginSetting();
		cond.setOrgId(orgId);
		return findByExample(cond, conn);
	}
}
