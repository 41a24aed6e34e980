package welroren.secsignersigg;

/**
 * The application users of registered ADFS plugins.
 */
public class AdfsAddonSetup extends RestApiUserGroup
{
    public AdfsAddonSetup()
    {
        // The group overrides nothing and is defined only by these arguments.
        super( "ADFS Addons",
            "ADFS Addons",
            "Application users of the ADFS plugins",
            restMethods );
    }
}
