/*
 * Loads user IDs for the current org, caching them per thread, and maps external users' emails to
 * user IDs. When an external user has no user ID, a special one is created and linked to it. A
 * freshly loaded user ID is checked against the org of the signer request context before it is
 * cached or returned.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.user.bo.ExternalUser;
import welroren.user.bo.UserId;

@ServiceComponent
public class UserIdServiceImpl implements UserIdLookupService {

    @InjectDependency
    private RequestContext context;

    @InjectDependency
    private Connection connection;

    @Override
    public UserId findUserId(Long userIdId) throws SecResultException {
        // Uses strict mode, in which a missing user is an error.
        return findUserId(userIdId, true);
    }

    @Override
    public UserId findUserId(Long userIdId, boolean checkOrg) throws SecResultException {
        if (userIdId == null) {
            throw new SecResultException("Cannot get UserId. UserId ID is null", 400);
        }
        // Per-thread cache keyed by the user ID's ID; a hit is returned without loading or
        // validating again.
        Cache cache = CacheManager.getInstance().getThreadCache(this.getClass(), Long.class, UserId.class);
        UserId userId = (UserId)cache.get(userIdId);
        if (userId == null) {
            try {
                UserIdService udao = BlFactory.getInstance(UserIdService.class);
                userId = udao.loadUserId(userIdId, false, connection);
            } catch (Exception e) {
                // In strict mode a load failure becomes a 404; otherwise it is only logged and the
                // method goes on with a null user.
                if (checkOrg) {
                    throw new SecResultException("Could not find user with useridid '" + userIdId + "'.", 404, e);
                }
                Logger.logException(e);
            }
            if (userId == null && checkOrg) {
                throw new SecResultException("UserId '" + userIdId + "' not found.", 404);
            }
            // A user from another org throws 404 even when checkOrg is false, so that flag decides
            // only how a missing user is handled; only users that pass are cached.
            if (userId != null) {
                this.validateUserId(userId);
                cache.put(userIdId, userId);
            }
        }
        return userId;
    }

    @Override
    public void validateUserId(UserId ui) throws SecResultException {
        if (ui == null) {
            return;
        }
        // Null passes; otherwise the user's org must equal the request's org, and a mismatch is
        // reported as a 404.
        if (!SoapUtils.equalsNonNull(ui.getOrgId(), context.getService(SignerRequestContext.class).getOrgId())) {
            throw new SecResultException("User with ID '" + ui.getId() + "' could not be found.", 404);
        }
    }

    @Override
    public SerialNumberTo createExternalUser(String email, Long orgId) throws SecResultException {
        try {
            ExternalUser result = BlFactory.getInstance(ExternalUserDao.class).findUser(email, orgId, connection);
            SerialNumberTo sn = new SerialNumberTo();
            // An external user with no linked user ID gets a new special user ID for the org,
            // which is then linked through the email hash; in both branches the serial number
            // comes from getUserIdId.
            if (result.getUserIdId() == null) {
                UserId ui = BlFactory.getInstance(UserIdService.class).createSpecialUserId(orgId, connection);
                sn.setSerialNumber(ui.getUserIdId());
                //return a special userId now link it to the external user.
                BlFactory.getInstance(ExternalUserDao.class).linkToUser(result.getEmailAddressSha256(), ui.getId(), connection);
            } else {
                sn.setSerialNumber(result.getUserIdId());
            }
            return sn;
        } catch (Exception e) {
            // Any failure, including one from the lookup or the link, is wrapped in a
            // SecResultException.
            throw new SecResultException("Error while creating external user", e);
        }
    }

    @Override
    public SerialNumberTo getExternalUserId(String email, Long orgId) throws SecResultException {
        try {
            ExternalUser result = BlFactory.getInstance(ExternalUserDao.class).getExternalUser(email, orgId, connection);
            SerialNumberTo sn = new SerialNumberTo();
            // An unknown email yields a SerialNumberTo with no serial number set, not an error.
            if (result != null) {
                sn.setSerialNumber(result.getUserIdId());
            }
            return sn;
        } catch (Exception e) {
            throw new SecResultException("Error while getting userid for external user", e);
        }
    }
}
