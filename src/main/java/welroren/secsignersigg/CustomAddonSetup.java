package welroren.secsignersigg;

/**
 * The application users of registered custom plugins.
 */
public class CustomAddonSetup extends RestApiUserGroup
{
    public CustomAddonSetup()
    {
        // restMethods must be static here, because instance fields cannot be read inside the
        // super() arguments.
        super( "Custom Addons",
            "Custom Addons",
            "Application users of the custom plugins",
            restMethods );
    }
}
