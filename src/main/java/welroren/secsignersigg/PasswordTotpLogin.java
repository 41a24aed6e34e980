package welroren.secsignersigg;

import java.util.Collections;
import java.util.List;

/**
 * Its members log in to the dashboard with a password and a TOTP (login type 5).
 */
public class PasswordTotpLogin extends DefaultUserGroup
{
    public PasswordTotpLogin()
    {
        super( "Password and TOTP Login",
            "Password and TOTP Login",
            "Members log in to the dashboard with a password and a TOTP" );
    }

    @Override
    protected List<Long> getLoginMethods( RequestContext context )
    {
        // Only login type 5 is offered. The singleton list cannot be modified, so callers must not
        // add to it.
        return Collections.singletonList( 5L );
    }
}
