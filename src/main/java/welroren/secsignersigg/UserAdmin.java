/*
 * Declares a user group whose rights cover listing, reading, creating, deleting, locking and
 * unlocking users, updating their person data, role and status, and reading user groups.
 */
package welroren.secsignersigg;

/**
 * Creates, changes, locks and deletes the users of the organization and their group memberships.
 */
public class UserAdmin extends DefaultUserGroup
{
    public UserAdmin()
    {
        // Of the UserGroup methods only updateUserGroupUsers writes, so this group can change
        // memberships but cannot create, rename or delete groups.
        super( "User Administrator",
            "User Administrator",
            "Manages the users of the organization and their user groups",
            "welroren.secsignid.rest.v1.User.getUserList",
            "welroren.secsignid.rest.v1.User.getUserDetails",
            "welroren.secsignid.rest.v1.User.createUser",
            "welroren.secsignid.rest.v1.User.deleteUser",
            "welroren.secsignid.rest.v1.User.lockUser",
            "welroren.secsignid.rest.v1.User.unlockUser",
            "welroren.secsignid.rest.v1.User.updateUserPersonData",
            "welroren.secsignid.rest.v1.User.updateUserRole",
            "welroren.secsignid.rest.v1.User.updateUserStatus",
            "welroren.secsignid.rest.v1.UserGroup.getUserGroupList",
            "welroren.secsignid.rest.v1.UserGroup.getUserGroupDetails",
            "welroren.secsignid.rest.v1.UserGroup.updateUserGroupUsers" );
    }
}
