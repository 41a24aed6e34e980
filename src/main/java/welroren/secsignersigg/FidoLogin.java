package welroren.secsignersigg;

import java.util.Collections;
import java.util.List;

/**
 * Its members log in to the dashboard with a FIDO device (login type 7).
 */
public class FidoLogin extends DefaultUserGroup
{
    public FidoLogin()
    {
        // Name and title share the same text; the third string is the description.
        super( "FIDO Login",
            "FIDO Login",
            "Members log in to the dashboard with a FIDO device" );
    }

    @Override
    protected List<Long> getLoginMethods( RequestContext context )
    {
        // The group's only login method is type 7, the FIDO device.
        return Collections.singletonList( 7L );
    }
}
