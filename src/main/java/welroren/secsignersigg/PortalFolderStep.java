/*
 * Lists, reads and creates folders of the current user through the shared folder store. Each
 * handler opens its own connection from the request context instead of using the one passed in. It
 * commits on that connection and releases it in a finally block, so the connection is freed even
 * when a call throws. The user key is the session login name, or null when there is no session.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.mobile.portal.bo.Folder;

/**
 * REST resource for listing, reading and creating portal folders.
 */
public class PortalFolderStep extends AbstractPortalStep {

    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPostPutDelete;
    }

    @Override
    protected void doGet(RequestContext lc, Connection cn)
            throws SQLException, SecSignerException, SecResultException {

        Connection p = lc.openConnection();
        try {
        DocumentFolderStore folderService = getFolderService();
        if (isUsingRestDefaults()) {
            // A request matching the Home code is skipped and leaves the result empty. Otherwise
            // path parameter 0 is the folder ID, and the result is replaced by that folder's map.
            if (!isHomeFolderSelected()) {
                Long id = getPathParamLong(0);
                result = TransferObject.toMap(FolderSnapshot.fromFolder(folderService.getFolder(getUserKey(), id, p)));
            }
        } else {
            // Without REST defaults, every folder of the user is added to the result, keyed by its
            // ID as a string.
            for (Folder f : folderService.listFolders(getUserKey(), p)) {
                result.put(f.getId().toString(), TransferObject.toMap(FolderSnapshot.fromFolder(f)));
            }
        }
        lc.commit(p);
        } finally {
            lc.releaseConnection(p);
        }

    }

    @Override
    protected void doPost(RequestContext lc, Connection cn)
            throws SQLException, SecSignerException, SecResultException {

        Connection p = lc.openConnection();
        try {
        DocumentFolderStore folderService = getFolderService();
        if (isUsingRestDefaults()) {
            // On the REST-default path the parent ID comes from the path, and otherwise from the
            // parentid parameter; a Home request again creates nothing.
            if (!isHomeFolderSelected()) {
                Long parent = getPathParamLong(0);
                String name = getFirstParamValue("name");
                folderService.createFolder(getUserKey(), name, parent, p);
            }
        } else {
            String name = getFirstParamValue("name");
            Long parent = getParamLong("parentid");
            folderService.createFolder(getUserKey(), name, parent, p);
        }
        lc.commit(p);
        } finally {
            lc.releaseConnection(p);
        }

    }

    private final boolean isHomeFolderSelected() {
        return matchesRequestCode("Home");
    }

    @Override
    protected void doDelete(RequestContext lc, Connection cn)
            throws SQLException, SecSignerException, SecResultException {

    }

    @Override
    public StringBuilder createHtml() {
        return getPatternText("pattern/portal/pattern_folder.html");
    }

}
