/*
 * Adds per-operation permission checks to the parent auth-session resource, choosing the check by
 * path-segment count, then delegates to the parent's GET and DELETE. After a GET for a single
 * session, if the parent has left authSessionState at 3, it issues tokens for the user name the
 * parent put into result.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

public class TokenAuthSessionRest extends AuthSessionResource
{
    @Override
    protected void doGet(RequestContext ctx, Connection con)
            throws SQLException, SecSignerException, SecResultException
    {
        // No path segment means starting a session and one segment means reading a session's
        // state. Requests with more segments get no check here and go straight to the parent.
        if (getPathParamCount() < 1)
        {
            if (!permissionChecker.hasPermission("welroren.secsignid.rest.v2.TokenAuthSession.startTokenAuthSession", ctx, con))
            {
                throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to create token auth session.", 403);
            }
        }
        else if (getPathParamCount() == 1)
        {
            if (!permissionChecker.hasPermission("welroren.secsignid.rest.v2.TokenAuthSession.getTokenAuthSessionState", ctx, con))
            {
                throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to get token auth session state.", 403);
            }
        }

        // This must run first because the token step below reads authSessionState and result as
        // the parent leaves them.
        super.doGet(ctx, con);

        // Send a new access token
        if (getPathParamCount() == 1 && authSessionState == 3)
        {
            issueTokens(ctx, con, (String) result.get("secsignidusername"));
        }
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection con)
            throws SQLException, SecSignerException, SecResultException
    {
        // Only a single-segment DELETE gets the cancel permission check here; other counts go
        // straight to the parent.
        if (getPathParamCount() == 1)
        {
            if (!permissionChecker.hasPermission("welroren.secsignid.rest.v2.TokenAuthSession.cancelTokenAuthSession", ctx, con))
            {
                throw new RestException("User '" + permissionChecker.getUserName() + "' is not allowed to cancel token auth session.", 403);
            }
        }
        super.doDelete(ctx, con);
    }
}
