/*
 * Copies a folder's name, id and parent folder id into a serializable transfer object through the
 * static factory fromFolder; the object has no getters or setters of its own.
 */
package welroren.secsignersigg;

import welroren.mobile.portal.bo.Folder;

public class FolderSnapshot extends TransferObject {
    private static final long serialVersionUID = 3408995371939404502L;

    private String folderName;
    private Long folderId;
    private Long parentId;

    public static FolderSnapshot fromFolder(Folder folder) {
        FolderSnapshot ret = new FolderSnapshot();
        ret.folderName = folder.getName();
        ret.folderId = folder.getId();
        ret.parentId = folder.getParentFolderId();
        return ret;
    }
}
