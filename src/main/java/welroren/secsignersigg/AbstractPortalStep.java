package welroren.secsignersigg;

/**
 * Base class for REST requests that implement actions against a folder structure.
 * Adds handy methods for retrieving folder structures.
 */
public abstract class AbstractPortalStep extends RestRequest {
    
    protected static DocumentFolderStore getFolderService() {
        return RequestContext.getInstance().getFolderStore();
    }

    /**
     * Returns null when there is no session.
     */
    protected String getUserKey() {
        return null == session ? null : session.getLoginName();
    }
 
}
