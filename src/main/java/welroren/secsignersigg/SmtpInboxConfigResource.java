/*
 * Exposes the mail configuration manager's revocation settings over REST as the SMTP inbox
 * configuration. GET returns them as a map and POST replaces them from the JSON body, each behind
 * its own permission. Both reject requests that use the default REST path parameters, DELETE is
 * not allowed, and no HTML page is rendered.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Set;

/**
 * The REST resource to get and update the smtp inbox configuration.
 */
public class SmtpInboxConfigResource extends RestRequest {

    
    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPost;
    }

    @Override
    protected void doGet(RequestContext reqinit, Connection dbc) throws SQLException, SecSignerException, SecResultException {

        Logger.debug("Received GET for SmtpInboxConfiguration");
        // The parameter check runs before the permission check, so even an unauthorised caller
        // sees the parameter error.
        if(isUsingRestDefaults()) {
            throw wrongParameterCount();
        }
        if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.ServerConfiguration.getMailConfigConfiguration",reqinit,dbc)) {
            throw new SecResultException(
                "User '" + permissionChecker.getUserName() + "' is not allowed to get smtp inbox configuration details.",
                    403);
        }
        result = TransferObject.toMap(reqinit.getMailConfigManager().getRevocationSettings());
    }

    @Override
    protected void doPost(RequestContext reqinit, Connection dbc) throws SQLException, SecSignerException, SecResultException {
        Logger.debug("Received POST for SmtpInboxConfiguration");
        if(isUsingRestDefaults()) {
            throw wrongParameterCount();
        }
        if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.ServerConfiguration.updateMailConfigConfiguration",reqinit,dbc)) {
            throw new SecResultException(
                    "User '" + permissionChecker.getUserName() + "' is not allowed to update the smtp inbox configuration.",
                    403);
        }
        
        // The JSON body, turned into a map, is copied into a new ListSettingsTo by
        // TransferObject.fromMap.
        final ListSettingsTo listSettings = TransferObject.fromMap(getRequest().getJsonBody().toMap(), new ListSettingsTo());

        try {
            // A BoException while storing becomes an internal error that keeps the cause.
            reqinit.getMailConfigManager().setRevocationSettings(listSettings);
        } catch(BoException e ) {
            Logger.exception(e);
            throw internalError("Could not update SmtpInboxClient: " + e.getMessage(), e);
        }
        // On success the response is an empty map, not the stored settings.
        result = Collections.emptyMap();
    }

    
    @Override
    protected void doDelete(RequestContext reqinit, Connection dbc) throws SQLException, SecSignerException, SecResultException {
        throw methodNotAllowed();
    }

    
    @Override
    public StringBuilder createHtml() {
        return null;
    }
}
