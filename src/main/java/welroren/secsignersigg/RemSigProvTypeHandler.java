/*
 * Lists the remote signature provider types for REST GET calls. Each type found in the database
 * becomes a map keyed by its short name. That map is filled with fixed endpoint values chosen by
 * the type id, the type name from RemSigProvTypeBo and an icon name from
 * RemoteSigProvHandler.iconForType. A permission check runs before any query, and the Creatable
 * parameter can narrow the search. POST and DELETE are refused, and there is no HTML view.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.secpki.bo.RemSigProvType;

public class RemSigProvTypeHandler extends RestRequest {

    @Override
    protected void doGet(RequestContext context, Connection connection) throws java.sql.SQLException, SecResultException {
        // The permission checked here is the one for creating a remote signature provider, not a
        // read permission. A user without it gets 403 before the database is queried.
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureProvider.createRemoteSignatureProvider", context, connection)) {
            throw new SecResultException("User '" + permissionChecker.getUserName()
                    + "' is not allowed to get types of remote signature provider.", 403);
        }
        // An example object with no conditions makes findByExample return every type. Only the
        // condition added below narrows it.
        final RemSigProvType searchEntry = new RemSigProvType();
        // Only hasParameter("Creatable") decides the narrowing. The parameter's value is not read
        // here.
        if (this.hasParameter("Creatable")) {

            try {
                // restrict the search to the creatable remote signature provider types
                searchEntry.addCondition("id", 11, Long.valueOf(6L));
            } catch (BoException e) {
                // A BoException while adding the condition is logged and rethrown wrapped, so the
                // request fails instead of returning the unfiltered list.
                Logger.logException(e);
                throw new SecResultException("Error while fetching all creatable remote signature provider types. Reason: "
                        + e.getLocalizedMessage(), e);
            }

        }
        // Each type is stored in result under its short name. If two types shared a short name,
        // the later one would replace the earlier map.
        for (final RemSigProvType entry : new RemSigProvTypeBo(context, getIdentityProvider()).findByExample(searchEntry, connection)) {
            final Map<String, Object> map = toMap(entry);

            // hard coded attributes, these are the API endpoints
            final int t = entry.getId().intValue();
            // The switch keys its values with the same lower-case names that
            // RemoteSigProvHandler.buildProvider reads as request parameters, such as
            // signmeapiurl, signurl, mabwellknownurl or dsasignurl. Types 1 and 2 get the same
            // three keys, and type 3 gets four keys. Type 4 repeats three of type 3's keys and
            // adds four more, and type 5 gets one key.
            switch(t) {
                case 1 -> {
                    map.put("signmeapiurl", "https://cloud-sp.sign-me.de:443/api/v2");
                    map.put("signmeweburl", "https://cloud.sign-me.de/signature/start");
                    map.put("prefidentvertype", "FT_E_ID");
                }
                case 2 -> {
                    map.put("signmeapiurl", "https://cloud-ref-sp.sign-me.de:443/api/v2");
                    map.put("signmeweburl", "https://cloud-ref.sign-me.de/signature/start");
                    map.put("prefidentvertype", "FT_E_ID");
                }
                case 3 -> {
                    map.put("signurl", "https://ais.swisscom.com/AIS-Server/rs/v1.0/sign");
                    map.put("pendingurl", "https://ais.swisscom.com/AIS-Server/rs/v1.0/pending");
                    map.put("verifyevidenceurl", "https://ras.scapp.swisscom.com/api/evidences/verify");
                    map.put("mabwellknownurl", "https://auth.trustservices.swisscom.com/auth/realms/broker/.well-known/openid-configuration");
                }
                case 4 -> {
                    map.put("signurl", "https://ais.swisscom.com/AIS-Server/rs/v1.0/sign");
                    map.put("pendingurl", "https://ais.swisscom.com/AIS-Server/rs/v1.0/pending");
                    map.put("verifyevidenceurl", "https://ras.scapp.swisscom.com/api/evidences/verify");
                    map.put("oauthtokenurl", "https://ras-idp-dev.scapp.swisscom.com/oauth/token");
                    map.put("getidentprvidrsurl", "https://miss-backend-api-dev.scapp.swisscom.com/api/providers");
                    map.put("startidenturl", "https://miss-backend-api-dev.scapp.swisscom.com/api/providers/");
                    map.put("identstatusurl", "https://miss-backend-api-dev.scapp.swisscom.com/api/identifications/");

                }
                case 5 -> {
                    map.put("dsasignurl", "prime-dsa-trial.docusign.net");
                }
                default -> {
                    // An id outside 1 to 5, for example 6, only logs a warning. The entry is still
                    // returned, without endpoint values.
                    Logger.logWarning("Attributes of unknown remote signature provider type " + t + " queried.");
                }
            }
            // The type name and icon are added for every entry, including unknown ids. For those,
            // iconForType returns an empty string.
            map.put("remsigtype", RemSigProvTypeBo.getTypeName(entry.getId()));
            map.put("remotesigprov-icon", RemoteSigProvHandler.iconForType(t));
            result.put(entry.getShortName(), map);
        }

    }

    @Override
    protected void doPost(RequestContext context, Connection connection) throws SecResultException {
        // POST not allowed for this resource
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext context, Connection connection) throws SecResultException {
        // DELETE not allowed for this resource
        throw methodNotAllowed();
    }

    //------------------------------------------------------------------------------
    // Rendering
    //------------------------------------------------------------------------------
    @Override
    protected Set<Integer> allowedMethods() {
        // Only the methods in the shared getOnlyMethods set are allowed. doPost and doDelete
        // reject every call with methodNotAllowed on their own as well.
        return getOnlyMethods;
    }

    @Override
    public StringBuilder createHtml() {
        // no HTML rendering for this resource
        return null;
    }
}
