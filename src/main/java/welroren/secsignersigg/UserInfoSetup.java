/*
 * Declares a user group whose only rights are reading the caller's own user profile and its
 * profile attributes.
 */
package welroren.secsignersigg;

/**
 * Shows the users their own profile.
 */
public class UserInfoSetup extends DefaultUserGroup
{
    public UserInfoSetup()
    {
        super( "User Info",
            "User Info",
            "Shows the users their own profile",
            "welroren.secsignid.rest.signatureportal.v1.SPUserProfile.getUserProfile",
            "welroren.secsignid.rest.v1.UserProfile.getProfileAttributes" );
    }
}
