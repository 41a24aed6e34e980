/*
 * Reads and stores the SMS provider settings of an organisation. GET loads the stored config for
 * the organisation into the response result. POST builds a new config from five request parameters
 * and saves or updates it for that organisation. createHtml renders the result through an HTML
 * pattern. Both methods check a named permission first, and POST also requires SMS in the licence.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Set;

import welroren.user.bo.SmsProvConfig;

public class SmsProviderSettingsRest extends AbstractRestHandler
{
    @Override
    protected Set<Integer> allowedMethods()
    {
        return methodsGetPost;
    }

    @Override
    protected void doPost(RequestContext ctx, Connection con) throws ServiceException, RestException
    {
        // The licence check comes before the permission check, so without the SMS feature every
        // caller gets a ServiceException whatever their rights.
        if (!RequestContext.getInstance().getLicence().isSmsEnabled())
        {
            throw new ServiceException("Can't change SMS provider because SMS is not enabled in the licence");
        }

        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v2.SmsProviderConfiguration.updateSettings", ctx, con))
        {
            throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to update SMS provider settings.", 403);
        }


        // Each value is the first occurrence of its parameter, or null when absent. The trace log
        // below shows the three secret values only as true/false for presence, while the sender
        // name or number appears in full.
        String webSmsAccToken = getFirstParamValue("webSmsAccessToken");
        String nexmoApiKey = getFirstParamValue("nexmoApiKey");
        String nexmoReqSigSecret = getFirstParamValue("nexmoReqSigSecret");
        String senderNameOrNmbr = getFirstParamValue("senderNameOrNmbr");
        String webSmsMaxSmsPerMsg = getFirstParamValue("webSmsMaxSmsPerMsg");

        /*
         * Don't log the sensitive values
         */
        Logger.logTrace("Updating SMS Provider Settings: webSmsAccessToken=" + (webSmsAccToken != null) + " nexmoApiKey="
                + (nexmoApiKey != null) + " nexmoReqSigSecret=" + (nexmoReqSigSecret != null) + " senderNameOrNmbr="
                + senderNameOrNmbr);

        try
        {
            SmsProvConfigDao dao = new SmsProvConfigDao(ctx, getIdentityProvider());
            SmsProvConfig config = new SmsProvConfig();
            // The config is built from scratch rather than loaded, so every field takes its
            // request value, or null when the parameter is absent.
            config.setOrgId(getOrgIdOrDefault());
            config.setWebSmsAccessToken(webSmsAccToken);
            config.setNexmoApiKey(nexmoApiKey);
            config.setNexmoReqSigSecret(nexmoReqSigSecret);
            config.setSenderNameOrNmbr(senderNameOrNmbr);
            // Long.valueOf throws NumberFormatException for a missing or non-numeric value. The
            // catch below reports that as the same 403 as any other failure.
            config.setWebSmsMaxSmsPerMsg(Long.valueOf(webSmsMaxSmsPerMsg));
            dao.saveOrUpdate(config, con);
        }
        catch (Exception e)
        {
            Logger.logException(e);
            throw new RestException(
                    "User '" + permissionChecker.getUserName() + "' is not allowed to update SMS Settings.", 403);
        }
    }

    @Override
    protected void doGet(RequestContext ctx, Connection con) throws RestException
    {
        if (isUsingRestDefaults())
        {
            throw wrongParameterCount();
        }

        if (!permissionChecker.hasPermission("welroren.secsignid.rest.v2.SmsProviderConfiguration.getSettings", ctx, con))
        {
            throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to get SMS provider configuration.", 403);
        }

        SmsProvConfigDao dao = new SmsProvConfigDao(ctx, getIdentityProvider());
        try
        {

            // Any exception while loading or reading the config is logged and reported as a 403.
            SmsProvConfig config = dao.getByOrgId(getOrgIdOrDefault(), con);

            result.put("webSmsAccessToken", config.getWebSmsAccessToken());
            result.put("nexmoApiKey", config.getNexmoApiKey());
            result.put("nexmoReqSigSecret", config.getNexmoReqSigSecret());
            result.put("senderNameOrNmbr", config.getSenderNameOrNmbr());
            result.put("webSmsMaxSmsPerMsg", config.getWebSmsMaxSmsPerMsg());
        }
        catch (Exception e)
        {
            Logger.logException(e);
            throw new RestException(
                    "User '" + permissionChecker.getUserName() + "' is not allowed to get SMS Provider Settings.", 403);
        }
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection con) throws RestException
    {
        throw methodNotAllowed();
    }

    @Override
    public StringBuilder createHtml()
    {
        // Values from result are escaped as they are substituted into the pattern's keys.
        StringBuilder sb = getPatternText("pattern/pattern_smsprovidersettings.html");
        StringUtil.replaceKeysEscaped(sb, toReplacementMap(result));
        return sb;
    }
}
