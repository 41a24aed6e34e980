package welroren.secsignersigg;

/**
 * The application users of registered Shibboleth plugins.
 */
public class ShibbolethAddonSetup extends RestApiUserGroup
{
    /**
     * The first two arguments are the same text, followed by the shared restMethods list.
     */
    public ShibbolethAddonSetup()
    {
        super( "Shibboleth Addons",
            "Shibboleth Addons",
            "Application users of the Shibboleth plugins",
            restMethods );
    }
}
