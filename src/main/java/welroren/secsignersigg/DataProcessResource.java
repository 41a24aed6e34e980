/*
 * Read-only REST resource for data processes: only GET is allowed, and POST or DELETE raise a
 * method-not-allowed error. GET returns one process by path id when path defaults are in use, and
 * otherwise the id-keyed list built by the shared mapper. Each branch has its own permission check
 * that fails with status 403. The result is rendered as a details template or a tree list view,
 * following the same branch as doGet.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.DataProcess;

public class DataProcessResource extends AbstractResourceMapper {
    public DataProcessResource() {
    }


    @Override
    protected Set<Integer> allowedMethods() {
        return getOnlyMethods;
    }


    @Override
    protected void doGet(RequestContext ctx, Connection conn) throws SQLException, SecSignerException, SecResultException {
        // The branch decides the shape of result, which createHtml relies on.
        if (isUsingRestDefaults()) {
            result = getDataProcessDetails(getPathId(0), ctx, conn);
        } else {
            result = listDataProcesses(ctx, conn);
        }
    }


    @Override
    protected void doPost(RequestContext ctx, Connection conn) throws SecResultException {
        throw methodNotAllowed();
    }


    @Override
    protected void doDelete(RequestContext ctx, Connection conn) throws SecResultException {
        throw methodNotAllowed();
    }


    // Returns the details of a single data process.
    private final Map<String, Object> getDataProcessDetails(Long dataProcessId, RequestContext ctx, Connection conn) throws SQLException, SecSignerException, SecResultException {
        if (!permissionChecker.hasPermission(
                "welroren.secsignid.rest.v1.DataProcess.getDataProcessDetails",
                ctx, conn)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get "
                    + "details of a dataprocess.", 403);
        }

        final DataProcessService service = new DataProcessService(ctx, getIdentityProvider());
        // Details use plain toMap, so unlike list entries they carry no dotname entry.
        final DataProcess dp = service.getDataProcess(dataProcessId, conn);
        return toMap(dp);
    }


    // Returns the list of data processes.
    protected Map<String, Object> listDataProcesses(RequestContext ctx, Connection conn) throws SQLException, SecSignerException, SecResultException {
        if (!permissionChecker.hasPermission(
                "welroren.secsignid.rest.v1.DataProcess.getDataProcessList",
                ctx, conn)) {
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get "
                    + "list of dataprocesses.", 403);
        }

        // With usergroup set only that group's processes are listed; otherwise all of them are.
        return buildDataProcessMap(ctx, conn);
    }


    @Override
    public StringBuilder createHtml() {
        if (isUsingRestDefaults()) {
            final StringBuilder page = getPatternText("pattern/pattern_dataprocess_details.html");
            final Map<String, String> replaceMap = toReplaceValues(result);
            // Template keys are replaced by escaped result values.
            StringUtil.replaceKeysEscaped(page, replaceMap);
            return page;
        }
        // The list is rendered as a tree under the dataprocess type.
        return PatternHtmlBuilder.renderTreeListView(this, result, null, "dataprocess", true, false);
    }

}
