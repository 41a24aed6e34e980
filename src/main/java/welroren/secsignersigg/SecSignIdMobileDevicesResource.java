/*
 * Manages the mobile devices attached to a SecSign ID over REST. GET counts or lists a named ID's
 * devices, or lists all device types by ID and name when the path is not in the rest-defaults
 * shape. POST changes one device's active status and DELETE removes devices by index. Both first
 * ask the four-eyes configuration of the session's organisation whether the matching data process
 * is active. If it is, they save a shadow record instead of changing the device.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.MobDeviceShadow;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.MobileDeviceType;
import welroren.mobile.bo.SecSignID;

public class SecSignIdMobileDevicesResource extends RestRequest {

    @Override
    protected void doGet(RequestContext ctx, Connection conn) throws SQLException, SecSignerException, SecResultException {
        if (this.isUsingRestDefaults()) {
            // Only the path <name>/Count returns the number of devices. Other two-segment paths,
            // or paths with more segments, add nothing to result.
            if (getPathParamCount() == 2 && "Count".equalsIgnoreCase(getPathParam(1))) {
                if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevicesCount", ctx, conn)) {
                    throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get count of mobile devices of a secsign id.",
                            403);
                }
                // Get count of mobile devices for secsign id
                SecSignID id = findSecSignIdByName(getPathParam(0), ctx, conn);
                MobileDeviceDao mobileDeviceDao = new MobileDeviceDao(ctx, getIdentityProvider());
                // A device with only the SecSignID's database ID set is the filter passed to
                // countBo.
                MobileDevice md = new MobileDevice();
                md.setSecSignIdId(id.getId());
                long count = mobileDeviceDao.countBo(md, conn);
                result.put("count", count);
            } else if (getPathParamCount() == 1) {
                if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevices", ctx, conn)) {
                    throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get list of mobile devices of a secsign id.",
                            403);
                }
                // Get all mobile devices of a secsignid
                SecSignID id = findSecSignIdByName(getPathParam(0), ctx, conn);
                MobileDeviceDao mobileDeviceDao = new MobileDeviceDao(ctx, getIdentityProvider());
                final List<MobileDevice> devices = mobileDeviceDao.findBySecSignId(id.getId(), conn);
                for (MobileDevice device : devices) {
                    // Devices are keyed by their database ID as a string.
                    result.put(device.getId().toString(), toMap(device));
                }
            }
        } else {
            // Get all secsign id mobile device types
            MobileDeviceTypeDao mdtDao = new MobileDeviceTypeDao(ctx, getIdentityProvider());
            // A null list adds nothing. Names come from MobileDeviceType.deviceTypeName applied to
            // the type ID, not from the loaded object.
            List<MobileDeviceType> deviceTypes = mdtDao.readAllBos(conn);
            if (deviceTypes != null) {
                for (MobileDeviceType deviceType : deviceTypes) {
                    result.put(deviceType.getId().toString(), MobileDeviceType.deviceTypeName(deviceType.getId().intValue()));
                }
            }
        }
    }

    @Override
    protected void doPost(RequestContext ctx, Connection conn) throws SQLException, SecSignerException, SecResultException {
        //  Update status of mobile devices for a secsign id
        if (!this.isUsingRestDefaults() ) {
            throw wrongParameterCount();
        }

        // The last path segment is taken as the device's database ID: the second segment when
        // there are two, otherwise the first.
        Long mdIndex;
        if (getPathParamCount() == 2) {
            mdIndex = getPathParamLong(1);
        } else {
            mdIndex = getPathParamLong(0);
        }

        // Get posted parameters
        String mdStatus = getFirstParamValue("update");
        if ("status".equalsIgnoreCase(mdStatus)) {
            MobileDeviceDao mdDao = new MobileDeviceDao(ctx, getIdentityProvider());
            // Only the exact string "1" means active; any other value, such as "true", blocks the
            // device.
            Boolean newStatus = getFirstParamValue("status").equals("1");
            // The general update permission covers both directions.
            if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.updateMobileDevices", ctx, conn)) {
                // Without general update permission, check the permission for the requested status
                if (newStatus) {
                    if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices", ctx, conn)) {
                        throw new SecResultException("User '" + permissionChecker.getUserName()
                                + "' is not allowed to update mobile devices (unblock) for a secsign id.", 403);
                    }
                } else if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.blockMobileDevices", ctx, conn)) {
                    throw new SecResultException("User '" + permissionChecker.getUserName()
                            + "' is not allowed to update mobile devices (block) for a secsign id.", 403);
                }
            }

            Long orgId = getSessionOrgId();
            FourEyesPrincipalConfDao fourEyesPrincConfDao = new FourEyesPrincipalConfDao(ctx, getIdentityProvider());
            // Only the four-eyes process for the requested direction is consulted. For example,
            // with the block process active and the unblock process inactive, blocking goes to the
            // shadow table while unblocking updates the device directly.
            boolean blockFlag = !newStatus && fourEyesPrincConfDao.isDataProcessActive(
                    "welroren.secsignid.rest.v1.SecSignId.blockMobileDevices", orgId, conn);
            boolean unblockFlag = newStatus && fourEyesPrincConfDao.isDataProcessActive(
                    "welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices", orgId, conn);

            if (blockFlag || unblockFlag) {
                MobileDevice mobileDevice = mdDao.getById(mdIndex, conn);
                // The new status is set only on the loaded copy, which is what createShadow
                // receives; the device row itself is not updated in this branch.
                mobileDevice.setActive(newStatus);

                final SecSignID id = new SecSignIdBL(ctx, getIdentityProvider()).getById(mobileDevice.getSecSignIdId(), conn);
                final String message = "Store mobile device for secsignid with '" + id + "' in shadow database table.";
                Logger.logTrace(message);
                final MobDeviceShadowDao mdsDao = new MobDeviceShadowDao(ctx, getIdentityProvider());
                final MobDeviceShadow mds = mdsDao.createShadow(mobileDevice);
                mds.setShadowOrgId(getSessionOrgId());
                mds.setShadowCreatedBy(getSessionUserIdId());
                mds.setShadowDateCreated(new Date());
                // ACTION_TYPE_2 is used for status changes here, and ACTION_TYPE_3 for deletions
                // in doDelete.
                mds.setShadowActionType(ActionType.ACTION_TYPE_2);
                try {
                    mdsDao.save(mds, conn);
                } catch (BoException ex) {
                    Logger.logException(ex);
                    throw internalError("Cannot store mobile device of SecSignID '" + id + "' in shadow table", ex);
                } catch (SQLIntegrityConstraintViolationException ex) {
                    Logger.logException(ex);
                    throw new SecResultException("Cannot update status of mobile device of SecSignID '" + id
                            + "' because another update needs to be confirmed first", 409);                  //  409 Conflict
                }
            } else {
                // The direct path builds two objects: one holding only the device ID, and one
                // holding only the new active flag. updateBo receives both.
                MobileDevice mobileDevice = new MobileDevice();
                mobileDevice.setId(mdIndex);

                MobileDevice advanced = new MobileDevice();
                advanced.setActive(newStatus);
                try {
                    mdDao.updateBo(advanced, mobileDevice, conn);
                } catch (BoException ex) {
                    Logger.logException(ex);
                    throw internalError("Cannot update status of mobile device", ex);
                }
            }
        } else {
            throw unknownPostedParameter();
        }
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection conn) throws SQLException, SecSignerException, SecResultException {
        // Permission is checked before the path shape, unlike in POST.
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.SecSignId.deleteMobileDevices", ctx, conn)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to delete mobile devices for a secsign id.", 403);
        }
        if (!this.isUsingRestDefaults()) {
            throw wrongParameterCount();
        }
        String secSignName = getPathParam(0);
        // The path is the SecSign ID name followed by device indexes read with
        // getPathParamLongs(1). These are matched against each device's deviceIndex, not against
        // the database ID that POST uses.
        Long[] mobDevDeviceIndexes = getPathParamLongs(1);
        boolean useShadowDbBase = new FourEyesPrincipalConfDao(ctx, getIdentityProvider()).isDataProcessActive(
                "welroren.secsignid.rest.v1.SecSignId.deleteMobileDevices", getSessionOrgId(), conn);
        if (useShadowDbBase) {
            // store in shadow database table to be deleted later after 4 eyes confirmation
            MobileDeviceDao mdDao = new MobileDeviceDao(ctx, getIdentityProvider());
            final SecSignID id = findSecSignIdByName(secSignName, ctx, conn);
            for (Long deviceIndex : mobDevDeviceIndexes) {
                MobileDevice mobileDevice = new MobileDevice();
                mobileDevice.setDeviceIndex(deviceIndex);
                mobileDevice.setSecSignIdId(id.getId());
                final List<MobileDevice> aliens = mdDao.findByExample(mobileDevice, conn);
                // An index with no matching device is skipped. More than one match ends the
                // request with 500 at that index.
                if (!aliens.isEmpty()) {
                    if (aliens.size() != 1) {
                        throw new SecResultException("Error deleting the mobile device with index " + deviceIndex + " of the SecSign ID with the name '"
                                + id.getUserName() + "': ", 500);        //  500 Internal Server Error
                    }
                    final MobileDevice dv = aliens.get(0);
                    final String message = "Store mobile device for secsignid with '" + id + "' in shadow database table to be deleted after confirmation.";
                    Logger.logTrace(message);
                    final MobDeviceShadowDao mdsDao = new MobDeviceShadowDao(ctx, getIdentityProvider());
                    final MobDeviceShadow mds = mdsDao.createShadow(dv);
                    mds.setShadowOrgId(getSessionOrgId());
                    mds.setShadowCreatedBy(getSessionUserIdId());
                    mds.setShadowActionType(ActionType.ACTION_TYPE_3);
                    mds.setShadowDateCreated(new Date());
                    try {
                        mdsDao.save(mds, conn);
                    } catch (BoException ex) {
                        Logger.logException(ex);
                        throw internalError("Cannot store mobile device of SecSignID '" + id + "' in shadow table", ex);
                    } catch (SQLIntegrityConstraintViolationException ex) {
                        Logger.logException(ex);
                        throw new SecResultException("Cannot update status of mobile device of SecSignID '" + id
                                + "' because another update needs to be confirmed first", 409);   //  409 Conflict
                    }
                }
            }
        } else {
            // Delete mobile devices for secsignid (bypass 4 eyes shadow db)
            final boolean FORCE = true;
            Logger.logInfo("Delete mobile devices for secsignid " + " '" + secSignName + "'.");
            for (Long mobDeviceIndex : mobDevDeviceIndexes) {
                try {
                    getMobileAuthService().deleteMobileDevice(secSignName, mobDeviceIndex, getOrgIdOrDefault(), null, FORCE, conn);
                } catch (AuthSessionException ex) {
                    Logger.logException(ex);
                    throw new SecResultException(ex.getMessage(), 500, ex);
                }
            }
        }
    }

    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPostPutDelete;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuilder createHtml() {
        return null;
    }
}
