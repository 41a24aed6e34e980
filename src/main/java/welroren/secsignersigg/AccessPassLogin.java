package welroren.secsignersigg;

import java.util.Collections;
import java.util.List;

/**
 * Its members log in to the dashboard with an AccessPass (login type 1).
 */
public class AccessPassLogin extends DefaultUserGroup
{
    public AccessPassLogin()
    {
        super( "AccessPass Login",
            "AccessPass Login",
            "Members log in to the dashboard with an AccessPass" );
    }

    @Override
    protected List<Long> getLoginMethods( RequestContext context )
    {
        // Only login type 1, AccessPass, is allowed; the list is immutable and holds one element.
        return Collections.singletonList( 1L );
    }
}
