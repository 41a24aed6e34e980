/*
 * User group for the smart cards of a registration authority, defined only by its constructor
 * arguments to DefaultUserGroup.
 */
package welroren.secsignersigg;

/**
 * Registers, disables and retires the smart cards of a registration authority.
 */
public class RegistrationAuthoritySmartcardsTask extends DefaultUserGroup
{
    public RegistrationAuthoritySmartcardsTask()
    {
        // The method list mixes the v2 Smartcard operations with the v1 SmartcardProfile methods
        // getSmartcardProfileListForUser and initSmartcard.
        super( "Registration Authority Smartcards",
            "Registration Authority Smartcards",
            "Manages the smart cards of a registration authority",
            "welroren.secsignid.rest.v2.Smartcard.getSmartcardList",
            "welroren.secsignid.rest.v2.Smartcard.getSmartcardDetails",
            "welroren.secsignid.rest.v2.Smartcard.registerSmartcard",
            "welroren.secsignid.rest.v2.Smartcard.disableSmartcard",
            "welroren.secsignid.rest.v2.Smartcard.retireSmartcard",
            "welroren.secsignid.rest.v1.SmartcardProfile.getSmartcardProfileListForUser",
            "welroren.secsignid.rest.v1.SmartcardProfile.initSmartcard" );
    }
}
