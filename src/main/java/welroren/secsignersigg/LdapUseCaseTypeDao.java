package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.LdapUseCaseType;

public class LdapUseCaseTypeDao extends BaseDao<LdapUseCaseType>
{
	/**
	 * Maps a stored use-case id to its name for display. The ids 2 and 4 are not mapped, and they
	 * fall through to the unknown text like any other unlisted value.
	 */
	public static String usecaseName(int usecaseid)
	{
		switch(usecaseid)
		{
		case 1:
			return "UCSecSignCreation";
		case 3:
			return "UCDashboardLogin";
		case 5:
			return "UCGetProfileData";
		case 6:
			return "UCCheckUserGroupAccountCreation";
		case 7:
			return "UCCheckUserGroupRemoteSign";
		case 8:
			return "UCCheckUserGroupLocalSign";
		case 9:
			return "UCSAMLLoginLDAP";
		case 10:
			return "UCRESTLoginLDAP";	
		case 11:
			return "UCLTAAccessUserGroup";	
		case 12:
			return "UCEnrollmentLDAP";
		case 13:
			return "UCCheckUserGroupDocuSignDSA";
		case 14:
			return "UCSignaturePortalSigner";
		}
		return "Unknown ldap usecase";
	}
	
	public LdapUseCaseTypeDao(RequestContext context, DaoConfig session)
	{
		super(context, session);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see BusinessLogic#createBo()
	 */
	@Override
	protected LdapUseCaseType createBo()
	{
		return new LdapUseCaseType();
	}

	/**
	 * Stores LdapUseCaseType entries in the database.
	 * <p>Wrapper for function with the same name with additional boolean value, with default parameter false.
	 * @param bo - The bo object to store
	 * @throws SecSignerException -
	 * @throws LengthLimitException -
	 * @see BusinessLogic#saveBoFlagged(BusinessObject, Connection, boolean)
	 */
	@Override
	public void save(BusinessObject bo, Connection connection) throws SecSignerException, LengthLimitException, SQLException
	{
		saveBoFlagged(bo, connection, false);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @throws SQLException
	 * @throws SecSignerException 
	 * @throws BoException 
	 * @see BaseDao#saveAll
	 */
	@Override
	public void saveAll(List<? extends BusinessObject> bos, Connection connection) throws SecSignerException, SQLException, BoException
	{
		insertBatchChunked(bos, false, 0, connection);
	}
}
