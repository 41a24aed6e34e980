package welroren.secsignersigg;

/**
 * The application users of registered Nextcloud plugins.
 */
public class NextcloudAddonSetup extends RestApiUserGroup
{
    public NextcloudAddonSetup()
    {
        // The first two arguments are the same text.
        super( "Nextcloud Addons",
            "Nextcloud Addons",
            "Application users of the Nextcloud plugins",
            restMethods );
    }
}
