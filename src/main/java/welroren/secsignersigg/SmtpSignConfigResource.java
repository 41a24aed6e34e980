/*
 * Exposes the mail configuration manager's signing profile over REST as the SMTP sign
 * configuration. GET returns it as a map. POST builds a SignConfigTo from the JSON body, adds the
 * "conditions" array as AuditRecord attachments, stores it and returns the profile read back from
 * the manager. Both reject requests that use the default REST path parameters, and DELETE is not
 * allowed.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The REST resource to get and update the smtp sign configuration including its condition list.
 */
public class SmtpSignConfigResource extends RestRequest {

    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPost;
    }

    @Override
    protected void doGet(RequestContext reqinit, Connection dbc)
            throws SQLException, SecSignerException, SecResultException {
        Logger.debug("Received GET for SmtpSignConfiguration");
        // The parameter check runs before the permission check, so even an unauthorised caller
        // sees the parameter error.
        if(isUsingRestDefaults()) {
            throw wrongParameterCount();
        }
        if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.ServerConfiguration.getMailConfigConfiguration",reqinit,dbc)) {
            throw new SecResultException(
                "User '" + permissionChecker.getUserName() + "' is not allowed to get smtp sign configuration details.",
                    403);
        }
        result = TransferObject.toMap(reqinit.getMailConfigManager().getSigningProfile());
    }

    
    @Override
    protected void doPost(RequestContext reqinit, Connection dbc)
            throws SQLException, SecSignerException, SecResultException {
        Logger.debug("Received POST for SmtpSignConfiguration");
        if(isUsingRestDefaults()) {
            throw wrongParameterCount();
        }
        if(!permissionChecker.hasPermission("welroren.secsignid.rest.v1.ServerConfiguration.updateMailConfigConfiguration",reqinit,dbc)) {
            throw new SecResultException(
                    "User '" + permissionChecker.getUserName() + "' is not allowed to update the smtp sign configuration.",
                    403);
        }
        
        // The body is used twice: as a whole map for the basic fields, and through its
        // "conditions" array for the attachments.
        final JsonObject jobj = getRequest().getJsonBody();
        SignConfigTo basicDataTransferObject = TransferObject.fromMap(jobj.toMap(), new SignConfigTo());
        try {
            // Each element of "conditions" is cast to a map and converted into a new AuditRecord,
            // and the resulting list is set as attachments. A JsonException while reading the
            // array becomes a SecSignerException, so nothing is stored.
            basicDataTransferObject.setAttachments(
                    jobj.getArray("conditions").toList().stream()
                            .map(m -> TransferObject.fromMap((Map<String, Object>) m, new AuditRecord()))
                            .collect(Collectors.toList()));
        } catch(JsonException e) {
            throw new SecSignerException("Could not parse condition list: " + e);
        }

        try {
            // A BoException while storing becomes an internal error that keeps the cause.
            reqinit.getMailConfigManager().setSigningProfile(basicDataTransferObject);
        } catch(BoException e ) {
            Logger.exception(e);
            throw internalError("Could not update smtp sign config: " + e.getMessage(), e);
        }
        // The response is the signing profile read back from the manager after it was stored, not
        // the request data.
        result = TransferObject.toMap(reqinit.getMailConfigManager().getSigningProfile());
    }

    
    @Override
    protected void doDelete(RequestContext reqinit, Connection dbc)
            throws SQLException, SecSignerException, SecResultException {
        throw methodNotAllowed();
    }

    
    @Override
    public StringBuilder createHtml() {
        return null;
    }
}
