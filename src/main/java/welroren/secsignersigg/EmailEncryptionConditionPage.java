package welroren.secsignersigg;

import welroren.secpki.bo.EmailCondition;
import welroren.secpki.bo.EmailEncrCon;

/**
 * Encryption variant of the condition panel: supplies the title, type code 2 and EmailEncrCon
 * objects, and routes every fetch through fetchEncrConfigs.
 */
public class EmailEncryptionConditionPage extends EmailConditionPanel
{

    protected String getTitle2()
    {
        return "Verschlüsselung";
    }

    protected boolean isEncryptionPage()
    {
        return true;
    }

    protected int getConditionType()
    {
        return 2;
    }

    protected EmailCondition createCondition()
    {
        return new EmailEncrCon();
    }

    protected EmailConfigResponse fetchConditions()
    {
        return getAdminMenu().fetchEncrConfigs(null, null);
    }

    /**
     * Sender and recipient lookups send the same request, with the current condition as the first
     * argument.
     */
    protected EmailConfigResponse fetchSenderConditions()
    {
        EmailEncrCon con = (EmailEncrCon)currentCondition;
        return getAdminMenu().fetchEncrConfigs(con, null);
    }

    protected EmailConfigResponse fetchRecipientConditions()
    {
        EmailEncrCon con = (EmailEncrCon)currentCondition;
        return getAdminMenu().fetchEncrConfigs(con, null);
    }

    /**
     * The reverse lookup passes the current condition as the new condition instead.
     */
    protected EmailConfigResponse fetchReverseConditions()
    {
        EmailEncrCon con = (EmailEncrCon)currentCondition;
        return getAdminMenu().fetchEncrConfigs(null, con);
    }

    protected EmailCondition[] toConditions(EmailConfigResponse response)
    {
        // The cast assumes the response came from fetchEncrConfigs.
        EmailEncrConResponse resp = (EmailEncrConResponse)response;
        return resp.getEncrConfigs();
    }
}
