/*
 * Encryption-condition version of EmailConditionPanel: each hook returns the encryption-specific
 * value, and every server call goes through the admin menu's fetchEncrConfigs, where the pair of
 * arguments tells the operations apart.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.EmailCondition;
import welroren.secpki.bo.EmailEncrCon;

public class EmailEncryptionConditionPage extends EmailConditionPanel
{

    protected String getPrefix()
    {
        return "Verschlüsselung";
    }

    protected boolean requiresRecipient()
    {
        return true;
    }

    protected int getMaxMode()
    {
        return 2;
    }

    protected EmailCondition newCondition()
    {
        return new EmailEncrCon();
    }

    protected EmailConfigResponse fetchConditions()
    {
        // (null, null) lists the stored conditions.
        return getAdminMenu().fetchEncrConfigs(null, null);
    }

    protected EmailConfigResponse insertCondition()
    {
        // currentCondition must hold an EmailEncrCon, such as one made by newCondition, or the
        // cast throws.
        EmailEncrCon con = (EmailEncrCon)currentCondition;
        // Insert and update both send the current condition as the first argument with no second;
        // only delete puts it second.
        return getAdminMenu().fetchEncrConfigs(con, null);
    }

    protected EmailConfigResponse updateCondition()
    {
        EmailEncrCon con = (EmailEncrCon)currentCondition;
        return getAdminMenu().fetchEncrConfigs(con, null);
    }

    protected EmailConfigResponse deleteCondition()
    {
        EmailEncrCon con = (EmailEncrCon)currentCondition;
        return getAdminMenu().fetchEncrConfigs(null, con);
    }

    protected EmailCondition[] toConditions(EmailConfigResponse response)
    {
        EmailEncrConResponse resp = (EmailEncrConResponse)response;
        return resp.getEncrConfigs();
    }
}
