package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 *
 * This class manage server request for execution of specific command from
 * server.
 */
public class GetSecSignIdSessionCommandRequest extends SecPKIRequest {

    /**
     * Same value as CancelAuthSessionRequest; this is independent per class.
     */
    private static final long serialVersionUID = 100004L;

    private long sessionId;
    private String command;
    /**
     * The array is stored by reference, so changes the caller makes afterwards also reach the
     * request.
     */
    private UserRecord[] userRecords;

    public void setUserRecords(UserRecord[] userRecords) {
        this.userRecords = userRecords;
    }

    /**
     * Setter for the session id.
     *
     * @param sessionId session id to set.
     */
    public void setSessionId(long sessionId) {

        this.sessionId = sessionId;

    }

    /**
     * Setter for the command.
     *
     * @param command command to set
     */
    public void setCommand(String command) {

        this.command = command;

    }

    @Override
    public String getRequestName() {

        // This string names the server method to call and must match it exactly.
        return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.getSecSignIDSessionCommand";

    } // getRequestName

    /**
     * Returns an response object which is inherited from the SecPKIResponse. It
     * is created with the appropriated error code.
     *
     * @param errorCode used to mark the error type within the subclass of the
     * SecPKIResponse.
     * @param errorMsg error message, can be used to attach further information
     * about the error.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorCode, String errorMsg) {

        // Errors come back as a PendingSessionsResponse, so callers must handle that type.
        return new PendingSessionsResponse(errorCode, errorMsg);

    } // getErrorResponse


    /** Time of the previous command response, -1 on the first poll. */
    private long lastUpdate;
    /** The error of handling the previous command, or {@code null}. */
    private String lastError;

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }
} // GetSecSignIdSessionCommandRequest
