/*
 * Serves workflow contexts of the session's organization over HTTP: listing, details, creation,
 * field or group updates, reordering and deletion. doGet, doPost and doDelete choose a private
 * handler by the number of path parameters. Each handler checks a named right, works through a
 * WorkflowContextService or a DAO, and usually leaves a map in the inherited result field.
 * createHtml later renders that same result, so it relies on a handler having filled it first.
 * readWorkflowContext turns request parameters into a WorkflowContext, and for updates it records
 * which properties were sent empty.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.EMailGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.workflow.bo.WflContextGrps;
import welroren.workflow.bo.WorkflowContext;

public class WorkflowContextResource extends WorkflowServiceBase {
    @Override
    protected Set<Integer> allowedMethods()
    {
        // Hands the base class the inherited methodsGetPostDelete set, which matches the three do*
        // handlers overridden below.
        return methodsGetPostDelete;
    }

    @Override
    public String getPortalKey( RequestContext ctx, Connection conn )
    {
        // Only delegates to the base class, so the portal key is resolved exactly as in
        // WorkflowServiceBase.
        return super.getPortalKey( ctx, conn );
    }

    @Override
    protected void doGet( RequestContext ctx, Connection conn ) throws SQLException, SecSignerException, SecResultException
    {
        // The path parameter count picks the branch. Two parameters list the contexts open to the
        // current user, one loads a single context by ID (a path value of 42 loads context 42),
        // and none lists every context of the session org. Any other count is rejected.
        if( getPathParamCount() == 2 )
        {
            // The user list is keyed by context ID string, in the same shape as the org-wide list
            // below.
            result = listWorkflowContextsForUser( getCurrentUserId( true, ctx, conn ), ctx, conn );
        }
        else if( getPathParamCount() == 1 )
        {
            result = getWorkflowContextDetails( getPathParamLong( 0 ), ctx, conn );
        }
        else if( getPathParamCount() == 0 )
        {
            result = listWorkflowContexts( ctx, conn );
        }
        else
        {
            throw wrongParameterCount();
        }
    }

    @Override
    protected void doPost( RequestContext ctx, Connection conn ) throws SQLException, SecSignerException, SecResultException
    {
        // With one path parameter the context with that ID is updated. With none, an "order"
        // parameter means reordering and its absence means creation.
        if( getPathParamCount() == 1 )
        {
            result = updateWorkflowContext( getPathParamLong( 0 ), ctx, conn );
        }
        else if( getPathParamCount() == 0 )
        {
            if( hasParameter( "order" ) )
            {
                // Reordering assigns nothing to result, so createHtml sees whatever result already
                // held.
                updateWorkflowContextOrder( getParamLongs( "order" ), ctx, conn );
            }
            else
            {
                result = createWorkflowContext( ctx, conn );
            }
        }
        else
        {
            throw wrongParameterCount();
        }
        // Runs after each POST branch that completes, reordering included. An exception thrown
        // earlier skips the refresh.
        permissionChecker.refreshPermissions();
    }

    @Override
    protected void doDelete( RequestContext ctx, Connection conn ) throws SQLException, SecSignerException, SecResultException
    {
        if( getPathParamCount() == 1 )
        {
            // The single path segment is read as an array of IDs, so one DELETE can remove several
            // contexts.
            deleteWorkflowContexts( getUrlParamAsLongArray( 0 ), ctx, conn );
        }
        else
        {
            throw wrongParameterCount();
        }
    }

    private final Map<String, Object> listWorkflowContexts( RequestContext ctx, Connection conn )
        throws SQLException, SecSignerException, SecResultException
    {
        // The right is checked before any database access.
        requireRight( "welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getSignaturePortalWorkflowContextList",
            ctx, conn );
        WorkflowContextService service = new WorkflowContextService( ctx, getIdentityProvider() );
        Map<String, Object> workflowContexts = new LinkedHashMap<String, Object>();
        // A LinkedHashMap keeps the order in which the service returns the contexts. Because keys
        // are ID strings, a repeated ID would overwrite the earlier entry.
        for( WorkflowContext workflowContext : service.findContextsByOrg( getSessionOrgId(), conn ) )
        {
            Map<String, Object> workflowContextMap = WorkflowContextResource.workflowContextToMap( workflowContext );
            workflowContexts.put( workflowContext.getId().toString(), workflowContextMap );
        }
        return workflowContexts;
    }

    /** Returns list of workflow portal presets (context) that are allowed by the given user
     */
    private final Map<String, Object> listWorkflowContextsForUser( Long userId, RequestContext ctx, Connection conn )
        throws SQLException, SecSignerException, SecResultException
    {
        // Users may list their own contexts without the list right; asking for another user's list
        // requires it.
        if( !getSessionUserIdId().equals( userId ) )
        {
            requireRight( "welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getSignaturePortalWorkflowContextList",
                ctx, conn );
        }
        WorkflowContextService service = new WorkflowContextService( ctx, getIdentityProvider() );
        Map<String, Object> workflowContexts = new LinkedHashMap<String, Object>();
        List<WorkflowContext> wflContexts;
        try
        {
            wflContexts = service.findContextsForUser( userId, getSessionOrgId(), session, conn );
        }
        catch( final BoException e )
        {
            // A BoException from the service is turned into an internal error carrying the
            // original exception.
            throw internalError( "Could not load workflow context list for useridid", e );
        }
        for( WorkflowContext workflowContext : wflContexts )
        {
            Map<String, Object> workflowContextMap = WorkflowContextResource.workflowContextToMap( workflowContext );
            workflowContexts.put( workflowContext.getId().toString(), workflowContextMap );
        }
        return workflowContexts;
    }

    private final Map<String, Object> getWorkflowContextDetails( Long contextId, RequestContext ctx, Connection conn )
        throws SQLException, SecSignerException, SecResultException
    {
        requireRight( "welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getSignaturePortalWorkflowContextDetails",
            ctx, conn );
        WorkflowContextService service = new WorkflowContextService( ctx, getIdentityProvider() );
        // The lookup is scoped to the session org, and a null result becomes a not-found error for
        // the requested ID.
        WorkflowContext workflowContext = service.findContextById( contextId, getSessionOrgId(), conn );
        if( workflowContext == null )
        {
            throw notFound( "WorkflowContext", contextId );
        }
        Map<String, Object> workflowContextMap = WorkflowContextResource.workflowContextToMap( workflowContext );
        // get email group by ID
        if( workflowContext.getEMailGroupId() != null )
        {
            EMailGroupDao eMailGroupDao = new EMailGroupDao( ctx, getIdentityProvider() );
            // The group is fetched by its ID together with the session org, and its name, short
            // name and description are copied under lowercase keys.
            EMailGroup eMailGroup = eMailGroupDao.getByIdAndOrg( workflowContext.getEMailGroupId(), getSessionOrgId(), conn );
            workflowContextMap.put( "emailgroupname", eMailGroup.getName() );
            workflowContextMap.put( "emailgroupshortname", eMailGroup.getShortName() );
            workflowContextMap.put( "emailgroupdescription", eMailGroup.getDescription() );
        }
        else
        {
            // send empty values if not set in db
            workflowContextMap.put( "emailgroupname", null );
            workflowContextMap.put( "emailgroupshortname", null );
            workflowContextMap.put( "emailgroupdescription", null );
        }
        // get linked generic groups to map this to details
        Long orgId = getSessionOrgId();
        WflContextGrpsDao wflContextGrpsDao = new WflContextGrpsDao( ctx, getIdentityProvider() );
        // Each mapping row points to one generic user group, which is loaded separately by its ID.
        List<WflContextGrps> wflContextGrpsList = wflContextGrpsDao.findByContextId( contextId, conn );
        if( !wflContextGrpsList.isEmpty() )
        {
            Map<String, Object> genUserGroupsMap = new HashMap<String, Object>();
            for( WflContextGrps wflContextGrp : wflContextGrpsList )
            {
                GenericUserGroup grp = BlFactory.getInstance( GenericUserGroupRepository.class ).getById(
                    wflContextGrp.getGenericUserGroupId(), conn );
                // check if context and user group orgId is the same
                if( !grp.getOrgId().equals( orgId ) )
                {
                    // A linked group from another org fails the whole request rather than being
                    // left out.
                    throw internalError(
                        "Cannot get workflow context details as it is linked to another group of a different org." );
                }
                Map<String, Object> map = toMap( grp, conn );
                genUserGroupsMap.put( grp.getId().toString(), map );
            }
            // genericgroups maps each group ID string to its group map. When no mappings exist the
            // key is null, and createHtml passes that null on to the renderer.
            workflowContextMap.put( "genericgroups", genUserGroupsMap );
        }
        else
        {
            workflowContextMap.put( "genericgroups", null );
        }
        return workflowContextMap;
    }

    private final Map<String, Object> createWorkflowContext( RequestContext ctx, Connection conn )
        throws SecResultException, SecSignerException, SQLException
    {
        requireRight( "welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.createSignaturePortalWorkflowContext", ctx,
            conn );
        // false means no selected attributes are recorded. The org comes from the session and the
        // index defaults to 0 unless a parameter supplies one.
        WorkflowContext workflowContext = readWorkflowContext( false, ctx, conn );
        WorkflowContextService service = new WorkflowContextService( ctx, getIdentityProvider() );
        try
        {
            service.insert( workflowContext, conn );
        }
        catch( final BoException e )
        {
            throw internalError( "Cannot insert workflow context", e );
        }
        return workflowContextToMap( workflowContext );
    }

    private final Map<String, Object> updateWorkflowContext( Long contextId, RequestContext ctx, Connection conn )
        throws SecResultException, SecSignerException, SQLException
    {
        requireRight( "welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.updateSignaturePortalWorkflowContext", ctx,
            conn );
        // When genericgroupids is present, only the group links are replaced and every other field
        // parameter is ignored. The update right has already been checked above.
        if( hasParameter( "genericgroupids" ) )
        {
            return updateGenericGroups( contextId, ctx, conn );
        }
        WorkflowContextService service = new WorkflowContextService( ctx, getIdentityProvider() );
        // The previous state is used only to prove the context exists in the session org; its
        // values are not merged into the update.
        WorkflowContext previous = service.findContextById( contextId, getSessionOrgId(), conn );
        if( previous == null )
        {
            throw notFound( "WorkflowContext", contextId );
        }
        // Built with update set to true, so properties sent empty are listed as selected
        // attributes.
        WorkflowContext current = readWorkflowContext( true, ctx, conn );
        WorkflowContext change = new WorkflowContext();
        change.setId( contextId );
        try
        {
            // In updateWorkflowContextOrder the first argument carries new values and the second
            // the match criteria. Here current supplies the values and the object holding only the
            // ID selects the row.
            service.update( current, change, conn );
        }
        catch( final BoException e )
        {
            throw internalError( "Cannot update workflow context", e );
        }
        // readWorkflowContext never sets an ID, so it is copied in before mapping so that
        // contextid in the response is filled.
        current.setId( contextId );
        return workflowContextToMap( current );
    }

    private final void updateWorkflowContextOrder( List<Long> contextIds, RequestContext ctx, Connection conn )
        throws SecResultException, SecSignerException, SQLException
    {
        requireRight( "welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.updateSignaturePortalWorkflowContext", ctx,
            conn );
        Logger.logTrace( "Update signature portal workflow context order." );
        // A missing or empty list changes nothing. Otherwise each ID's list position becomes its
        // index: [7, 3, 9] gives context 7 index 0, context 3 index 1 and context 9 index 2.
        if( CollectionUtils.isNotEmpty( contextIds ) )
        {
            WorkflowContextService service = new WorkflowContextService( ctx, getIdentityProvider() );
            int order = 0;
            for( Long contextId : contextIds )
            {
                WorkflowContext filter = new WorkflowContext();
                filter.setId( contextId );
                // The filter includes the session org, so an ID from another org matches no row
                // and ends in not-found.
                filter.setOrgId( getSessionOrgId() );
                // the position in the given list becomes the new index
                WorkflowContext change = new WorkflowContext();
                change.setWrkflContextIndex( Long.valueOf( order++ ) );
                try
                {
                    final long entriesUpdated = service.update( change, filter, conn );
                    // Exactly one row must match. Zero means the ID is unknown in this org, and
                    // more than one is reported as an internal error.
                    if( entriesUpdated == 0 )
                    {
                        throw notFound( "WorkflowContext", contextId );
                    }
                    else if( entriesUpdated > 1 )
                    {
                        throw internalError(
                            "Updated " + entriesUpdated + " entries in WorkflowContext with ID '" + contextId
                                + "'. Must be exactly 1!" );
                    }
                }
                catch( final BoException e )
                {
                    // Only BoException is converted here; errors raised by the two checks above
                    // propagate unchanged.
                    throw internalError( "Cannot update workflow context order", e );
                }
            }
        }
    }

    /**
     * Performs no right check of its own; its caller has already required the update right.
     */
    private final Map<String, Object> updateGenericGroups( Long contextId, RequestContext ctx, Connection conn )
        throws SecResultException, SQLException, SecSignerException
    {
        WorkflowContextService service = new WorkflowContextService( ctx, getIdentityProvider() );
        if( service.findContextById( contextId, getSessionOrgId(), conn ) == null )
        {
            throw notFound( "WorkflowContext", contextId );
        }
        List<Long> groups = getParamLongs( "genericgroupids" );
        WflContextGrpsDao wflContextGrpDao = new WflContextGrpsDao( ctx, getIdentityProvider() );
        // first delete all previous entries
        wflContextGrpDao.deleteByContextId( contextId, conn );
        if( CollectionUtils.isNotEmpty( groups ) )
        {
            for( Long grpId : groups )
            {
                wflContextGrpDao.createMapping( contextId, grpId, conn );
            }
        }
        // The details call checks each linked group's org again and fails the request if one
        // belongs to another org.
        return getWorkflowContextDetails( contextId, ctx, conn );
    }

    private final void deleteWorkflowContexts( Long[] contextIds, RequestContext ctx, Connection conn )
        throws SecResultException, SecSignerException, SQLException
    {
        requireRight( "welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.deleteSignaturePortalWorkflowContext", ctx,
            conn );
        // A null or empty ID array ends here, after the right check, with no permission refresh.
        if( contextIds == null || contextIds.length < 1 )
        {
            return;
        }
        WorkflowContextService service = new WorkflowContextService( ctx, getIdentityProvider() );
        Long orgId = getSessionOrgId();
        for( Long contextId : contextIds )
        {
            if( service.findContextById( contextId, orgId, conn ) == null )
            {
                // IDs that are unknown or belong to another org are skipped silently; neither an
                // error nor a count is returned.
                continue;
            }
            service.deleteContext( contextId, conn );
        }
        // doDelete does not refresh permissions itself, so the refresh happens here once the loop
        // is done, even when every ID was skipped.
        permissionChecker.refreshPermissions();
    }

    private final WorkflowContext readWorkflowContext( boolean update, RequestContext ctx, Connection conn )
        throws SecResultException
    {
        // create default values
        WorkflowContext wflContext = new WorkflowContext();
        // initialize a list to store names of properties, which are marked for update
        List<String> selectedPropertyNames = new ArrayList<>();
        // obligatory
        wflContext.setOrgId( getSessionOrgId() );
        // use default value
        wflContext.setWrkflContextIndex( Long.valueOf( 0L ) );
        // name/shortName
        final String name = getFirstParamValue( new String[] { "contextname", "shortname" } );
        if( !StringUtil.isNullOrEmpty( name ) )
        {
            // Replace forward slash with dash
            wflContext.setShortName( name.replaceAll( "/", "-" ) );
        }
        else
        {
            // A missing name is rejected with status 400 for both create and update.
            throw new SecResultException( "No name for workflow context given.", 400 );
        }
        wflContext.setNote( getFirstParamValue( new String[] { "note" } ) );
        // Only empty values are recorded, so the properties to write are those the caller cleared;
        // this and each check below use the same pattern.
        if( update && StringUtil.isNullOrEmpty( wflContext.getNote() ) )
        {
            // add the property name to the list
            selectedPropertyNames.add( "note" );
        }
        wflContext.setDescription( getFirstParamValue( new String[] { "description" } ) );
        if( update && StringUtil.isNullOrEmpty( wflContext.getDescription() ) )
        {
            // add the property name to the list
            selectedPropertyNames.add( "description" );
        }
        String wrkflContextIndex = getFirstParamValue( new String[] { "wrkflcontextindex" } );
        if( !StringUtil.isNullOrEmpty( wrkflContextIndex ) )
        {
            // Long.valueOf throws NumberFormatException on a non-numeric value; when the parameter
            // is absent the index stays 0.
            wflContext.setWrkflContextIndex( Long.valueOf( wrkflContextIndex ) );
        }
        // Boolean.valueOf yields true only for "true", ignoring case, so an absent flag or any
        // other text becomes false on create and update alike.
        wflContext.setAllowedWrkflAction( Boolean.valueOf( getFirstParamValue( new String[] { "allowedwrkflaction" } ) ) );
        wflContext.setVisibleWrkflAction( Boolean.valueOf( getFirstParamValue( new String[] { "visiblewrkflaction" } ) ) );
        wflContext.setAllowUser( Boolean.valueOf( getFirstParamValue( new String[] { "allowuser" } ) ) );
        wflContext.setAllowExternalUser( Boolean.valueOf( getFirstParamValue( new String[] { "allowexternaluser" } ) ) );
        wflContext.setAllowUserGroups( Boolean.valueOf( getFirstParamValue( new String[] { "allowusergroups" } ) ) );
        wflContext.setMenuItemLabel( getFirstParamValue( new String[] { "menuitemlabel" } ) );
        if( update && StringUtil.isNullOrEmpty( wflContext.getMenuItemLabel() ) )
        {
            // Property names are recorded exactly as written, with mixed casing such as
            // menuItemLabel next to supportphonenumber.
            selectedPropertyNames.add( "menuItemLabel" );
        }
        wflContext.setSelectItemLabel( getFirstParamValue( new String[] { "selectitemlabel" } ) );
        if( update && StringUtil.isNullOrEmpty( wflContext.getSelectItemLabel() ) )
        {
            selectedPropertyNames.add( "selectItemLabel" );
        }
        Long emailgroupid = getParamLong( new String[] { "emailgroupid" } );
        wflContext.setEMailGroupId( emailgroupid );
        if( update && emailgroupid == null )
        {
            // The email group ID is recorded when null rather than empty, because it is read as a
            // Long.
            selectedPropertyNames.add( "eMailGroupId" );
        }
        wflContext.setSupportPhoneNumber( getFirstParamValue( new String[] { "supportphonenumber" } ) );
        if( update && StringUtil.isNullOrEmpty( wflContext.getSupportPhoneNumber() ) )
        {
            // add the property name to the list
            selectedPropertyNames.add( "supportphonenumber" );
        }
        wflContext.setSupportEmailAddres( getFirstParamValue( new String[] { "supportemailaddres" } ) );
        if( update && StringUtil.isNullOrEmpty( wflContext.getSupportEmailAddres() ) )
        {
            // add the property name to the list
            selectedPropertyNames.add( "supportemailaddres" );
        }
        wflContext.setSupportWebsite( getFirstParamValue( new String[] { "supportwebsite" } ) );
        if( update && StringUtil.isNullOrEmpty( wflContext.getSupportWebsite() ) )
        {
            // add the property name to the list
            selectedPropertyNames.add( "supportwebsite" );
        }
        wflContext.setSupportManual( getFirstParamValue( new String[] { "supportmanual" } ) );
        if( update && StringUtil.isNullOrEmpty( wflContext.getSupportManual() ) )
        {
            // add the property name to the list
            selectedPropertyNames.add( "supportmanual" );
        }
        wflContext.setSupportMsg( getFirstParamValue( new String[] { "supportmsg" } ) );
        if( update && StringUtil.isNullOrEmpty( wflContext.getSupportMsg() ) )
        {
            // add the property name to the list
            selectedPropertyNames.add( "supportmsg" );
        }
        // The support day and hour values, like the boolean flags, are never added to the selected
        // property names.
        wflContext.setSupportStartDay( getParamLong( new String[] { "supportstartday" } ) );
        wflContext.setSupportEndDay( getParamLong( new String[] { "supportendday" } ) );
        wflContext.setSupportStartHour( getParamLong( new String[] { "supportstarthour" } ) );
        wflContext.setSupportEndHour( getParamLong( new String[] { "supportendhour" } ) );
        // defined which properties will be updated (in case of partial updating of an object)
        if( update && !selectedPropertyNames.isEmpty() )
        {
            // create an array and pass it to list of selected properties
            wflContext.setSelectedAttributes( selectedPropertyNames.toArray( new String[0] ) );
        }
        return wflContext;
    }

    /** turn workflow context into map
     */
    private static Map<String, Object> workflowContextToMap( final WorkflowContext workflowContext )
    {
        // Starts from the base map and adds both getShortName and getShortNameValue, under "name"
        // and "contextname" respectively.
        final Map<String, Object> workflowContextMap = toBaseMap( workflowContext );
        workflowContextMap.put( "name", workflowContext.getShortName() );
        workflowContextMap.put( "contextname", workflowContext.getShortNameValue() );
        // contextid duplicates the ID here, which updateWorkflowContext relies on after setting it
        // on current.
        workflowContextMap.put( "contextid", workflowContext.getId() );
        workflowContextMap.put( "emailgroupid", workflowContext.getEMailGroupId() );
        return workflowContextMap;
    }

    @Override
    public StringBuilder createHtml()
    {
        // The create and update dialog pattern is always included, whichever view follows.
        StringBuilder html = new StringBuilder( getPatternText( "pattern/pattern_workflow_context_create_update_dialog.html" ) );
        if( getPathParamCount() == 1 )
        {
            // One path parameter means a single context, so the details pattern is filled from
            // result.
            html.append( getPatternText( "pattern/pattern_workflow_context_details.html" ) );
            StringUtil.replaceKeysWithFlag( html, toReplacementMap( result ), false );
            // for each genericgroupids entry
            StringBuilder stringBuilder =
                PatternHtmlBuilder.renderGenericGroups( this, (Map)result.get( "genericgroups" ) );
            Map< String, String > languageMapGroup = new HashMap<>();
            // The group list header and the assignment header are filled from translate with the
            // given keys.
            languageMapGroup.put( "%genUserGroupListHeader%", translate( "50011875" ) );
            languageMapGroup.put( "%assignGenUserGroupHeader%", translate( "50010799" ) );
            // replace language keys
            StringUtil.replaceKeysWithFlag( stringBuilder, languageMapGroup, false );
            // The group block is inserted only after result has been substituted into html, so
            // placeholders inside the block are not touched by values from result.
            StringUtil.replaceKeysWithFlag( html, Collections.singletonMap( "%genericgroupsitem%",
                stringBuilder.toString() ), false );
        }
        else
        {
            // Without exactly one path parameter, result is rendered as a list view under the
            // workflow_context name.
            html.append( PatternHtmlBuilder.renderMapListView( this, result, "workflow_context", true ) );
        }
        return html;
    }
}
