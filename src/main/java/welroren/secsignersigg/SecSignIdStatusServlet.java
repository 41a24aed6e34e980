package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import welroren.mobile.bo.SecSignID;

/**
 * <table border=1 cellspacing="0" cellpadding="5">
 * <tr><th>Method</th><th>Path</th></tr>
 * <tr><td>GET</td><td>{id}/createqrcode<br>
 *     <table border=0>
 *     <tr><th>Parameter</th><th>Description</th></tr>
 * 	   <tr><td>id</td><td>= the SecSign ID to get information for</td></tr>
 *     </table></td>
 * </tr>
 * <tr><td>GET</td><td>{id}/status<br>
 *     <table border=0>
 *     <tr><th>Parameter</th><th>Description</th></tr>
 * 	   <tr><td>id</td><td>= the SecSign ID to get information for</td></tr>
 *     </table></td>
 * </tr>
 * <tr><td>GET</td><td>{id}/pwdstatistics<br>
 *     <table border=0>
 *     <tr><th>Parameter</th><th>Description</th></tr>
 * 	   <tr><td>id</td><td>= the SecSign ID to get information for</td></tr>
 *    </table></td>
 * </tr>
 * </table>
 * All other requests are handled by the super class.
 */
public class SecSignIdStatusServlet extends SecSignIdDetailsResource {
	@Override
	protected void doGet(final RequestContext ctx, final Connection connection) throws SQLException, ConfigException, SecSignerException, SecResultException {
		// Only paths with exactly two segments of the form {id}/action are handled here. Any other
		// shape, or an unknown action, goes to the superclass.
		if(getPathParamCount() == 2) {
			if(getPathParam(1).equalsIgnoreCase("createqrcode")) {
				result = getAppCreationQrCode(getPathParam(0), getOrgId(), ctx, connection);
			}
			else if(getPathParam(1).equalsIgnoreCase("pwdstatistics")) {
				// pwdstatistics uses the user-details lookup, which in this class resolves to
				// getSecSignIdDetails through getUserDetails below.
				result = getUserDetailsByName(getPathParam(0), ctx, connection);
			}
			else if(getPathParam(1).equalsIgnoreCase("status")) {
				result = getUserStatusByName(getPathParam(0), ctx, connection);
			}
			else {
				super.doGet(ctx, connection);
			}
		}
		else {
			super.doGet(ctx, connection);
		}
	}
	
	/**
	 * helper method to get the details about a SecSignID as a map. Delegates to
	 * welroren.secsignersigg.SecSignIdDetailsResource.getSecSignIdDetails(SecSignID, RequestContext, Connection).
	 * 
	 * @param id
	 * @param ctx
	 * @param connection
	 * @return
	 */
	@Override
	final Map<String, Object> getUserDetails(final SecSignID id, final RequestContext ctx, final Connection connection) throws SecResultException, SecSignerException, SQLException, ConfigException {
		// This is final, so subclasses cannot change what the details lookup returns.
		return super.getSecSignIdDetails(id, ctx, connection);
	}
}
