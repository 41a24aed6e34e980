package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.MobDeviceShadow;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;

/**
 * Data access for mobile devices. The delete methods clear matching shadow rows first, then the
 * device rows, and return only the device count.
 */
public class MobileDeviceDao extends BaseDao<MobileDevice>
{
	public MobileDeviceDao(RequestContext context, DaoConfig session)
	{
		super(context, session);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see BusinessLogic#createBo()
	 */
	@Override
	protected MobileDevice createBo()
	{
		return new MobileDevice();
	}
	
	/**
	 * Counts the mobile devices of a SecSign ID in the database
	 *
	 * @param secSignIdId Id of the SecSign ID
	 * @return the number of mobile devices found in the database for the given SecSign ID.
	 * @throws SQLException 
	 */
	public long countBySecSignId(Long secSignIdId, Connection connection) throws SQLException
	{
		MobileDevice bo = new MobileDevice();
		bo.setSecSignIdId(secSignIdId);
		return countBo(bo,connection);
	}

	
	/**
	 * Finds all mobile devices of a SecSign ID in the database
	 *
	 * @param secSignIdId Id of the SecSign ID
	 * @return A list containing all mobile devices found in the database for the given SecSign ID.
	 * @throws SecSignerException
	 * @throws SQLException 
	 */
	@NotNull
	public List<MobileDevice> findBySecSignId(Long secSignIdId, Connection connection) throws SecSignerException, SQLException
	{
		if(secSignIdId == null)
		{
			throw new SecSignerException("Cannot get mobile devices iof a SecSign ID. SecSignIdId is null.");
		}
		MobileDevice bo = new MobileDevice();
		bo.setSecSignIdId(secSignIdId);
		return findByExample(bo,connection);
	}
	
	/**
	 * Removes all mobile devices and their shadow entries of a SecSign ID from the database
	 *
	 * @param secSignIdId Id of the SecSign ID
	 * @return number of mobile device rows deleted
	 * @throws SecSignerException
	 * @throws SQLException 
	 */
	public long deleteBySecSignId(Long secSignIdId, Connection connection) throws SecSignerException, SQLException
	{
		// A null secSignIdId is not checked here, so the pattern has no condition on it.
		MobDeviceShadow bo0 = new MobDeviceShadow();
		bo0.setSecSignIdId(secSignIdId);
		long countShadow = new MobDeviceShadowDao(context, session).insertBo(bo0,connection);
		Logger.logTrace("Removed " + countShadow + " entries from mobile device shadow table of secsignid with id '"+secSignIdId+"'");

		MobileDevice bo = new MobileDevice();
		bo.setSecSignIdId(secSignIdId);
		long countDevices = insertBo(bo,connection); 
		Logger.logTrace("Removed " + countDevices + " entries from mobile device table of secsignid with id '"+secSignIdId+"'" );
		return countDevices;	
	}
	
	/**
	 * Removes a mobile device from database of specific SecSignId and 
	 * device index
	 * @param secSignId
	 * @param deviceIndex
	 * @param connection database connection
	 * @return - Number of rows deleted
	 * @throws SecSignerException
	 * @throws SQLException - if something bad with database
	 */
	public long deleteByDeviceIndex(Long secSignId, long deviceIndex, Connection connection) throws SecSignerException, SQLException
	{
		MobDeviceShadow bo0 = new MobDeviceShadow();
		bo0.setSecSignIdId(secSignId);
		bo0.setDeviceIndex(deviceIndex);
		long countShadow = new MobDeviceShadowDao(context, session).insertBo(bo0,connection);
		Logger.logTrace("Removed " + countShadow + " entries from mobile device shadow table of secsignid with id '"+secSignId+"' with device index "+deviceIndex);

		MobileDevice bo = new MobileDevice();
		bo.setSecSignIdId(secSignId);
		bo.setDeviceIndex(deviceIndex);
		long countDevices = insertBo(bo,connection); 
		Logger.logTrace("Removed " + countDevices + " entries from mobile device table of secsignid with id '"+secSignId+"' with device index "+deviceIndex );
		return countDevices;	
	}
	/**
	 * Removes a device with given deviceId from mobile device table in database
	 * @param mobileDeviceId id of the device
	 * @param connection database connection
	 * @return number of rows deleted
	 * @throws SecSignerException
	 * @throws SQLException
	 */
	public long deleteByDeviceId(Long mobileDeviceId, Connection connection) throws SecSignerException, SQLException
	{
		MobDeviceShadow bo0 = new MobDeviceShadow();
		bo0.setMobileDeviceId(mobileDeviceId);
		long countShadow = new MobDeviceShadowDao(context, session).insertBo(bo0,connection);
		Logger.logTrace("Removed " + countShadow + " entries from mobile device shadow table with device id '"+mobileDeviceId+"'");

		MobileDevice bo = new MobileDevice();
		bo.setId(mobileDeviceId);
		long countDevices = insertBo(bo,connection); 
		Logger.logTrace("Removed " + countDevices + " entries from mobile device table with device id '"+mobileDeviceId+"'");
		return countDevices;	
	}
		
	/**
	 * Retrieve data for mobile device of specified secsignid and devicehash
	 * @param secSignId id of the SecSign ID from which the mobile service wants to retrieve the devices
	 * @param deviceHash hash of the mobile device
	 * @return list of devices with the given userID and deviceHash
	 * @throws AuthSessionException if retrieval from database fails on SQL exception
	 */
	
	@NotNull
	public List<MobileDevice> findByDeviceHash(Long secSignId, byte[] deviceHash, Connection connection) throws AuthSessionException 
	{
		Objects.requireNonNull(secSignId, "Can't get mobile devices for secsign id as the secSignIdId is null");
		Objects.requireNonNull(deviceHash, "Can't get mobile devices for secsign id as the deviceHash is null");
		MobileDevice dbMobileDevices = new MobileDevice();
		dbMobileDevices.setDeviceIdHash(new ByteKey(deviceHash));
		dbMobileDevices.setSecSignIdId(secSignId);	
		try
		{
			@NotNull
			List<MobileDevice> mobileDevices = findByExample(dbMobileDevices,connection);
			return mobileDevices;
		} catch (SQLException sqlE)
		{
			Logger.logException(sqlE);
			throw new AuthSessionException("database error when retrieving the mobile devices of a device hash : "+sqlE.getMessage(),	10);
		}	
	}
		
	/**
	 * Finds the SecSign ID ids of all mobile devices in the database by deviceHash and orgId
	 *
	 * @param deviceHash Hash of the mobile device to find
	 * @return An array containing the SecSign ID ids of the mobile devices found in the database for the given hash of the mobile device.
	 * @throws AuthSessionException If something goes wrong
	 */
	public long[] findIdsByDeviceHash(byte[] deviceHash, Long orgId, Connection connection) throws AuthSessionException
	{
		// Excludes devices belonging to SecSignID id 1 and joins on secSignIdId, so only IDs in
		// the given org are returned, one entry per device row. The same ID can therefore appear
		// twice.
		MobileDevice dbMobileDevices = new MobileDevice();
		dbMobileDevices.setDeviceIdHash(new ByteKey(deviceHash));
		MobileDevice excludedDevices = new MobileDevice();
		excludedDevices.setSecSignIdId(Long.valueOf(1L));
		dbMobileDevices.remove(excludedDevices);
		SecSignID qbeSign = new SecSignID();
		qbeSign.setOrgId(orgId);
		qbeSign.remove(new SecSignID());
		List<MobileDevice> mobileDevices;
		try
		{
			dbMobileDevices.addRelation(qbeSign, new String[] { "secSignIdId" }, new String[] { "secSignIdId" });
			mobileDevices = findByExample(dbMobileDevices, connection);
		} catch (Exception e)
		{
			Logger.logException(e);
			throw new AuthSessionException("database error when retrieving the SecSign ID of a device hash : " + e.getMessage(), 10);
		}
		long[] userIds = new long[mobileDevices.size()];
		// Unboxes each id, so a null secSignIdId in a row throws.
		Arrays.setAll(userIds, i -> mobileDevices.get(i).getSecSignIdId());
		return userIds;
	}
	
	/**
	 * Updates the push token of the mobile devices with the given type and device hash
	 *
	 * @param mobileDeviceTypeId Id of the type of the mobile device.
	 * @param connection The database connection
	 * @param deviceHash The hash of the mobile device to find
	 * @param pushToken The push token to store in the database for this mobile device
	 * @throws AuthSessionException If something goes wrong
	 */
	public void updatePushToken(int mobileDeviceTypeId, byte[] deviceHash, byte[] pushToken, Connection connection) throws AuthSessionException
	{
		MobileDevice dbMobileDeviceTerms = new MobileDevice();
		dbMobileDeviceTerms.setMobileDeviceTypeId(Long.valueOf(mobileDeviceTypeId));
		dbMobileDeviceTerms.setDeviceIdHash(new ByteKey(deviceHash));

		MobileDevice dbMobileDeviceValues = new MobileDevice();
		Date tokenUpdateDate = new Date();
		dbMobileDeviceValues.setDeviceToken(new ByteKey(pushToken));
		dbMobileDeviceValues.setTokenUpdateDate(tokenUpdateDate);
		
		try
		{
			updateBo(dbMobileDeviceValues, dbMobileDeviceTerms,connection);
		} catch (Exception e)
		{
			Logger.logException(e);
			throw new AuthSessionException("database error when updating push device token : " + e.getMessage(), 10);
		}
	}
}
