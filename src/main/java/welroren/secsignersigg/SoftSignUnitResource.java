/*
 * Lists the signature units usable by the caller's org for GET requests only, gathering remote
 * signature providers and local soft sign units into one map. A single helper first demands any
 * one of several configuration permissions, then fills the map from both sources, filtered by the
 * sealonly and activeonly query values.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.SoftSignUnit;

public class SoftSignUnitResource extends BaseRestResource
{
    // any of these permissions allows listing the soft sign units
    private static String[] permissionNames = new String[]
            {
                "welroren.secsignid.rest.v1.SignatureConfiguration.getSignatureConfigurationDetails",
                "welroren.secsignid.rest.v1.SealConfig.createSealConfig",
                "welroren.secsignid.rest.v1.SealConfig.updateSealConfig",
                "welroren.secsignid.rest.v1.SignConfig.createSignConfig",
                "welroren.secsignid.rest.v1.SignConfig.updateSignConfig",
            };

    @Override
    protected Set<Integer> allowedMethods()
    {
        return getOnlyMethods;
    }

    @Override
    protected void doGet(RequestContext context, Connection connection) throws SQLException, SecSignerException, SecResultException
    {
        if (getPathParamCount() == 0)
        {
            // Both flags come from query values; an absent or non-"true" value gives false, which
            // means no filter.
            this.result = listSoftSignUnits(Boolean.parseBoolean(getFirstParamValue("sealonly")),
                                   Boolean.parseBoolean(getFirstParamValue("activeonly")),
                                   context,
                                   connection);
        }
        else
        {
            throw wrongParameterCount();
        }
    }

    @Override
    protected void doPost(RequestContext context, Connection connection) throws SecResultException
    {
        // POST and DELETE always fail, in line with the GET-only method set above.
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext context, Connection connection) throws SecResultException
    {
        throw methodNotAllowed();
    }

    @Override
    public StringBuilder createHtml() 
    {
        return null;
    }

    private final Map<String, Object> listSoftSignUnits(boolean sealOnly, boolean activeOnly, RequestContext context, Connection connection)
        throws SQLException, SecSignerException, SecResultException
    {
        if (!permissionChecker.hasAnyPermission(permissionNames, context, connection))
        {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get list of accessible soft sign units or remove siognature provider.",
                                         403);
        }

        Map<String, Object> result = new HashMap<String, Object>();

        // Remote providers are listed only while remote signing is enabled in the settings;
        // otherwise the map holds local units alone.
        if (context.getSettings().isRemoteSigningEnabled())
        {
            RemoteSigProvManager remoteSigProvManager = new RemoteSigProvManager(context, getIdentityProvider());

            List<RemoteSigProv> remoteSigProvs = remoteSigProvManager.listByType(17, activeOnly,
                                                                                 getOrgId(), connection);
            for (RemoteSigProv remoteSigProv : remoteSigProvs)
            {
                // Prefixes keep both sources apart in one map: a remote provider with ID 5 becomes
                // "remote-5" and a local unit with ID 5 becomes "local-5".
                result.put("remote-" + remoteSigProv.getId(), toMap(remoteSigProv, context));
            }
        }

        SoftSignUnitDao softSignUnitDao = new SoftSignUnitDao(context, getIdentityProvider());
        // The example query always holds the caller's org; seal and active are set only when
        // requested, so a false flag adds no condition rather than asking for non-seal or inactive
        // units.
        SoftSignUnit softSignUnitQuery = new SoftSignUnit();
        softSignUnitQuery.setOrgId(getOrgId());
        if (sealOnly)
        {
            softSignUnitQuery.setIsSeal(true);
        }
        if (activeOnly)
        {
            softSignUnitQuery.setActive(true);
        }

        for (SoftSignUnit softSignUnit : softSignUnitDao.findByExample(softSignUnitQuery, connection))
        {
            result.put("local-" + softSignUnit.getId(), toMap(softSignUnit, false));
        }

        return result;
    }
}
