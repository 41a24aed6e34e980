package welroren.secsignersigg;

import java.sql.Connection;

import welroren.mobile.bo.SecSignID;

/**
 * Purpose: business logic of changing a user password (updating a engine password for the user).
 */
public class ChangePasswordAction implements SecSignAction {

    /**
     * new password to be cast in the new engine password.
     */
    private String password;


    /**
     * Constructor.
     * @param password new password to be cast in the new engine password.
     */
    public ChangePasswordAction(String password) {

        this.password = password;
    }

    @Override
    public String getName() {

        return "Change User Password";
    }

    /**
     * Executes the business logic of the action.
     * @param secSignId SecSignID the action is linked to
     * @param ctx RequestContext
     * @param idManager SecSignIdManager for the current request
     * @param conn connection of current request
     * @throws AuthSessionException in case of errors
     */
    @Override
    public void execute(SecSignID secSignId, RequestContext ctx, SecSignIdManager idManager, Connection conn)
            throws AuthSessionException {

        Logger.logTrace("Updating user password for SecSign ID " + secSignId.getUserName()
                + " as the password reset 2FA auth session was successfully authenticated.");

        // Every failure is wrapped with code 10, and only the message of the cause is kept.
        try {
            new SecSignIdBL(ctx, null).updatePassword(secSignId, this.password, false, conn);
        } catch (Exception ex) {
            throw new AuthSessionException("Could not update the user password: " + ex.getMessage(), 10);
        }
    }
}
