package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import welroren.user.bo.SmsProvConfig;

/**
 * Picks a provider from the organisation's configuration and passes the message to its deliver
 * method.
 */
public abstract class SmsSender
{
    /**
     * This is the class method to send an SMS. It takes care of all instantiations and delegates
     * the actual sending to derived classes.
     * 
     * @param message
     *            The message to send including the recipient and text.
     * @param orgId
     *            The ID by which the provider configuration is looked up.
     * @param sender
     *      The string that will be used as the sender of this SMS or null if the default should be
     *      used as defined in the provider configuration.
     * @param conn
     *      The SQL connection to use for the provider configuration retrieval.
     * @throws SecSignerException
     *      If SMS is not licensed, the configuration cannot be read or the sending fails.
     */
    public static void sendSms(
            SmsMessage message,
            Long orgId,
            String sender,
            Connection conn)
        throws SecSignerException
    {
        // The licence is checked before any database access, so unlicensed calls never read the
        // configuration.
        if (!RequestContext.getInstance().getLicence().isSmsEnabled())
        {
            throw new SecSignerException("Can't send SMS because it's not enabled in the licence");
        }
        
        SmsProvConfigDao smsProvConfigDao = new SmsProvConfigDao(RequestContext.getInstance(), null);
        SmsProvConfig config;
        try
        {
            config = smsProvConfigDao.getByOrgId(orgId, conn);
        }
        catch (SQLException e)
        {
            Logger.logException(e);
            throw new SecSignerException("Cant get SMS Provider config from the db: " + e.getMessage());
        }
        // websms.at wins when both it and Nexmo are configured.
        String webSmsAccessToken = config.getWebSmsAccessToken();
        String nexmoApiKey = config.getNexmoApiKey();
        // An explicit sender overrides the configured default; for Nexmo the result must be
        // non-null.
        if (null == sender)
            sender = config.getSenderNameOrNmbr();
        SmsSender smsSender;
        if (null != webSmsAccessToken)
        {
            smsSender = new WebSmsSender(
                    webSmsAccessToken,
                    RequestContext.getInstance().getTlsSessionCache(),
                    UrlBuilder.buildUrl(orgId, "websms-at-notification-callback"),
                    config.getWebSmsMaxSmsPerMsg().intValue());
        }
        else if (null != nexmoApiKey)
        {
            String nexmoReqSigSecret = config.getNexmoReqSigSecret();
            Objects.requireNonNull(
                    nexmoReqSigSecret,
                    "Cannot send an SMS via Nexmo since the Signature Secret is not configured in the dashboard.");
            smsSender = new NexmoSmsSender(
                    nexmoApiKey,
                    nexmoReqSigSecret,
                    RequestContext.getInstance().getTlsSessionCache());
            Objects.requireNonNull(
                    sender,
                    "Cannot send an SMS via Nexmo since the Sender is not configured in the dashboard.");
        }
        else
        {
            // With neither provider configured this throws NullPointerException, not
            // SecSignerException, which the declared throws clause does not cover.
            throw new NullPointerException(
                    "Cannot send an SMS via Nexmo nor websms.at since neither in configured in the dashboard.");
        }

        try
        {
            // The licence counter is recorded before delivery, so a failed delivery still counts.
            LicenceCounters.getInstance().recordSmsLogin(); 
        }
        catch (SecSignerException e)
        {
            Logger.logException(e);
            throw new SecSignerException("Could not approve the SMS due to a license problem: " 
                + e.getMessage());
        }

        smsSender.deliver(
                sender,
                message);
    }

    /**
     * Implementations send one message and throw SecSignerException on any failure.
     */
    protected abstract void deliver(
            String sender,
            SmsMessage message)
        throws SecSignerException;
}
