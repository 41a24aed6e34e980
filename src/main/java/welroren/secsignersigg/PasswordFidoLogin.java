package welroren.secsignersigg;

import java.util.Collections;
import java.util.List;

/**
 * Its members log in to the dashboard with a password and a FIDO device (login type 6).
 */
public class PasswordFidoLogin extends DefaultUserGroup
{
    public PasswordFidoLogin()
    {
        super( "Password and FIDO Login",
            "Password and FIDO Login",
            "Members log in to the dashboard with a password and a FIDO device" );
    }

    @Override
    protected List<Long> getLoginMethods( RequestContext context )
    {
        // Only login type 6 is offered. The singleton list cannot be modified, so callers must not
        // add to it.
        return Collections.singletonList( 6L );
    }
}
