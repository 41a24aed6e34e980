/*
 * Supplies the signature-specific hooks for EmailConditionPanel: the "Signatur" prefix, no
 * required recipient, a maximum mode of 4, and EmailSignCon as the condition type. All four
 * operations call fetchSignConfigs. Passing two nulls only reads the conditions; insert and update
 * both pass currentCondition as the first argument, and delete passes it as the second. Each
 * response is cast to EmailSignConResponse to get the array.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.EmailCondition;
import welroren.secpki.bo.EmailSignCon;

public class SignatureEmailListPage extends EmailConditionPanel
{

    @Override
    protected String getPrefix()
    {
        return "Signatur";
    }

    @Override
    protected boolean requiresRecipient()
    {
        return false;
    }

    @Override
    protected int getMaxMode()
    {
        return 4;
    }

    @Override
    protected EmailCondition newCondition()
    {
        return new EmailSignCon();
    }

    @Override
    protected EmailConfigResponse fetchConditions()
    {
        return getAdminMenu().fetchSignConfigs((EmailSignCon) null, (EmailSignCon) null);
    }

    @Override
    protected EmailConfigResponse insertCondition()
    {
        return getAdminMenu().fetchSignConfigs((EmailSignCon) currentCondition, null);
    }

    @Override
    protected EmailConfigResponse updateCondition()
    {
        return getAdminMenu().fetchSignConfigs((EmailSignCon) currentCondition, null);
    }

    @Override
    protected EmailConfigResponse deleteCondition()
    {
        return getAdminMenu().fetchSignConfigs(null, (EmailSignCon) currentCondition);
    }

    @Override
    protected EmailCondition[] toConditions(EmailConfigResponse response)
    {
        return ((EmailSignConResponse) response).getSignConfigs();
    }
}
