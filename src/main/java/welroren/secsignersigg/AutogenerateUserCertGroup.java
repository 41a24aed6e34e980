/*
 * Default user group that passes no data process rights, so it carries only the three standard
 * attributes.
 */
package welroren.secsignersigg;

public class AutogenerateUserCertGroup extends DefaultUserGroup
{
    public AutogenerateUserCertGroup()
    {
        super( "Autogenerate User Certificate", // name
            "69000200", // short description
            "69000201" // description
        );
    }
}
