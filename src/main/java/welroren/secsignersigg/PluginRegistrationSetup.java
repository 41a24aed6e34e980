/*
 * Defines a default user group granting the four plugin registration REST methods: reading,
 * creating, updating and deleting registrations.
 */
package welroren.secsignersigg;

/**
 * Registers, changes and removes the plugins of the organization.
 */
public class PluginRegistrationSetup extends DefaultUserGroup
{
    public PluginRegistrationSetup()
    {
        // The first two arguments repeat one text; the qualified method names follow the three
        // text arguments.
        super( "Plugin Registration",
            "Plugin Registration",
            "Registers the plugins of the organization",
            "welroren.secsignid.rest.v2.PluginRegistration.getPluginRegs",
            "welroren.secsignid.rest.v2.PluginRegistration.createPluginRegs",
            "welroren.secsignid.rest.v2.PluginRegistration.updatePluginRegs",
            "welroren.secsignid.rest.v2.PluginRegistration.deletePluginRegs" );
    }
}
