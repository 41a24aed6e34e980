package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.MobDeviceShadow;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;

/**
 * Data access for snapshot copies of mobile devices, stored per org and linked back to the device
 * and its creator.
 */
public class MobDeviceShadowDao extends BaseDao<MobDeviceShadow>
{
	public MobDeviceShadowDao(RequestContext context, DaoConfig session)
	{
		super(context, session);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see BusinessLogic#createBo()
	 */
	@Override
	protected MobDeviceShadow createBo()
	{
		return new MobDeviceShadow();
	}

	/**
	 * Stores MobDeviceShadow entries in the database.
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
	 * Not persisted here. The caller must store the returned shadow. It copies the device fields
	 * and sets the creation time to now.
	 */
	public MobDeviceShadow createShadow(MobileDevice mobDev)
	{
		MobDeviceShadow shadow = copyValues(mobDev, createBo());
		shadow.setShadowDateCreated(new Date());
		shadow.setMobileDeviceId(mobDev.getId());
		return shadow;
	}
	
	/**
	 * Finds the mobile device shadows by orgId only
	 *
	 * @param orgId Id of organisation the account belongs to.
	 * @param connection Database connection
	 * @return A list containing all mobile device shadow infos found in the database for the given orgId. Never returns
	 * <code>null</code>
	 * @throws SecSignerException
	 * @throws SQLException 
	 */
	@NotNull
	public List<MobDeviceShadow> findShadows(Long orgId, Connection connection) throws SecSignerException, SQLException
	{
		if(orgId == null)
		{
			throw new SecSignerException("Cannot get mobile device shadow entries. OrgId is null.");
		}

		MobDeviceShadow devShadows = new MobDeviceShadow();
		devShadows.setShadowOrgId(orgId);
		List<MobDeviceShadow> sortedDevShadows = findByExample(devShadows,connection);

		// Avoid resolving shadow userIds if there are no mobile shadow devices with an orgId as the given one.
		if(!sortedDevShadows.isEmpty())
		{
			// Builds a subquery of shadow creators in the org, excluding the creator id -1, and
			// restricts SecSignIDs to those whose UserIdId is among them.
			MobDeviceShadow mobileDevice = new MobDeviceShadow();
			mobileDevice.setShadowCreatedBy(-1L);
			MobDeviceShadow bo = new MobDeviceShadow();
			bo.setShadowOrgId(orgId);
			bo.remove(mobileDevice);
			bo.setName("MobDeviceShadow");

			SecSignID secSignId = new SecSignID();
			secSignId.setOrgId(orgId); // select secSignId of org only

			try
			{
				secSignId.addCondition("UserIdId", 12, bo);
			} catch (BoException e)
			{
				Logger.logException(e);
				throw new SecSignerException("Cannot get SecSignID from database: " + e.getMessage(), e);
			}

			List<SecSignID> secSignIds = new SecSignIdBL(context, session).findByExample(secSignId, connection);

			// If several SecSignIDs share a user id, the last one found wins.
			HashMap<Long, SecSignID> userIdToSecSignIdMap = new HashMap<>();
			for(SecSignID curSecSignId : secSignIds)
			{
				Long userId = curSecSignId.getUserIdId();
				userIdToSecSignIdMap.put(userId, curSecSignId);
			}

			for (MobDeviceShadow curShadowDevice : sortedDevShadows)
			{
				SecSignID secSignIDFound = userIdToSecSignIdMap.get(curShadowDevice.getShadowCreatedBy());
				curShadowDevice.setSecSignId(secSignIDFound);
			}

		}

		return sortedDevShadows;
	}

	/**
	 * Finds all mobile device shadows by organisation and list of mobileDeviceIds.
	 *
	 * @param mobileDeviceIds Ids of the mobile devices
	 * @param orgId Id of organisation the account belongs to.
	 * @param connection The database connection
	 * @return A list containing all mobile device shadows found in the database for the given device ids and orgId.
	 * @throws SecSignerException
	 */
	@NotNull
	public List<MobDeviceShadow> findShadowsByDeviceIds(List<Long> mobileDeviceIds, Long orgId, Connection connection) throws SecSignerException, SQLException
	{
		if(orgId == null)
		{
			throw new SecSignerException("Cannot get mobile device shadow entries. OrgId is null.");
		}
		if(mobileDeviceIds == null)
		{
			throw new SecSignerException("Cannot get mobile device shadow entries. MobileDeviceId list is null.");
		}
		// A single id takes the simpler equality query. An empty list still goes through the
		// IN-style path.
		int idCount = CollectionUtils.size((Collection) mobileDeviceIds);
		if(idCount == 1) 
		{
			return findShadowsByDeviceAndOrg(mobileDeviceIds.get(0), orgId, connection);
		}
		MobDeviceShadow devShadow = new MobDeviceShadow();
		// The device id -1 is excluded from the pattern before the list condition is added.
		devShadow.setMobileDeviceId(-1L);
		MobDeviceShadow bo = new MobDeviceShadow();
		bo.setShadowOrgId(orgId);
		bo.remove(devShadow);
		bo.setName("MobDeviceShadow");
		try
		{
			bo.addCondition("mobileDeviceId", 12, mobileDeviceIds);
		} catch (BoException e)
		{
			Logger.logException(e);
			throw new SecSignerException("Cannot set QBE pattern for MobDeviceShadow: " + e.getMessage(), e);
		}
		return findByExample(bo,connection);
	}
	/**
	 * Finds all mobile device shadows by deviceId and organisation.
	 *
	 * @param deviceId Id of mobile device
	 * @param orgId Id of organisation the account belongs to.
	 * @param connection The database connection
	 * @return A list containing all mobile device shadows found in the database for the given deviceId and orgId.
	 * @throws SecSignerException
	 */
	@NotNull
	public List<MobDeviceShadow> findShadowsByDeviceAndOrg(Long deviceId, Long orgId, Connection connection) throws SecSignerException, SQLException
	{
		if(orgId == null)
		{
			throw new SecSignerException("Cannot get mobile device shadow entries. OrgId is null.");
		}
		if(deviceId == null)
		{
			throw new SecSignerException("Cannot get mobile device shadow entries. MobileDeviceId is null.");
		}
		MobDeviceShadow bo = new MobDeviceShadow();
		bo.setMobileDeviceId(deviceId);
		bo.setShadowOrgId(orgId);
		return findByExample(bo,connection);
	}
	
	
	/**
	 * Removes all the mobile devices shadow by organisation Id.
	 *
	 * @param orgId id of the organisation
	 * @param connection The database connection
	 * @return number of deleted mobile device shadow rows
	 * @throws SecSignerException
	 */
	public long deleteShadowsByOrg(Long orgId, Connection connection) throws SecSignerException, SQLException
	{
		if(orgId == null)
		{
			throw new SecSignerException("Cannot delete shadow entries for mobile devices. OrgId is null.");
		}
		MobDeviceShadow devShadow = new MobDeviceShadow();
		devShadow.setShadowOrgId(orgId);
		return insertBo(devShadow,connection);	
	}
	
	/**
	 * Removes all the mobile devices shadow by deviceId and orgId.
	 *
	 * @param mobileDeviceId Id of the mobile devices shadow in database
	 * @return number of deleted mobile device shadow rows
	 * @throws SecSignerException
	 */
	public long deleteShadowsByDevice(Long mobileDeviceId, Long orgId, Connection connection) throws SecSignerException, SQLException
	{
		if(orgId == null)
		{
			throw new SecSignerException("Cannot delete mobile devices shadow entries. OrgId is null.");
		}
		if(mobileDeviceId == null)
		{
			throw new SecSignerException("Cannot delete mobile devices shadow entries. MobileDeviceId is null.");
		}
		MobDeviceShadow devShadow = new MobDeviceShadow();
		devShadow.setMobileDeviceId(mobileDeviceId);
		devShadow.setShadowOrgId(orgId);
		return insertBo(devShadow,connection);	
	}
}
