package welroren.secsignersigg;

/**
 * The application users of registered Atlassian plugins.
 */
public class AtlassianAddonSetup extends RestApiUserGroup
{
    public AtlassianAddonSetup()
    {
        // The argument list is evaluated before this object exists, so restMethods must be a
        // static member.
        super( "Atlassian Addons",
            "Atlassian Addons",
            "Application users of the Atlassian plugins",
            restMethods );
    }
}
