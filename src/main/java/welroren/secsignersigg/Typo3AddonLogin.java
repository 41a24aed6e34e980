package welroren.secsignersigg;

/**
 * The application users of registered Typo3 plugins.
 */
public class Typo3AddonLogin extends RestApiUserGroup
{
    public Typo3AddonLogin()
    {
        // The rights are the restMethods of the parent class.
        super( "Typo3 Addons",
            "Typo3 Addons",
            "Application users of the Typo3 plugins",
            restMethods );
    }
}
