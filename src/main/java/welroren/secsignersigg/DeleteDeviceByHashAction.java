package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.MobileDeviceType;
import welroren.mobile.bo.SecSignID;

/**
 * Purpose: business logic of the 2FA action to delete a Mobile Device by DeviceHash.
 */
public class DeleteDeviceByHashAction implements SecSignAction {

    /**
     * the deviceHash (hex encoded) that will identify a device to be deleted.
     */
    private String deviceHash;


    /**
     * Constructor.
     * @param deviceHash the deviceHash (hex encoded) that will identify a device to be deleted.
     */
    public DeleteDeviceByHashAction(String deviceHash) {

        this.deviceHash = deviceHash;
    }

    @Override
    public String getName() {

        return "Delete Mobile Device by Hash";
    }

    /**
     * Executes the business logic of the action.
     * @param secSignId SecSignID the action is linked to
     * @param ctx RequestContext
     * @param idManager SecSignIdManager for the current request
     * @param conn connection of current request
     * @throws AuthSessionException in case of errors
     */
    @Override
    public void execute(SecSignID secSignId, RequestContext ctx, SecSignIdManager idManager, Connection conn)
            throws AuthSessionException {

        MobileDeviceDao mobileDeviceDao = new MobileDeviceDao(ctx, null);

        List<MobileDevice> mobileDevices = null;

        try {
            // Only devices of this SecSign ID are matched.
            mobileDevices = mobileDeviceDao.findByDeviceHash(secSignId.getId(),
                    HexUtil.fromHex(this.deviceHash), conn);
        } catch (AuthSessionException e) {
            Logger.logException(e);
            throw new AuthSessionException("Can't check device hash", 10);
        }

        // An empty result is an error, not a no-op.
        if (0 < mobileDevices.size()) {

            Logger.logTrace("Deleting " + mobileDevices.size() + " MobileDevices with deviceHash " + deviceHash
                    + " of SecSign ID " + secSignId.getUserName());

            // Devices are deleted one at a time. A failure stops the loop, and devices already
            // deleted stay deleted unless conn is rolled back by the caller.
            for (MobileDevice md : mobileDevices) {

                Logger.logTrace("Deleting Mobile Device with ID=" + md.getId() + " DateCreated=" + md.getDateCreated()
                        + " Type=" + MobileDeviceType.deviceTypeName(md.getMobileDeviceTypeId().intValue())
                        + " DeviceIndex=" + md.getDeviceIndex() + " DeviceName=" + md.getDeviceName()
                        + " KeyID=" + md.getKeyId() + " DeviceModel=" + md.getDeviceModel()
                        + " OSVersion=" + md.getOsVersion() + " AppBuild=" + md.getAppBuild()
                        + " CreatedByApp=" + md.getCreatedByApp());

                try {
                    mobileDeviceDao.deleteByDeviceId(md.getId(), conn);
                } catch (SecSignerException | SQLException e) {
                    Logger.logException(e);
                    throw new AuthSessionException("Can't delete MobileDevice with id " + md.getId(), 10);
                }
            }

        } else {
            throw new AuthSessionException("There are no mobile devices to delete with the DeviceHash "
                    + this.deviceHash, 10);
        }
    }
}
