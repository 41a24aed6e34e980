/*
 * Abstract base for default groups using the SecSignId REST API; it only forwards to the
 * DefaultUserGroup constructor and offers the shared restMethods names for user list and user
 * details.
 */
package welroren.secsignersigg;

public abstract class RestApiUserGroup extends DefaultUserGroup
{
    /**
     * SecSignId REST API method access.
     */
    protected static final String[] restMethods = {
        "welroren.secsignid.rest.v1.SecSignId.getUserList",
        "welroren.secsignid.rest.v1.SecSignId.getUserDetails",
    };

    /**
     * restMethods is not added here, so a subclass that needs those rights must pass them among
     * its own dataProcessRights.
     */
    RestApiUserGroup( final String groupName, final String nameKey, final String apiDescriptionKey, final String ... dataProcessRights )
    {
        super( groupName, nameKey, apiDescriptionKey, dataProcessRights );
    }
}
