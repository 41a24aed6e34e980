package welroren.secsignersigg;

import java.util.Collections;
import java.util.List;

/**
 * Its members log in to the dashboard with a password and an AccessPass (login type 3).
 */
public class PasswordAccessPassLogin extends DefaultUserGroup
{
    public PasswordAccessPassLogin()
    {
        super( "Password and AccessPass Login",
            "Password and AccessPass Login",
            "Members log in to the dashboard with a password and an AccessPass" );
    }

    @Override
    protected List<Long> getLoginMethods( RequestContext context )
    {
        // Only login type 3 is offered. The singleton list cannot be modified, so callers must not
        // add to it.
        return Collections.singletonList( 3L );
    }
}
