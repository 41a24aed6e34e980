package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.LicenceOldIds;
import welroren.mobile.bo.SecSignID;

/**
 * Keeps the user names of deleted or deactivated IDs per org, so they still count toward the
 * licence until their last-use date falls before the anniversary date.
 */
public class LicenceOldIdsDao extends BaseDao<LicenceOldIds>
{
	/**
	 * Standard constructor.
	 * @param context
	 * @param session
	 */
	public LicenceOldIdsDao(RequestContext context, DaoConfig session)
	{
		super(context, session);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see BusinessLogic#createBo()
	 */
	@Override
	protected LicenceOldIds createBo()
	{
		return new LicenceOldIds();
	}
	
	/**
	 * Add or update the entry on the licence list for an ID that was just deleted.
	 * @param id the ID that was just deleted and has to be moved to the licence list
	 * @throws SQLException 
	 * @throws SecSignerException 
	 * @throws DisallowedAttributeException 
	 * @throws AttributeNotFoundException 
	 * @throws BoException 
	 */
	public void syncLicence(SecSignID id, Connection connection) throws SecSignerException, SQLException, BoException, AttributeNotFoundException, DisallowedAttributeException
	{
		Long orgid = new UserIdService(context,session).getById(id.getUserIdId(), connection).getOrgId();
		
		Date lastUseDate = new SecSignIdUseBL(context, session).getLatestUseDate(id.getId(), connection);
		
		if(lastUseDate == null)
		{
			Logger.logWarning("There is no last use date for the SecSign ID "+id.getUserName());
			lastUseDate = id.getStartDate();
		}
		
		// Updates an existing row rather than inserting, which keeps one row per org and user
		// name. A count other than exactly 1 leads to an insert.
		if(isOnDeletedList(id.getUserName(), orgid, connection))
		{
			updateOldId(id.getUserName(), orgid, lastUseDate, connection);
		}
		else
		{
			addOldId(id.getUserName(), orgid, lastUseDate, connection);
		}
	}
	
	/**
	 * Add the username of the ID that was just deleted to the old ids list that is counted towards the licence.
	 * @param userName the username of the ID that was just deleted
	 * @param orgid the org holding the licence
	 * @param lastUseDate the last successful use date of the username for this org
	 * @throws SecSignerException 
	 * @throws LengthLimitException 
	 */
	private final void addOldId(String userName, Long orgid, Date lastUseDate, Connection connection) throws SecSignerException, SQLException, LengthLimitException
	{
		LicenceOldIds toInsert = new LicenceOldIds();
		toInsert.setOrgId(orgid);
		// User names are always stored and queried in lower case, so all lookups here ignore case.
		toInsert.setUserName(userName.toLowerCase());
		toInsert.setDateLastUsed(lastUseDate);
		saveBoFlagged(toInsert, connection, false);
		Logger.logInfo("Added SecSignID "+userName+" to deleted/deactivated list with orgid "+orgid+" and DateLastUsed '"+lastUseDate+"'");
	}
	
	/**
	 * <p>Update the last use date of an old ID on the deleted/deactivated list.
	 * <p>Does not add the user to the dead list if there is no entry for the combination of org and username.
	 * @param userName
	 * @param orgid
	 * @param lastUseDate
	 * @throws BoException
	 * @throws SecSignerException
	 * @throws SQLException
	 */
	private final void updateOldId(String userName, Long orgid, Date lastUseDate, Connection connection) throws SecSignerException, SQLException, BoException
	{
		LicenceOldIds queryLoi = new LicenceOldIds();
		queryLoi.setOrgId(orgid);
		queryLoi.setUserName(userName.toLowerCase());

		LicenceOldIds toUpdate = new LicenceOldIds();
		toUpdate.setDateLastUsed(lastUseDate);
		
		// Zero updated rows is accepted without an error, as the Javadoc states. More than one row
		// means duplicates and throws.
		long updates = updateBo(toUpdate, queryLoi, connection);
		if(updates > 1)
		{
			throw new IllegalStateException("Tried to update "+updates+" rows in deleted/deactivated list with OrgId "+orgid+" and username "+userName+" but it should have just been one row.");
		}
		Logger.logInfo("Updated SecSignID "+userName+" on deleted/deactivated list with orgid "+orgid+" and DateLastUsed '"+lastUseDate+"'");
	}
	
	/**
	 * Remove an ID from the old ids that count towards the licence.
	 * @param userName the username of the ID
	 * @param orgid the id of the org that holds the licence
	 * @return true if the username was on the dead ids list for this org & false if not
	 * @throws SecSignerException 
	 */
	private final boolean removeOldId(String userName, Long orgid, Connection connection) throws SecSignerException, SQLException
	{
		LicenceOldIds toDelete = new LicenceOldIds();
		toDelete.setOrgId(orgid);
		toDelete.setUserName(userName.toLowerCase());
		// The return value is taken as the number of rows removed. Only a result of exactly 1
		// counts as the ID having been on the list.
		long rows = insertBo(toDelete,connection);
		Logger.logInfo("Deleted "+rows+" rows in deleted/deactivated list with OrgId "+orgid+" and username "+userName);
		if(rows > 1)
		{
			throw new IllegalStateException("Tried to delete "+rows+" rows in deleted/deactivated list with OrgId "+orgid+" and username "+userName+" but it should have just been one row.");
		}
		return rows==1;
	}
	
	/**
	 * Removes the ID from the old IDs (counted) list if it is on it.
	 * @param secSignID
	 * @return true if the ID was on the counted list, false if not
	 * @throws SecSignerException 
	 */
	public boolean isOnOldIdList(SecSignID secSignID, Connection connection) throws SecSignerException, SQLException
	{
	   Long orgId = new UserIdService(context,session).getById(secSignID.getUserIdId(), connection).getOrgId();
	   return removeOldId(secSignID.getUserName(), orgId, connection);
	}
	
	/**
	 * Check if the username is on the deleted/deactivated list currently
	 * @param userName the username
	 * @param orgid the id of the org that should be checked
	 * @return true if the name is currently on the list, false if not
	 * @throws SQLException 
	 */
	private final boolean isOnDeletedList(String userName, Long orgid, Connection connection) throws SQLException
	{
		LicenceOldIds toCount = new LicenceOldIds();
		toCount.setOrgId(orgid);
		toCount.setUserName(userName.toLowerCase());
		long count = countBo(toCount,connection);
		if(count == 1)
		{
			Logger.logInfo("The username "+userName+" is on the deleted/deactivated list for orgid "+orgid);
		}
		return count==1;
	}

	/**
	 * Count how many IDs in the LicenceOldIds table currently count for the selected org.
	 * @param newOrg the id of the org of which the licence should be checked
	 * @param licenceAnniversary the date from which onwards the still counted ids are taken into 
	 * 	account for the calculation of the still available IDs
	 * @return the amount of still counted IDs
	 * @throws BoException
	 * @throws SQLException
	 * @throws DisallowedAttributeException
	 * @throws AttributeNotFoundException
	 */
	public int countStillCounted(Long newOrg, Date licenceAnniversary, Connection connection) throws SQLException, AttributeNotFoundException, DisallowedAttributeException, BoException
	{
		LicenceOldIds countPattern = new LicenceOldIds();
		countPattern.setOrgId(newOrg);
		// Condition code 6 is applied to dateLastUsed against the anniversary date. The same
		// pattern is used in getStillCountedUsers, so both must stay in step.
		countPattern.addCondition("dateLastUsed", 6, licenceAnniversary);
		return (int)countBo(countPattern,connection);
	}
	
	/**
	 * Creates a Map that contains a summary of all usernames (incl. dates) that still count towards the licence.
	 * @param orgid The id of the org for which the summary should be done.
	 * @return a Map of summary entries for each username that still counts for the licence (empty if no username counts or there was an error retrieving the data)
	 */
	public Map<String, Object> getStillCountedUsers(@NotNull Long orgid, @NotNull Connection connection)
	{
		try
		{
			Objects.requireNonNull(orgid, "Can't get list of still counted ids because the org id is null");
			Date licenceAnniversary = DateUtil2.now();
			LicenceOldIds pattern = new LicenceOldIds();
			pattern.setOrgId(orgid);
			pattern.addCondition("dateLastUsed", 6, licenceAnniversary);
			pattern.setCode("dateLastUsed DESC");	// query results ordered by date used
			List<LicenceOldIds> userResults = findByExample(pattern,connection);
			Logger.logInfo("Received "+userResults.size()+" users that still count in the licence for OrgId "+orgid);
			// LinkedHashMap keeps the query's newest-first order. Since keys are lower-case user
			// names, a duplicate name keeps the later, older row's details.
			Map<String,Object> behaviorHashMap = new LinkedHashMap<>();
			for(LicenceOldIds licOldId : userResults)
			{
				Map<String,Object> details = new HashMap<String, Object>();
				details.put("userName", licOldId.getUserName());
				details.put("dateLastUsed", licOldId.getDateLastUsed());
				behaviorHashMap.put(licOldId.getUserName(), details);
			}

			return behaviorHashMap;
		} catch (SQLException | BoException e)
		{
			Logger.logException(e);
			return new HashMap<>();
		}
	}
}
