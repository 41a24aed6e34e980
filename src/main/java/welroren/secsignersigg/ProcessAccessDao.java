/*
 * Persists ProcessAccess rows, which link a data process to a user group, and writes an audit
 * event for each change. applyProcessAccesses first deletes the request's removed entries and then
 * saves its new ones on the same connection. For each entry it looks up the data process and user
 * group to build the log text. deleteByDataProcess removes the rows that match one data process
 * id.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.UserGroup;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;

public class ProcessAccessDao extends AbstractEntityBl<ProcessAccess> {

    public ProcessAccessDao(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected ProcessAccess createBo() {
        return new ProcessAccess();
    }

    /**
     * Any exception from a delete, save or lookup propagates at once, after earlier steps have
     * already run on conn. A response that is returned always carries status 0 with message OK.
     */
    public VerifyResponse applyProcessAccesses(Connection conn, UpdateProcessAccessRequest req) throws SecSignerException, SQLException, LengthLimitException {
        VerifyResponse response = new VerifyResponse();
        UserGroupDao userGroupDao = new UserGroupDao(context, session);
        DataProcessService dataProcessService = new DataProcessService(context, session);

        // Removals run before additions, so an access listed in both lists is deleted and then
        // saved again. A null list is skipped.
        if (null != req.getRemovedProcessAccesses()) {
            for (ProcessAccess removedProcessAccess : req.getRemovedProcessAccesses()) {
                delete(removedProcessAccess, conn);
                // The lookups run after the delete and use the ids from the request object, so the
                // data process and user group rows must still exist.
                DataProcess dataProcess = dataProcessService.getDataProcess(removedProcessAccess.getDataProcessId(), conn);
                UserGroup userGroup = userGroupDao.getById(removedProcessAccess.getUserGroupId(), conn);
                String logText = "DataProcess: '" + dataProcess.getShortName() + "' gelöscht aus Benutzergruppe '" + userGroup.getName() + "'";
                getSettings().logEventFull(conn, session.getSessionOrgId(), 2101,
                        logText, removedProcessAccess.getUserGroupId(), "usergroupid",
                        removedProcessAccess.getDataProcessId(), "dataprocessid");
            }
        }
        if (null != req.getProcessAccesses()) {
            for (ProcessAccess processAccess : req.getProcessAccesses()) {
                // Defaults are filled in on the request object itself before it is saved.
                processAccess.applyDefaults();
                saveBoFlagged(processAccess, conn, false);

                DataProcess dataProcess = dataProcessService.getDataProcess(processAccess.getDataProcessId(), conn);
                UserGroup userGroup = userGroupDao.getById(processAccess.getUserGroupId(), conn);
                String logText = "DataProcess: '" + dataProcess.getShortName() + "' eingefügt in die Benutzergruppe '" + userGroup.getName() + "'";

                getSettings().logEventFull(conn, session.getSessionOrgId(), 2100,
                        logText, processAccess.getUserGroupId(), "usergroupid",
                        processAccess.getDataProcessId(), "dataprocessid");
            }
        }

        response.setStatusMsg("OK");
        response.setStatusCode(0);
        return response;
    }


    public void deleteByDataProcess(Long dataProcessId, Connection conn) throws SecSignerException, SQLException {
        if (dataProcessId == null) {
            throw new SecSignerException("Cannot delete process access. dataProcess ID is null.");
        }

        ProcessAccess example = new ProcessAccess();
        example.setDataProcessId(dataProcessId);
        // Active is set to null explicitly, so the example that selects rows for deletion carries
        // only the data process id.
        example.setActive((Boolean) null);
        long deletedObjectsCount = delete(example, conn);
        Logger.logTrace("Deleted " + deletedObjectsCount + " entries in ProcessAccess for DataProcessId " + dataProcessId + ".");
    }
}
