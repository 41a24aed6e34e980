package welroren.secsignersigg;

import java.util.Collections;
import java.util.List;

/**
 * Its members log in to the dashboard with a password and a one-time password by e-mail (login type 4).
 */
public class PasswordMailOtpLogin extends DefaultUserGroup
{
    public PasswordMailOtpLogin()
    {
        super( "Password and MailOtp Login",
            "Password and MailOtp Login",
            "Members log in to the dashboard with a password and a one-time password by e-mail" );
    }

    @Override
    protected List<Long> getLoginMethods( RequestContext context )
    {
        // Only login type 4 is offered. The singleton list cannot be modified, so callers must not
        // add to it.
        return Collections.singletonList( 4L );
    }
}
