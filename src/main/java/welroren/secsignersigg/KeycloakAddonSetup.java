package welroren.secsignersigg;

/**
 * The application users of registered Keycloak plugins.
 */
public class KeycloakAddonSetup extends RestApiUserGroup
{
    /**
     * The name and the display name are the same text.
     */
    public KeycloakAddonSetup()
    {
        super( "Keycloak Addons",
            "Keycloak Addons",
            "Application users of the Keycloak plugins",
            restMethods );
    }
}
