package welroren.secsignersigg;

import java.sql.Connection;

import welroren.mobile.bo.SecSignID;

/**
 * Purpose: 2FA actions implementing this interface can be run by the user after the user has been successfully
 * authenticated via 2FA. The interface requests a name of the action and an execute method which executes the
 * business logic of the action.
 */
public interface SecSignAction {

    /**
     * Returns the name of the action.
     * @return string
     */
    public abstract String getName();

    /**
     * Executes the business logic of the action.
     * @param secSignId SecSignID the action is linked to
     * @param ctx RequestContext
     * @param idManager SecSignIdManager for the current request
     * @param conn connection of current request
     * @throws AuthSessionException in case of errors
     */
    public abstract void execute(SecSignID secSignId, RequestContext ctx, SecSignIdManager idManager, Connection conn)
            throws AuthSessionException;
}
