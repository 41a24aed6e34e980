/*
 * Maintains a per-organisation block list of deleted user IDs: GET lists it, POST adds a username
 * with an optional reason, and DELETE removes entries by username or by URL-safe Base64 hashes.
 * Each method checks a rights name before touching the DAO. GET checks through the server
 * session's data-process check, while POST and DELETE use the permission checker. DAO failures are
 * mapped to HTTP status codes, and createHtml renders the result map that GET fills.
 */
package welroren.secsignersigg;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides access to the DeletedSecSignID block list
 */
public class DeletedSecSignIdBlockListResource extends RestRequest
{

	/** {@inheritDoc} */
	@Override
	protected Set<Integer> allowedMethods()
	{
		return methodsGetPostDelete;
	}
	
    @Override
    protected void doGet(final RequestContext rCtx, final Connection dbConn)
    throws SecResultException
    {
        // The server session is used both for the right check and for the user named in error
        // messages.
        final ServerSession pc = session;

        if(!pc.hasDataProcess("welroren.secsignid.rest.v2.DeletedSecSignIdBlockList.getBlockList", rCtx, dbConn))
            throw new SecResultException("User '" + pc.getUserIdentity() + "' is not allowed to get deleted secsign id block list.", HttpURLConnection.HTTP_FORBIDDEN);
        
        try
        {
            final DeletedSecSignIdDao dao = new DeletedSecSignIdDao(rCtx, getIdentityProvider());
            // The list is scoped to the session's organisation; any DAO failure becomes a 500.
            result = dao.getBlocklist(getSessionOrgId(), dbConn);
        }
        catch (Exception e)
        {
            Logger.logException(e);
            
            throw new SecResultException("User '" + pc.getUserIdentity() + "' can't get deleted secsign id block list.", HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
	}

	@Override
    public StringBuilder createHtml()
	{
		// As with other list views, only the map values are rendered, one row each.
		return renderList((List<Map<String, Object>>) (List<?>) new ArrayList<>(result.values()), "deletedsecsignids", true);
	}
	
    @Override
    protected void doDelete(RequestContext rCtx, Connection dbConn)
                throws SecResultException {
        
        if(!permissionChecker.hasPermission("welroren.secsignid.rest.v2.DeletedSecSignIdBlockList.updateBlockList", rCtx, dbConn))
            throw new SecResultException("User '" + permissionChecker.getUserName() +
                    "' is not allowed to update deleted secsign id block list.",
                    HttpURLConnection.HTTP_FORBIDDEN);

        // Path form Username/<name>, where "Username" is matched ignoring case, removes exactly
        // one username.
        if (isUsingRestDefaults() && getPathParamCount() == 2 && getPathParam(0).equalsIgnoreCase("Username"))
        {
            final DeletedSecSignIdDao dao = new DeletedSecSignIdDao(rCtx, getIdentityProvider());
            final boolean deleted;
            try
            {
                final String username = getPathParam(1);
                Logger.logTrace("Deleting SecSign ID Username " + username
                            + " from block list.");
                
                deleted = dao.removeUsernameFromBlocklist(username, getSessionOrgId(), dbConn);
            }
            catch (final Exception e)
            {
                Logger.logException(e);
                // A DAO error here is reported as 403, not 500, with the detail only in the log.
                throw new SecResultException("User '" + permissionChecker.getUserName() +
                    "' is not allowed to delete block list items.",
                    HttpURLConnection.HTTP_FORBIDDEN);
            }
            
            // A false return from the DAO means no matching entry, answered with 400.
            if(!deleted)
                throw new SecResultException("Username not found on block list", HttpURLConnection.HTTP_BAD_REQUEST);
        }
        else if (isUsingRestDefaults() && getPathParamCount() == 1)
        {
            // A single segment is a comma-separated list of hashes; for example, "a,b" yields two
            // removals.
            final String deletedSecsignids = getPathParam(0);
            String[] hashes = deletedSecsignids.split(",");
            final DeletedSecSignIdDao dao = new DeletedSecSignIdDao(rCtx, getIdentityProvider());
            try
            {
                // Each hash is converted from URL-safe to standard Base64 before lookup; the first
                // exception stops the loop, so later hashes are not attempted, and an unknown hash
                // does not raise an error here.
                for(String secsignid : hashes)
                {
                    secsignid = Base64Codec.fromUrlSafe(secsignid);
                    Logger.logTrace("Deleting Deleted SecSign ID Username Hash " + secsignid);
                    dao.removeFromBlocklist(secsignid, getSessionOrgId(), dbConn);
                }
            }
            catch(Exception e)
            {
                Logger.logException(e);
                throw new SecResultException("User '" + permissionChecker.getUserName() +
                    "' is not allowed to delete block list items.",
                    HttpURLConnection.HTTP_FORBIDDEN);
            }
        }
        else
        {
            // Any other path shape, or no REST defaults, is refused with 403.
            Logger.logWarning("Called DELETE /rest/v2/DeletedSecSignIdBlockList without parameters");
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to delete items from the block list", HttpURLConnection.HTTP_FORBIDDEN);
        }
        
    }
    
    @Override
    protected void doPost(RequestContext rc, Connection dbConnection)
    throws SecResultException {
        // add SecSign ID to deleted SecSign ID blocklist

        if(!permissionChecker.hasPermission("welroren.secsignid.rest.v2.DeletedSecSignIdBlockList.updateBlockList", rc, dbConnection))
            throw new SecResultException("User '" + permissionChecker.getUserName() +
                    "' is not allowed to update deleted secsign id block list.",
                    HttpURLConnection.HTTP_FORBIDDEN);
        // The username is required; reason may be null and is passed to the DAO as is.
        final String secsignid = getFirstParamValue(new String[] { "username" });
        final String reason = getFirstParamValue(new String[] { "reason" });
        // A missing username is reported as a wrong parameter count.
        if (secsignid == null)
            throw wrongParameterCount();
        try
        {
            final DeletedSecSignIdDao dao = new DeletedSecSignIdDao(rc, getIdentityProvider());
            dao.addToBlocklist(secsignid, getSessionOrgId(), reason, dbConnection);
        }
        catch (SQLIntegrityConstraintViolationException e)
        {
            Logger.logException(e);
            throw new SecResultException("The secsign id is already on the block list.", HttpURLConnection.HTTP_CONFLICT);
        }
        catch (Exception e)
        {
            Logger.logException(e);
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' can't add item to deleted secsign id block list.", HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
    }
}
