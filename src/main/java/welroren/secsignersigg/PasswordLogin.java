package welroren.secsignersigg;

import java.util.Collections;
import java.util.List;

/**
 * Its members log in to the dashboard with a password (login type 2).
 */
public class PasswordLogin extends DefaultUserGroup
{
    public PasswordLogin()
    {
        super( "Password Login",
            "Password Login",
            "Members log in to the dashboard with a password" );
    }

    @Override
    protected List<Long> getLoginMethods( RequestContext context )
    {
        // Only login type 2 is offered. The list returned cannot be modified by callers.
        return Collections.singletonList( 2L );
    }
}
