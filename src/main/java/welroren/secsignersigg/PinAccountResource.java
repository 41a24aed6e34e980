/*
 * A REST resource for PIN accounts in the session's organization. GET returns either one account's
 * details, with groups and status, or a filtered, sorted and paged list. POST creates an account,
 * or for an id path updates its status, groups or PIN as chosen by the "update" parameter. DELETE
 * removes accounts together with their dependent rows and user ids. Each action first checks a
 * named permission through permissionChecker, then leaves its output in the shared result map.
 * createHtml later turns that map into details or list HTML, using the same isUsingRestDefaults
 * test as the request handlers to tell the two shapes apart.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import welroren.mobile.bo.AccessToken;
import welroren.mobile.bo.PluginReg;
import welroren.pintan.bo.Pin;
import welroren.pintan.bo.PinError;
import welroren.pintan.bo.ReqChangePin;
import welroren.pintan.bo.ReqCreateAccount;
import welroren.pintan.bo.ResCreateAccount;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;

public class PinAccountResource extends UserResource
{
	/**
	 * Base path that userUrl extends to build links to single accounts.
	 */
	private static String PIN_ACCOUNT_PATH = "/rest/v1/PINAccount";

	@Override
	protected void doGet( RequestContext requestContext, Connection conn ) throws SQLException, SecSignerException,
																			SecResultException, ConfigException
	{
		if( isUsingRestDefaults() )
		{
			getPinAccountDetails( getPathParamLong( 0 ), requestContext, conn );
		}
		else
		{
			listPinAccounts( requestContext, conn );
		}
	}


	@Override
	protected void doPost( RequestContext requestContext, Connection conn ) throws SQLException, SecSignerException,
																			SecResultException, ConfigException
	{
		if( isUsingRestDefaults() )
		{
			// REST::POST /PINAccount/(id)/status?status=(s)
			// REST::POST /PINAccount/(id)/groups
			// REST::POST /PINAccount/(id)/pin?pin=(p)

			Long id = getPathParamLong( 0 );
			String action = getFirstParamValue( new String[] { "update" } );
			// A missing or unknown "update" value matches none of the branches, so nothing changes
			// and result stays as it was.
			if( "status".equals( action ) )
			{
				updatePinAccountStatus( id, requestContext, conn );
			}
			else if( "groups".equals( action ) )
			{
				updatePinAccountRole( id, requestContext, conn );
			}
			else if( "pin".equals( action ) )
			{
				// Checks are done within
				updatePinAccount( null, getFirstParamValue( new String[] { "pin" } ), requestContext, conn );
			}
		}
		else
		{
			// REST::POST /PINAccount
			result = createPinAccount( requestContext, conn );
		}
	}


	@Override
	protected void doDelete( RequestContext requestContext, Connection conn ) throws SQLException,
																				SecSignerException, SecResultException
	{
		if( isUsingRestDefaults() )
		{
			// REST::DELETE /PINAccount(/id1(;id2) )
			deleteUsers( getPathParamLongs( 0 ), requestContext, conn );
		}
		else
		{
			// DELETE on the collection path without ids is refused.
			throw wrongParameterCount();
		}
	}


	@SuppressWarnings("null")
	private void listPinAccounts( RequestContext requestContext, Connection conn ) throws SQLException,
																				  SecResultException
	{
		String methodName = "welroren.secsignid.rest.v1.PINAccount.getPINAccountList";

		// Listing requires the named permission. Without it the request ends with 403 before any
		// query runs.
		if( !permissionChecker.hasPermission( methodName, requestContext, conn ) )
		{
			throw new SecResultException( "User '" + permissionChecker.getUserName() + "' is not allowed to get list of pin accounts.", 403 );
		}

		long startTime = System.currentTimeMillis();
		Map<String, Object> list = new LinkedHashMap<String, Object>();

		String name = getFirstParamValue( new String[] { "name" } );
		boolean hasName = StringUtil.isNotEmpty( name );
		if( hasName )
		{
			// The name filter is lowercased, and below it is wrapped in % on both sides as a
			// substring pattern on ExtAccountName.
			name = name.toLowerCase();
		}
		
		StringBuilder filterDebug = null;
		if( hasName )
		{
			// filterDebug only feeds the closing log line. It collects whichever of the name and
			// status filters were given.
			filterDebug = new StringBuilder("'").append( "name" ).append("=").append( name ).append("'");
		}

		Long status = null;
		String statusStr = StringUtil.trimToNull( getFirstParamValue( new String[] { "status" } ) );
		if( statusStr != null )
		{
			// Long.decode also accepts hex and octal forms. A non-numeric status makes it throw
			// NumberFormatException.
			status = Long.decode( statusStr );
			if( filterDebug == null) filterDebug = new StringBuilder();
			filterDebug.append("'").append( "status" ).append("=").append( status ).append("'");
		}

		Boolean showPlugin = getBooleanParameter( new String[] { "showpluginaccounts" } );

		Long startIndex = getResultListStartIndex();
		Long maxLen = getResultListMaxLen();

		String sort = getSortColumn( "ExtAccountName" );
		boolean sortDirectionAsc = getSortAsc( false );

		PinAccountService ps = new PinAccountService( requestContext, getIdentityProvider() );
		Pin p = new Pin();
		p.setOrgId( getSessionOrgId() );

		if( hasName )
		{
			try
			{
				p.addWhereFunctionPattern( "ExtAccountName", 23 );
				p.addCondition( "ExtAccountName", 5, new StringBuilder()
						.append( "%" ).append( name ).append( "%" ).toString() );
			}
			catch( BoException e )
			{
				throw internalError( "Cannot set pattern condition for PIN pattern", e );
			}
		}

		if( showPlugin != null )
		{
			try
			{
				Pin sub;
				// With a name filter, p already has a condition on ExtAccountName, so the plugin
				// condition is built on a separate Pin and attached with p.save. Without a name
				// filter it goes directly onto p.
				if( hasName )
				{
					sub = new Pin();
				}
				else
				{
					sub = p;
				}
				// Exactly true adds operator 5 with the PLUGIN_% pattern, and any other non-null
				// value adds operator 14 with it. An absent parameter adds neither.
				if( SoapUtils.isExactlyTrue( showPlugin ) )
				{
					sub.addCondition( "ExtAccountName", 5, "PLUGIN_%" );
				}
				else
				{
					sub.addCondition( "ExtAccountName", 14, "PLUGIN_%" );
				}
				if( hasName )
				{
					p.save( sub );
				}
			}
			catch( BoException e )
			{
				throw internalError( "Cannot set pattern condition for PIN pattern", e );
			}
		}
		
		if( status != null )
		{
			// The status filter matches the account's userIdId against a nested select on
			// userStatus restricted to the requested status type.
			UserStatus sub = new UserStatus(); // select * from userstatus where userstatustypeid=?
			sub.setTableNameForNestedSelect( "userStatus" );
			sub.setUserStatusTypeId( status );

			UserStatus sub2 = new UserStatus(); // select userId from userstatus where userstatustypeid=?
			sub2.setUserIdId( 1L );
			sub.remove( sub2 );

			try
			{
				p.addCondition( "userIdId", 12, sub );
			}
			catch( BoException e )
			{
				throw internalError( "Cannot set pattern condition for PIN pattern", e );
			}
		}

		p.setOrderBy( sort.trim() + " " + (sortDirectionAsc ? "ASC" : "DESC") );

		// Paging is done in memory by skipping rows, so the fetch limit covers the skipped rows
		// too. Example: startIndex 20 and maxLen 10 fetch 30 rows and return rows 20 to 29.
		// Without maxLen there is no limit.
		if( null != maxLen )
		{
			long limit = maxLen;
			if( null != startIndex )
			{
				limit += startIndex;
			}
			p.setMaxBoNr( limit );
		}

		// Select *
		List plist = ps.findByExample( p, conn );

		long resultCount;
		// A full page suggests more rows exist, so a count query without limit or ordering gets
		// the true total. If that query fails, the fetched size is used instead.
		if( null != maxLen && maxLen <= plist.size() )
		{
			// Do a count query to know the overall result count
			p.setMaxBoNr( 0L );
			p.setOrderBy( null );

			try
			{
				// Select count(*) ...
				resultCount = ps.countBo( p, conn );
			}
			catch( Exception e )
			{
				Logger.logException( e );
				resultCount = plist.size();
			}
			Logger.logTrace( "The query for PIN accounts has " + resultCount + " results but only the first " + maxLen
					+ " will be returned." );
		}
		else
		{
			resultCount = plist.size();
		}

		long actualIndex = 0;
		if( null != startIndex )
		{
			// A start beyond the total snaps to the start of the last page. Example: 45 results,
			// page size 10 and startIndex 60 give 40. maxListLength is the page size when maxLen
			// is absent. A negative start becomes 0.
			if( startIndex > resultCount )
			{
				long listSize = maxLen == null ? maxListLength : maxLen;
				startIndex = (resultCount / listSize) * listSize;
			}
			else if( startIndex < 0 )
			{
				startIndex = 0L;
			}
			actualIndex = startIndex;
		}

		if( !plist.isEmpty() )
		{
			long index = 0;
			for( Iterator iter = plist.iterator(); iter.hasNext(); )
			{
				Pin pin = (Pin) iter.next();

				// Rows before actualIndex are counted but skipped. Each entry carries the type
				// constant 4. If the status lookup fails, the error is logged and the status is
				// null.
				if( index >= actualIndex )
				{
					Map<String, Object> entry = new HashMap<String, Object>();
					entry.put( "id", pin.getId() );
					entry.put( "useridid", pin.getUserIdId() );
					entry.put( "name", pin.getExtAccountName() );
					entry.put( "type", Long.valueOf( 4 ) );

					Map<String, Object> entryStatus = null;
					try
					{
						entryStatus = getUserStatus( pin.getUserIdId(), false, requestContext, conn );
					}
					catch( Exception ex )
					{
						Logger.logException( ex );
					}
					entry.put( "status", entryStatus );

					// Entries are keyed by PIN id. The LinkedHashMap keeps the query's sort order
					// for the response and for buildListHtml.
					list.put( String.valueOf( pin.getId() ), entry );
				}

				index++;
				// A progress trace is written every 200 rows.
				if( (index % 200) == 0 )
				{
					Logger.logTrace( "So far " + index + " PIN accounts search results match the query." );
				}
			}
		}

		// Paging metadata is added only on request. These keys share the map with the account
		// entries, and buildListHtml tells them apart because only entries are HashMap values.
		if( isResultCountRequested() )
		{
			list.put( "overallResultCount", Long.valueOf( resultCount ) );
			list.put( "resultListMaxLen", maxLen );
			list.put( "resultListStartIndex", startIndex );
		}

		long duration = System.currentTimeMillis() - startTime;
		if( filterDebug != null )
		{
			Logger.logInfo( "REST '" + getResourcePath() + "' in " + duration + " milliseconds processed" + " with filter " + filterDebug );
		}
		else
		{
			Logger.logInfo( "REST '" + getResourcePath() + "' in " + duration + " milliseconds processed"+ " with no filter." );
		}

		result = list;
	}


	/**
	 * Loads one PIN account limited to the session organization. Any lookup error becomes 404.
	 * checkAccess then runs against the owning user before the pin, its groups and its status are
	 * returned.
	 */
	private void getPinAccountDetails( Long id, RequestContext requestContext, Connection conn ) throws SecResultException,
																								SQLException,
																								SecSignerException, ConfigException
	{
		String methodName = "welroren.secsignid.rest.v1.PINAccount.getPINAccountDetails";
		if( !permissionChecker.hasPermission( methodName, requestContext, conn ) )
		{
			throw new SecResultException( "User '" + permissionChecker.getUserName() + "' is not allowed to get details of pin account.", 403 );
		}

		HttpRequest request = getRequest();

		PinAccountService service = new PinAccountService( requestContext, getIdentityProvider() );

		Pin pin;
		try
		{
			pin = service.findPinById( id, getSessionOrgId(), conn );
		}
		catch( Exception e )
		{
			Logger.logException( e );
			throw new SecResultException( "PIN account could not be found", 404 );
		}

		checkAccess( getUserId( pin.getUserIdId(), true, requestContext, conn ) );

		Map<String, Object> details = toMap( pin );

		UserGroupExtGroupMapDao extGroupDao = new UserGroupExtGroupMapDao( requestContext, DaoConfig.create() );
		UserGroupDao groupDao = new UserGroupDao( requestContext, getIdentityProvider() );
		List groupList = groupDao.findByUserIdWithOptions( pin.getUserIdId(), false, true, conn );
		Map<String, Object> groups = new HashMap<String, Object>();
		for( Iterator iter = groupList.iterator(); iter.hasNext(); )
		{
			UserGroup g = (UserGroup) iter.next();
			Map<String, Object> gl = toMap( g, groupDao, extGroupDao, conn );
			groups.put( g.getName(), gl );
		}

		// If a "groups" parameter is present, whatever its value, only the groups map keyed by
		// group name is returned and the status lookup is skipped. Groups with the same name
		// overwrite one another.
		if( request.hasParameter( "groups" ) )
		{
			result = groups;
			return;
		}
		else
		{
			details.put( "groups", groups );
		}

		Map<String, Object> status = getUserStatus( pin.getUserIdId(), true, requestContext, conn );
		details.put( "status", status );

		result = details;
	}


	/**
	 * Creates an account from the name and pin parameters for the session organization, with the
	 * session user as the acting user id. The 403 check sits outside the try block. Any failure
	 * inside it, including one raised by checkResponse, becomes a 500. The returned map becomes
	 * the POST result.
	 */
	private Map<String, Object> createPinAccount( RequestContext requestContext, Connection conn ) throws SecResultException
	{
		// REST::POST /PINAccount params (pin, name)
		String methodName = "welroren.secsignid.rest.v1.PINAccount.createPINAccount";
		if( !permissionChecker.hasPermission( methodName, requestContext, conn ) )
		{
			throw new SecResultException( "User '" + permissionChecker.getUserName() + "' is not allowed to create pin account.", 403 );
		}

		try
		{
			String name = getFirstParamValue( new String[] { "name" } );
			String pin = getFirstParamValue( new String[] { "pin" } );

			Long orgId = getSessionOrgId();

			UserId userId = new UserId();
			userId.setId( getSessionUserIdId() );

			ReqCreateAccount reqCreateAccount = new ReqCreateAccount();
			reqCreateAccount.setAccount( name );
			reqCreateAccount.setPIN( pin );
			reqCreateAccount.setOrgShortName( new OrgDao(requestContext, null).getShortNameByOrgId(conn, orgId) );

			PinAccountService service = new PinAccountService( requestContext, getIdentityProvider() );
			ResCreateAccount created = service.createAccount( conn, userId, orgId, reqCreateAccount );

			checkResponse( created );

			return toMap( created.getPin() );
		}
		catch( Exception wse )
		{
			Logger.logException( wse );
			throw new SecResultException( "PIN account cannot be created: " + wse.getMessage(), 500 );
		}
	}


	/**
	 * Changes the PIN of the account given by the first path parameter, but only when the request
	 * has a JSON body and newPin is non-empty. In any other case the call returns quietly. The
	 * account is looked up within the session organization, and every error becomes a 500.
	 */
	private void updatePinAccount( String name, String newPin, RequestContext requestContext, Connection conn ) throws SecResultException
	{
		String methodName = "welroren.secsignid.rest.v1.PINAccount.updatePINAccount";
		if( !permissionChecker.hasPermission( methodName, requestContext, conn ) )
		{
			throw new SecResultException( "User '" + permissionChecker.getUserName() + "' is not allowed to update pin account.", 403 );
		}

		try
		{
			HttpRequest request = getRequest();
			Object jsonBody = request.getJsonBody();
			if( jsonBody != null )
			{
				// update account
				PinAccountService service = new PinAccountService( requestContext, getIdentityProvider() );
				Long id = getPathParamLong( 0 );

				if( newPin != null && !newPin.isEmpty() )
				{
					// update Pass
					Pin pin = service.findPinById( id, getSessionOrgId(), conn );

					UserId userId = new UserId();
					userId.setId( pin.getUserIdId() );

					ReqChangePin req = new ReqChangePin();
					req.setNewPIN( newPin );
					service.changePin( conn, userId, req, false );
				}
			}
		}
		catch( Exception wse )
		{
			Logger.logException( wse );
			throw new SecResultException( "PIN account cannot be updated: " + wse.getMessage(), 500 );
		}
	}


	private void updatePinAccountStatus( Long id, RequestContext requestContext, Connection conn ) throws SecResultException,
																							  SQLException,
																							  SecSignerException, ConfigException
	{
		// REST::POST /PINAccount/(id)/status?status=(s)
		String methodName = "welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus";
		if( !permissionChecker.hasPermission( methodName, requestContext, conn ) )
		{
			throw new SecResultException( "User '" + permissionChecker.getUserName() + "' is not allowed to update pin account status.", 403 );
		}

		// Checks if the PIN account have this id and belongs to the current organization / session
		PinAccountService pinService = new PinAccountService( requestContext, getIdentityProvider() );

		Pin pin = pinService.findPinById( id, getSessionOrgId(), conn );

		// Integer.parseInt throws NumberFormatException for a missing or non-numeric status, so
		// the request fails before the status change.
		int status = Integer.parseInt( getFirstParamValue( new String[] { "status" } ) );
		String justification = StringUtil.nonNullOrEmpty( getFirstParamValue( new String[] { "justification" } ) );

		Logger.logInfo( "Update user status for pin account  '" + pin.getExtAccountName() + "' to "
				+ UserStatus.getUserStatusAsString( status ) + "." );
		// The status is changed on the user id behind the PIN, not on the PIN row itself.
		changeUserStatus( pin.getUserIdId(), null, null, status, justification, requestContext, conn );
	}


	/**
	 * Confirms that the account belongs to the session organization, then hands the group update
	 * for its user id to updateUserGroups, which reads the new groups from the request.
	 */
	private void updatePinAccountRole( Long id, RequestContext requestContext, Connection conn ) throws SecResultException,
																						  SQLException,
																						  SecSignerException, ConfigException
	{
		// REST::POST /PINAccount/(id)/groups
		String methodName = "welroren.secsignid.rest.v1.PINAccount.updatePINAccountRole";
		if( !permissionChecker.hasPermission( methodName, requestContext, conn ) )
		{
			throw new SecResultException( "User '" + permissionChecker.getUserName() + "' is not allowed to update groups of pin account.", 403 );
		}

		// Checks if the PIN account have this id and belongs to the current organization / session
		PinAccountService pinService = new PinAccountService( requestContext, getIdentityProvider() );

		Pin pin = pinService.findPinById( id, getSessionOrgId(), conn );

		Logger.logInfo( "Update user role for pin account  '" + pin.getExtAccountName() + "'." );
		updateUserGroups( pin.getUserIdId(), requestContext, conn );
	}


	/**
	 * For each id in order, the account is checked against the organization and its user id is
	 * read. PinError, PluginReg and AccessToken rows are deleted before the Pin row that they
	 * reference, and then the user id is deleted. The first failing id ends the loop with an
	 * exception, after the earlier ids have already been processed.
	 */
	private void deleteUsers( Long[] ids, RequestContext requestContext, Connection conn ) throws SecResultException,
																						  SecSignerException,
																						  SQLException
	{
		// REST::DELETE /PINAccount
		String methodName = "welroren.secsignid.rest.v1.PINAccount.deletePINAccount";
		if( !permissionChecker.hasPermission( methodName, requestContext, conn ) )
		{
			throw new SecResultException( "User '" + permissionChecker.getUserName() + "' is not allowed to delete pin account.", 403 );
		}

		// The permission check runs first, so a caller without the right still gets 403 even when
		// no ids are given.
		if( ids == null )
		{
			return;
		}

		UserIdService userIdService = new UserIdService( requestContext, getIdentityProvider() );
		PinAccountService pinService = new PinAccountService( requestContext, getIdentityProvider() );
		PinErrorDao pinErrDao = new PinErrorDao( requestContext, getIdentityProvider() );
		PluginRegDao pluginRegDao = new PluginRegDao( requestContext, getIdentityProvider() );
		AccessTokenDao accessTokenDao = new AccessTokenDao( requestContext, getIdentityProvider() );
		Long orgId = getSessionOrgId();

		for( Long pinId : ids )
		{
			// Checks if the PIN account have this id and belongs to the current organization / session
			pinService.findPinById( pinId, orgId, conn );

			// Select all ids of the given pins
			UserId userId = pinService.getUserIdForPin( pinId, conn );
			// Delete all dependencies...

			// PinError
			PinError pinErr = new PinError();
			pinErr.setPinId( pinId );
			long refs = pinErrDao.delete( pinErr, conn );
			Logger.logTrace( "Deletes " + refs + " entries in PinError to delete PIN accounht with ID '" + pinId + "'." );

			// Plugin
			PluginReg pluginReg = new PluginReg();
			pluginReg.setPinId( pinId );
			refs = pluginRegDao.delete( pluginReg, conn );
			Logger.logTrace( "Deletes " + refs + " entries in PluginReg to delete PIN accounht with ID '" + pinId + "'." );

			// Access Token
			AccessToken accessToken = new AccessToken();
			accessToken.setPinId( pinId );
			refs = accessTokenDao.delete( accessToken, conn );
			Logger.logTrace( "Deletes " + refs + " entries in AccessToken to delete PIN accounht with ID '" + pinId + "'." );

			// PIN Account itself
			Pin p = new Pin();
			p.setId( pinId );
			refs = pinService.delete( p, conn );

			// Any errors during delete...
			if( refs == 0 )
			{
				// Not found something to delete
				throw notFound( "Pin", pinId );
			}
			else if( refs > 1 )
			{
				// Inconsistency in database
				throw new SecResultException( "Cannot delete PIN account. Deleted " + refs
						+ " number of PIN accounts for ID '" + pinId + "'. Must be exactly 1!", 500 );
			}

			// Delete the UserID itself
			DeleteUserIdRequest req = new DeleteUserIdRequest();
			// The request takes an Integer, so the long user id is cast to int.
			req.setUserId( Integer.valueOf( (int) userId.getId().longValue() ) );
			try
			{
				userIdService.deleteUserId( req, conn );
			}
			catch( BoException e )
			{
				throw internalError( "Could not delete the UserID belonging to the removed PIN with ID '" + pinId + "'", e );
			}
		}
	}


	/**
	 * The template is chosen by the same isUsingRestDefaults test as doGet, so details HTML always
	 * renders a details-shaped result and list HTML a list-shaped one.
	 */
	@Override
	public StringBuilder createHtml()
	{
		if( this.isUsingRestDefaults() )
		{
			return buildDetailsHtml();
		}
		else
		{
			return buildListHtml();
		}
	}


	/**
	 * Fills the list header from the result, then adds one list item per HashMap entry. Paging
	 * metadata values are not maps and are skipped. A missing status counts as an empty map.
	 * shadowuserstatus is true when the status map holds a non-null "shadow" value.
	 */
	private final StringBuilder buildListHtml()
	{
		StringBuilder templateBuffer = createListHtml( "pinaccount" );
		StringUtil.replaceKeysEscaped( templateBuffer, addReplaceValues( new HashMap<String, String>(), result ) );

		List<String> keys = new ArrayList<String>( result.keySet() );

		StringBuilder tmplListItem = getPatternText( "pattern/pattern_pinaccount_listitem.html" );

		for( String key : keys )
		{
			Object item = result.get( key );
			if( item instanceof HashMap )
			{
				Map<String, Object> line = (Map<String, Object>) item; // cast because previous step
				Map<String, String> replaceMap = toReplaceValues( line );
				Map<String, Object> statusMap = (Map<String, Object>) line.get( "status" );
				if( statusMap == null ) statusMap = new HashMap<String, Object>();
				addReplaceValues( replaceMap, statusMap );
				replaceMap.put( "%shadowuserstatus%", Boolean.toString( statusMap.get("shadow") != null ) );

				StringBuilder lineBuf = new StringBuilder( tmplListItem );
				StringUtil.replaceKeysEscaped( lineBuf, replaceMap );

				templateBuffer.append( lineBuf );
			}
		}

		templateBuffer.append( getPatternText( "pattern/pattern_listview_end.html" ) );

		return templateBuffer;
	}


	/**
	 * Fills the details template from the result map, then inserts rendered group and status
	 * fragments at %groupsitem% and %statusitem%.
	 */
	private final StringBuilder buildDetailsHtml()
	{
		StringBuilder templateBuffer = getPatternText( "pattern/pattern_pinaccount_details.html" );
		StringUtil.replaceKeysEscaped( templateBuffer, toReplaceValues( result ) );
		StringBuilder userGroupsHtml = PatternHtmlBuilder.renderUserGroups( this, (Map<String, Object>) result.get( "groups" ) );
		StringBuilder statusHtml = renderStatus( (Map<String, Object>) result.get( "status" ) );
		Map<String, String> mapping = new HashMap<String, String>();
		mapping.put( "%groupsitem%", userGroupsHtml.toString() );
		mapping.put( "%statusitem%", statusHtml.toString() );
		StringUtil.replaceKeysWithFlag( templateBuffer, mapping, false );
		return templateBuffer;
	}


	/**
	 * Example: id 42 gives "/rest/v1/PINAccount/42". A null id leaves the path ending in "/".
	 */
	public static String userUrl( Object id )
	{
		return PIN_ACCOUNT_PATH + "/" + Objects.toString( id, "" );
	}
}
