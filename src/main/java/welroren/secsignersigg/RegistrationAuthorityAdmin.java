/*
 * User group for registration authority administrators, defined entirely by the arguments its
 * constructor passes to DefaultUserGroup.
 */
package welroren.secsignersigg;

/**
 * Manages the registration authorities and reads their users.
 */
public class RegistrationAuthorityAdmin extends DefaultUserGroup
{
    public RegistrationAuthorityAdmin()
    {
        // The name is given twice, then the description, then the group's REST methods: create,
        // read, update and delete on registration authorities, but only list and detail reads on
        // users.
        super( "Registration Authority Administrator",
            "Registration Authority Administrator",
            "Manages the registration authorities and reads their users",
            "welroren.secsignid.rest.v1.RegistrationAuthority.getRegistrationAuthorityList",
            "welroren.secsignid.rest.v1.RegistrationAuthority.getRegistrationAuthorityDetails",
            "welroren.secsignid.rest.v1.RegistrationAuthority.createRegistrationAuthority",
            "welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthority",
            "welroren.secsignid.rest.v1.RegistrationAuthority.deleteRegistrationAuthority",
            "welroren.secsignid.rest.v1.SecSignId.getUserListForRegistAuthAdmin",
            "welroren.secsignid.rest.v1.SecSignId.getUserDetailsForRegistAuthAdmin",
            "welroren.secsignid.rest.v1.User.getUserListOfRegistAuth" );
    }
}
